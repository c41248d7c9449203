package com.norrinor.networkquality

import android.net.wifi.WifiManager
import com.norrinor.networkquality.stubs.SpeedTestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTesterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun measuresOverLoopbackAndSkipsAnEmptyInternalTarget() = SpeedTestServer().use { server ->
        // The empty public target fails in ping itself, with no summary line and no DNS query.
        NetworkSettings.save(context, NetworkSettings("", "", "", "localhost", server.downloadUrl, server.uploadUrl))
        Phone.wifi("Home", -50, 5180)

        val test = NetworkTester(context).runCompleteTest("near") {}

        assertEquals("Home", test.ssid)
        assertEquals("127.0.0.1", test.gateway)
        assertEquals(0.0, test.gatewayPing.lossPercent, 0.0)
        assertTrue(test.gatewayPing.averageMs > 0.0)
        assertEquals(PingResult(0.0, 0.0, -1.0), test.internalPing)
        assertEquals(PingResult(0.0, 0.0, 100.0), test.internetPing)
        assertTrue(test.downloadMbps > 0.0 && test.uploadMbps > 0.0)
    }

    @Test
    fun replacesTheUnknownSsidAndMarksAFailedLookupAndNoUrls() {
        NetworkSettings.save(context, NetworkSettings("", "", "", "nosuchhost.invalid", "", ""))
        Phone.wifi(WifiManager.UNKNOWN_SSID, -50, 5180)

        val test = NetworkTester(context).runCompleteTest("near") {}

        assertEquals("Անհայտ Wi‑Fi", test.ssid)
        assertEquals(-1.0, test.dnsMs, 0.0)
        assertEquals(0.0, test.downloadMbps, 0.0)
        assertEquals(0.0, test.uploadMbps, 0.0)
    }
}
