package com.norrinor.networkquality

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** The phone under Robolectric: its Wi‑Fi state set through shadows, and its screen read and used. */
object Phone {
    // 127.0.0.1 as DhcpInfo keeps it, first octet in the lowest byte.
    private const val LOOPBACK_GATEWAY = 0x0100007f

    fun wifi(ssid: String, rssi: Int, frequencyMhz: Int, connected: Boolean = true) {
        val context = RuntimeEnvironment.getApplication()
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID(ssid)
            setBSSID("02:00:00:00:00:01")
            setRssi(rssi)
            setFrequency(frequencyMhz)
            setLinkSpeed(433)
        }
        shadowOf(wifiManager).setConnectionInfo(info)
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { gateway = LOOPBACK_GATEWAY })
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (connected) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun <T : View> views(activity: Activity, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        fun walk(view: View) {
            if (type.isInstance(view)) found += type.cast(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    fun button(activity: Activity, label: String): Button = views(activity, Button::class.java).single { it.text == label }

    fun screen(activity: Activity) = views(activity, TextView::class.java)
        .filter { it.visibility == View.VISIBLE && it !is EditText }.joinToString("\n") { it.text }

    /** Types the six settings into the settings screen and saves them. */
    fun saveSettings(activity: Activity, vararg values: String) {
        views(activity, EditText::class.java).zip(values).forEach { (field, value) -> field.setText(value) }
        button(activity, "Պահպանել").performClick()
    }

    /** Runs the main looper until the condition holds, as background work posts to it. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
