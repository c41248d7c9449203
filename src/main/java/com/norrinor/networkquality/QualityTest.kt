/*
 * Records one Wi-Fi measurement at a place (link details, three ping results, DNS time, throughput
 * and bufferbloat) and flattens it into a JSONObject that QualityReport nests under near or far.
 */
package com.norrinor.networkquality

import org.json.JSONObject

data class QualityTest(
    val place: String,
    val ssid: String,
    val bssid: String,
    val rssi: Int,
    val frequencyMhz: Int,
    val linkSpeedMbps: Int,
    val gateway: String,
    val gatewayPing: PingResult,
    val internalPing: PingResult,
    val internetPing: PingResult,
    val dnsMs: Double,
    val downloadMbps: Double,
    val uploadMbps: Double,
    val bufferbloatMs: Double,
    val testedAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("place", place)
        put("ssid", ssid)
        put("bssid", bssid)
        put("rssi", rssi)
        put("frequencyMhz", frequencyMhz)
        put("linkSpeedMbps", linkSpeedMbps)
        put("gateway", gateway)
        // Each PingResult becomes three prefixed keys (Avg, Jitter, Loss) instead of a nested
        // object, keeping gateway, internal and internet figures in one flat record.
        put("gatewayAvg", gatewayPing.averageMs)
        put("gatewayJitter", gatewayPing.jitterMs)
        put("gatewayLoss", gatewayPing.lossPercent)
        put("internalAvg", internalPing.averageMs)
        put("internalJitter", internalPing.jitterMs)
        put("internalLoss", internalPing.lossPercent)
        put("internetAvg", internetPing.averageMs)
        put("internetJitter", internetPing.jitterMs)
        put("internetLoss", internetPing.lossPercent)
        put("dnsMs", dnsMs)
        put("downloadMbps", downloadMbps)
        put("uploadMbps", uploadMbps)
        put("bufferbloatMs", bufferbloatMs)
        // testedAt defaults to construction time in epoch milliseconds unless the caller passes
        // one.
        put("testedAt", testedAt)
    }
}
