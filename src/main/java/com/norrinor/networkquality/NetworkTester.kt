/*
 * Measures the current Wi‑Fi connection and returns one QualityTest. runCompleteTest loads
 * NetworkSettings and Wi‑Fi details, then pings the gateway, the optional internal target and the
 * public target, in that order. It then times a DNS lookup and runs a download and then an upload
 * on background threads, while a second ping measures latency under load. Each measuring helper
 * catches its own exceptions and returns a fixed value, so a failed step still yields a result.
 */
package com.norrinor.networkquality

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

class NetworkTester(private val context: Context) {

    /**
     * True only when an active network exists and carries the Wi‑Fi transport; a missing network
     * or missing capabilities gives false.
     */
    fun isWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @Throws(InterruptedException::class)
    fun runCompleteTest(place: String, progress: (String) -> Unit): QualityTest {
        val settings = NetworkSettings.load(context)
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        val gateway = gatewayAddress(wifiManager)

        progress("Wi‑Fi ազդանշանի տվյալների ստուգում…")
        // Surrounding quotes are stripped, and the platform's unknown-SSID value becomes a fixed
        // label.
        val ssid = info.ssid?.trim('"')?.takeUnless { it == WifiManager.UNKNOWN_SSID } ?: "Անհայտ Wi‑Fi"

        progress("Ռոուտերի հետ կապի ստուգում…")
        val gatewayPing = ping(gateway, 8)

        progress("Ներքին կամ պրովայդերի սերվերի ստուգում…")
        val internalPing = if (settings.internalTarget.isBlank()) {
            // A loss of -1.0 lies outside the 0..100 range a ping can report, so it marks the
            // internal check as not run when no target is set.
            PingResult(0.0, 0.0, -1.0)
        } else {
            ping(settings.internalTarget, 8)
        }

        progress("Արտաքին ինտերնետի ping, jitter և կորուստ…")
        val internetPing = ping(settings.publicTarget, 8)

        progress("DNS-ի աշխատանքի ստուգում…")
        val dns = dnsTime(settings.dnsHost)

        progress("Ներբեռնման արագություն և ծանրաբեռնված ping…")
        val download = AtomicReference(0.0)
        val downloadThread = thread {
            download.set(downloadSpeed(settings.downloadUrl))
        }
        // The pause lets the download get going before the loaded ping starts. join then waits for
        // the download to finish, so the download and upload never overlap.
        Thread.sleep(600)
        val loadedDownloadPing = ping(settings.publicTarget, 6)
        downloadThread.join()

        progress("Վերբեռնման արագություն և bufferbloat…")
        val upload = AtomicReference(0.0)
        val uploadThread = thread {
            upload.set(uploadSpeed(settings.uploadUrl))
        }
        Thread.sleep(400)
        val loadedUploadPing = ping(settings.publicTarget, 6)
        uploadThread.join()

        // Extra latency under load compared to the idle internet ping
        val loadedPing = maxOf(loadedDownloadPing.averageMs, loadedUploadPing.averageMs)
        // Clamped at zero: an idle 20 ms with a loaded 65 ms gives 45 ms, while a loaded 15 ms
        // gives 0.
        val bufferbloat = maxOf(0.0, loadedPing - internetPing.averageMs)

        return QualityTest(
            place = place,
            ssid = ssid,
            bssid = info.bssid ?: "—",
            rssi = info.rssi,
            frequencyMhz = info.frequency,
            linkSpeedMbps = info.linkSpeed,
            gateway = gateway,
            gatewayPing = gatewayPing,
            internalPing = internalPing,
            internetPing = internetPing,
            dnsMs = dns,
            downloadMbps = download.get(),
            uploadMbps = upload.get(),
            bufferbloatMs = bufferbloat
        )
    }

    private fun gatewayAddress(wifiManager: WifiManager): String {
        val raw = wifiManager.dhcpInfo?.gateway ?: 0
        // A missing or zero gateway falls back to a fixed address instead of pinging nothing.
        if (raw == 0) return "192.168.1.1"
        // DhcpInfo stores the address with the first octet in the lowest byte
        return listOf(raw and 0xff, raw shr 8 and 0xff, raw shr 16 and 0xff, raw shr 24 and 0xff).joinToString(".")
    }

    private fun ping(host: String, count: Int): PingResult {
        return try {
            // Runs the system ping binary with count probes and -W 2 as the reply timeout; stderr
            // is merged so error text goes through the same parsing.
            val process = ProcessBuilder("/system/bin/ping", "-c", count.toString(), "-W", "2", host)
                .redirectErrorStream(true)
                .start()
            // The output is read to its end before waitFor, so the process cannot block on a full
            // pipe.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            val loss = Regex("([0-9.]+)% packet loss").find(output)?.groupValues?.get(1)?.toDoubleOrNull() ?: 100.0
            // min/avg/max/mdev summary line
            val stats = Regex("=\\s*([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+)").find(output)
            // Group 2 of the summary is the average and group 4 the mdev, used as jitter. A
            // summary of 10.1/12.4/15.0/1.3 gives 12.4 ms and 1.3 ms; no summary gives 0.0 for
            // both.
            PingResult(
                averageMs = stats?.groupValues?.get(2)?.toDoubleOrNull() ?: 0.0,
                jitterMs = stats?.groupValues?.get(4)?.toDoubleOrNull() ?: 0.0,
                lossPercent = loss
            )
        } catch (_: Exception) {
            // Any failure to start or read ping reports total loss with zero latency.
            PingResult(0.0, 0.0, 100.0)
        }
    }

    private fun dnsTime(host: String): Double {
        return try {
            val start = System.nanoTime()
            // Times one resolution of the host, converted from nanoseconds to milliseconds.
            InetAddress.getAllByName(host)
            (System.nanoTime() - start) / 1_000_000.0
        } catch (_: Exception) {
            // A failed lookup reports -1.0, which no measured time can be; the score and the report
            // take it as failed.
            -1.0
        }
    }

    private fun downloadSpeed(url: String): Double {
        if (url.isBlank()) return 0.0
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // The clock starts before inputStream is opened, so the time covers connecting and
            // waiting for the response as well as reading the body.
            val start = System.nanoTime()
            var bytes = 0L
            BufferedInputStream(connection.inputStream).use { input ->
                val buffer = ByteArray(65_536)
                var read: Int
                while (input.read(buffer).also { read = it } >= 0) {
                    bytes += read
                }
            }
            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
            connection.disconnect()
            // 10,000,000 bytes in 2 s give 80,000,000 bits / 2 / 1,000,000 = 40 Mbps. A zero time
            // or any error gives 0.0.
            if (seconds > 0.0) bytes * 8.0 / seconds / 1_000_000.0 else 0.0
        } catch (_: Exception) {
            0.0
        }
    }

    private fun uploadSpeed(url: String): Double {
        if (url.isBlank()) return 0.0
        return try {
            val payload = ByteArray(2 * 1024 * 1024) { (it % 251).toByte() }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 8_000
            connection.readTimeout = 20_000
            // Fixed-length streaming sends a known Content-Length and streams the 2 MiB body
            // instead of buffering it whole.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            val start = System.nanoTime()
            BufferedOutputStream(connection.outputStream).use { it.write(payload) }
            // Reading the response makes the timing include the server accepting the whole body,
            // so 2,097,152 bytes in 1 s come to about 16.8 Mbps.
            connection.inputStream.use { it.readBytes() }
            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
            connection.disconnect()
            if (seconds > 0.0) payload.size * 8.0 / seconds / 1_000_000.0 else 0.0
        } catch (_: Exception) {
            0.0
        }
    }
}
