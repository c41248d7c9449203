package com.norrinor.networkquality

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.norrinor.networkquality.stubs.SpeedTestServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun fields(activity: MainActivity) = Phone.views(activity, EditText::class.java).map { it.text.toString() }

    @Test
    fun firstLaunchShowsSettingsAndLaterLaunchesShowMeasuring() {
        val first = launch()
        assertEquals(6, fields(first).size)
        Phone.button(first, "Պահպանել").performClick()

        val later = launch()
        assertEquals(4, fields(later).size)
        Phone.button(later, "1. Չափում ռոուտերի մոտ")
    }

    @Test
    fun settingsTypedOnTheScreenAreSavedAndShownAgain() {
        val activity = launch()
        assertEquals(NetworkSettings.load(activity).run { listOf(organizationName, internalTarget, publicTarget, dnsHost, downloadUrl, uploadUrl) }, fields(activity))
        Phone.saveSettings(activity, " Bull ", "", "127.0.0.1", "localhost", "http://127.0.0.1:9/d", "http://127.0.0.1:9/u")

        assertTrue(NetworkSettings.isConfigured(activity))
        assertEquals(NetworkSettings("Bull", "", "127.0.0.1", "localhost", "http://127.0.0.1:9/d", "http://127.0.0.1:9/u"), NetworkSettings.load(activity))
        Phone.button(activity, "Կարգավորումներ").performClick()
        assertEquals(listOf("Bull", "", "127.0.0.1", "localhost", "http://127.0.0.1:9/d", "http://127.0.0.1:9/u"), fields(activity))
    }

    @Test
    fun measuresNearAndFarThenSharesTheReportAsPdf() = SpeedTestServer().use { server ->
        Phone.wifi("Home", -50, 5180)
        val activity = launch()
        Phone.saveSettings(activity, "Bull", "", "127.0.0.1", "localhost", server.downloadUrl, server.uploadUrl)
        Phone.views(activity, EditText::class.java).zip(listOf("Արամ Պետրոսյան", "Երևան, Աբովյան 1", "aram01", "50")).forEach { (field, value) -> field.setText(value) }

        Phone.button(activity, "1. Չափում ռոուտերի մոտ").performClick()
        val far = Phone.button(activity, "2. Չափում հեռավոր սենյակում")
        Phone.waitFor { far.isEnabled }
        assertTrue(Phone.screen(activity).contains("Ռոուտերի հետ կապի ստուգում…"))

        Phone.wifi("Home", -78, 2437)
        far.performClick()
        val pdf = Phone.button(activity, "PDF հաշվետվություն")
        Phone.waitFor { pdf.visibility == View.VISIBLE }
        val shown = Phone.screen(activity)
        val score = Regex("Գնահատական՝ (\\d+)/100 — ").find(shown)!!.groupValues[1]
        assertTrue(shown.contains("հեռավոր սենյակում Wi‑Fi ծածկույթը և արագությունը զգալիորեն վատանում են"))
        assertTrue(shown.contains("3. Հնարավորության դեպքում հեռավոր սենյակում փորձարկել 5 GHz"))

        pdf.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val text = activity.contentResolver.openInputStream(uri)!!.use { Loader.loadPDF(it.readBytes()) }.use { PDFTextStripper().getText(it) }
        assertTrue(text.contains("Բաժանորդ՝ Արամ Պետրոսյան"))
        assertTrue(text.contains("ԸՆԴՀԱՆՈՒՐ ԳՆԱՀԱՏԱԿԱՆ՝ $score/100"))
        assertTrue(text.contains("Ինտերնետային կապը ռոուտերի մոտ նորմալ է"))
    }

    @Test
    fun withoutWifiTheUserIsToldAndNothingRuns() {
        NetworkSettings.save(RuntimeEnvironment.getApplication(), NetworkSettings("", "", "127.0.0.1", "localhost", "", ""))
        Phone.wifi("Home", -50, 5180, connected = false)
        val activity = launch()
        val near = Phone.button(activity, "1. Չափում ռոուտերի մոտ")
        near.performClick()
        assertTrue(Phone.screen(activity).contains("Միացեք Wi‑Fi ցանցին"))
        assertTrue(near.isEnabled)
        assertFalse(Phone.button(activity, "2. Չափում հեռավոր սենյակում").isEnabled)
        assertFalse(Phone.screen(activity).contains("Wi‑Fi ազդանշանի տվյալների ստուգում…"))
    }
}
