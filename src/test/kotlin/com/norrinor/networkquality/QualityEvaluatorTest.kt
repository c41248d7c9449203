package com.norrinor.networkquality

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QualityEvaluatorTest {
    private val good = PingResult(1.0, 1.0, 0.0)
    private val base = QualityTest("near", "Home", "02:00:00:00:00:01", -50, 5180, 433, "127.0.0.1", good, good, good, 10.0, 100.0, 20.0, 0.0)

    private fun report(near: QualityTest, far: QualityTest = near, packageMbps: Int = 100) =
        QualityEvaluator.buildReport("Արամ", "Երևան", "aram01", packageMbps, near, far)

    @Test
    fun gradeBandsMeetAtTheirEdges() {
        val weak = base.copy(rssi = -90)
        val broken = weak.copy(internetPing = PingResult(), dnsMs = 0.0, bufferbloatMs = 200.0)
        listOf(
            Triple(base.copy(downloadMbps = 60.0), base.copy(downloadMbps = 60.0), 90 to "Գերազանց"),
            Triple(base.copy(downloadMbps = 56.0), base.copy(downloadMbps = 56.0), 89 to "Լավ"),
            Triple(base.copy(downloadMbps = 58.0), weak.copy(downloadMbps = 58.0), 75 to "Լավ"),
            Triple(base.copy(downloadMbps = 54.0), weak.copy(downloadMbps = 54.0), 74 to "Բավարար"),
            Triple(weak.copy(downloadMbps = 34.0), weak.copy(downloadMbps = 34.0), 60 to "Բավարար"),
            Triple(weak.copy(downloadMbps = 30.0), weak.copy(downloadMbps = 30.0), 59 to "Վատ"),
            Triple(broken.copy(downloadMbps = 38.0), broken.copy(downloadMbps = 38.0), 40 to "Վատ"),
            Triple(broken.copy(downloadMbps = 34.0), broken.copy(downloadMbps = 34.0), 39 to "Անբավարար"),
        ).forEach { (near, far, expected) ->
            val report = report(near, far)
            assertEquals(expected, report.score to report.grade)
        }
    }

    @Test
    fun eachDiagnosisHidesTheOnesAfterIt() {
        var near = base
        var far = base
        var packageMbps = 100
        fun diagnosis() = report(near, far, packageMbps).diagnosis
        assertTrue(diagnosis().startsWith("Ռոուտերի մոտ և հեռավոր սենյակում կապը համապատասխանում է"))
        near = near.copy(bufferbloatMs = 120.0)
        assertTrue(diagnosis().contains("bufferbloat"))
        near = near.copy(internetPing = PingResult(1.0, 25.0, 0.0))
        assertTrue(diagnosis().contains("jitter-ը բարձր է"))
        near = near.copy(internetPing = PingResult(1.0, 25.0, 5.0))
        assertTrue(diagnosis().contains("արտաքին ինտերնետի ուղղությամբ նկատվում է կորուստ"))
        far = far.copy(rssi = -80)
        assertTrue(diagnosis().contains("հեռավոր սենյակում Wi‑Fi ծածկույթը"))
        near = near.copy(downloadMbps = 50.0)
        assertTrue(diagnosis().contains("ներբեռնման արագությունը զգալիորեն ցածր է"))
        near = near.copy(downloadMbps = 100.0)
        packageMbps = 0
        assertTrue(diagnosis().contains("ներբեռնման արագությունը զգալիորեն ցածր է"))
        near = near.copy(internalPing = PingResult(1.0, 1.0, 5.0))
        assertTrue(diagnosis().contains("ներքին սերվերի ուղղությամբ առկա է փաթեթների կորուստ"))
        near = near.copy(gatewayPing = PingResult(20.0, 1.0, 0.0))
        assertTrue(diagnosis().contains("gateway կապը կայուն չէ"))
        far = far.copy(ssid = "Other")
        assertTrue(diagnosis().contains("միացված է եղել այլ Wi‑Fi ցանցի"))
    }

    @Test
    fun farCoverageComesFromSignalOrSpeedAndNames24GhzOnlyOnThatBand() {
        val farOn24 = report(base, base.copy(rssi = -73, frequencyMhz = 2437))
        assertEquals(3, farOn24.recommendations.size)
        assertTrue(farOn24.recommendations.last().contains("2.4 GHz"))
        val slowFarOn5 = report(base, base.copy(downloadMbps = 44.0))
        assertEquals(farOn24.diagnosis, slowFarOn5.diagnosis)
        assertEquals(2, slowFarOn5.recommendations.size)
    }

    @Test
    fun skippedInternalPingScoresAsNeutral70() {
        val skipped = base.copy(internalPing = PingResult(0.0, 0.0, -1.0))
        // 7.5% loss with a good latency and jitter scores exactly 70.
        val scored70 = base.copy(internalPing = PingResult(1.0, 1.0, 7.5))
        assertEquals(report(scored70).score, report(skipped).score)
        assertTrue(report(base.copy(internalPing = PingResult())).score < report(skipped).score)
        assertEquals(report(base).diagnosis, report(skipped).diagnosis)
    }

    @Test
    fun reportJsonFlattensPingsAndJoinsRecommendations() {
        val far = base.copy(place = "far", rssi = -80, frequencyMhz = 2437, internetPing = PingResult(30.0, 4.0, 2.5))
        val report = report(base, far)

        val json = report.toJson()

        assertEquals(report.score, json.getInt("score"))
        assertEquals(report.diagnosis, json.getString("diagnosis"))
        assertEquals(report.recommendations, json.getString("recommendations").split("\n"))
        val farJson = json.getJSONObject("far")
        assertEquals("far", farJson.getString("place"))
        assertEquals(30.0, farJson.getDouble("internetAvg"), 0.0)
        assertEquals(4.0, farJson.getDouble("internetJitter"), 0.0)
        assertEquals(2.5, farJson.getDouble("internetLoss"), 0.0)
        assertEquals(0.0, json.getJSONObject("near").getDouble("gatewayLoss"), 0.0)
    }
}
