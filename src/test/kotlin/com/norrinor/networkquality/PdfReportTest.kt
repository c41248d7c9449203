package com.norrinor.networkquality

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfReportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val ping = PingResult(1.0, 1.0, 0.0)
    private val test = QualityTest("near", "Home", "02:00:00:00:00:01", -50, 5180, 433, "127.0.0.1", ping, ping, ping, 10.0, 100.0, 20.0, 0.0)

    private fun read(file: File) = Loader.loadPDF(file).use { it.numberOfPages to PDFTextStripper().getText(it) }

    @Test
    fun headerLinesFollowTheSettingsAndBlankFields() {
        // A failed DNS lookup comes from the tester as 0.0.
        val skipped = test.copy(internalPing = PingResult(0.0, 0.0, -1.0), dnsMs = 0.0)
        val (_, plain) = read(PdfReport.create(context, QualityEvaluator.buildReport(" ", "", "", 100, skipped, skipped)))
        assertTrue(plain.contains("Բաժանորդ՝ —"))
        assertTrue(plain.contains("Հասցե՝ —"))
        assertTrue(plain.contains("Ներքին սերվերի թեստ՝ անջատված"))
        assertTrue(plain.contains("DNS՝ — | Download"))
        assertFalse(plain.contains("Կազմակերպություն"))

        NetworkSettings.save(context, NetworkSettings("Bull ISP", "127.0.0.1", "127.0.0.1", "localhost", "", ""))
        val (_, full) = read(PdfReport.create(context, QualityEvaluator.buildReport("Արամ", "Երևան", "aram01", 100, test, test)))
        assertTrue(full.contains("Կազմակերպություն՝ Bull ISP"))
        assertTrue(full.contains("Ներքին 127.0.0.1՝ 1.0 ms"))
        assertFalse(full.contains("անջատված"))
    }

    @Test
    fun longReportGoesOnToASecondPageAndTheSameIdWritesTheSameFile() {
        val short = QualityEvaluator.buildReport("Արամ", "Երևան", "aram01", 100, test, test)
        val first = PdfReport.create(context, short)
        assertEquals(1, read(first).first)

        val long = short.copy(subscriber = "Նարե", recommendations = List(30) { "Առաջարկ $it" })
        val again = PdfReport.create(context, long)
        assertEquals(first, again)
        assertEquals(1, first.parentFile!!.listFiles()!!.size)
        val (pages, text) = read(again)
        assertEquals(2, pages)
        assertTrue(text.contains("Բաժանորդ՝ Նարե"))
        assertTrue(text.contains("30. Առաջարկ 29"))
    }
}
