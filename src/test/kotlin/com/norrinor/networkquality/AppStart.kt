package com.norrinor.networkquality

import com.norrinor.networkquality.stubs.SpeedTestServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: opens MainActivity under Robolectric, its host, on a phone with Wi‑Fi up,
 * saves settings that point at this machine and the loopback speed-test server, and prints each
 * screen. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = SpeedTestServer().use { server ->
        Phone.wifi("Home", -50, 5180)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(Phone.screen(activity))
        Phone.saveSettings(activity, "Bull", "", "127.0.0.1", "localhost", server.downloadUrl, server.uploadUrl)
        println(Phone.screen(activity))
    }
}
