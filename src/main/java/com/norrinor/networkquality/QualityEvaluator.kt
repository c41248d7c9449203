/*
 * Turns two Wi‑Fi quality measurements, one taken near the router and one in a far room, plus the
 * subscriber's package speed, into a scored report with an Armenian grade, one diagnosis and a
 * list of recommendations. buildReport scores each location through locationScore, which blends
 * per-metric scores from wifiScore, pingScore, speedRatio and fixed DNS and bufferbloat bands,
 * then weights near and far 55/45. The diagnosis comes from an ordered chain of checks where the
 * first matching condition wins. The object keeps no state, so calls are independent.
 */
package com.norrinor.networkquality

import kotlin.math.min
import kotlin.math.roundToInt

object QualityEvaluator {
    fun buildReport(
        subscriber: String,
        address: String,
        loginOrIp: String,
        packageMbps: Int,
        near: QualityTest,
        far: QualityTest,
    ): QualityReport {
        val nearScore = locationScore(near, packageMbps, far = false)
        val farScore = locationScore(far, packageMbps, far = true)
        // Each locationScore's weights sum to 1.0, so both scores top out at 100. For example,
        // near 80 and far 60 give 44 + 27 = 71, which grades as "Բավարար".
        val totalScore = (nearScore * 0.55 + farScore * 0.45).roundToInt().coerceIn(0, 100)
        // Bands are inclusive, and else covers everything below 40.
        val grade = when (totalScore) {
            in 90..100 -> "Գերազանց"
            in 75..89 -> "Լավ"
            in 60..74 -> "Բավարար"
            in 40..59 -> "Վատ"
            else -> "Անբավարար"
        }

        val recommendations = mutableListOf<String>()
        // Declared without a value so that each when branch must assign it exactly once; the
        // compiler rejects a branch that skips it.
        val diagnosis: String

        // Only the first true condition applies, so the order ranks causes. An SSID mismatch hides
        // every other check, and a bad gateway outranks internal-route, speed, coverage, internet,
        // jitter and bufferbloat problems.
        when {
            near.ssid != far.ssid -> {
                diagnosis = "Երկրորդ չափման պահին հեռախոսը միացված է եղել այլ Wi‑Fi ցանցի։ Արդյունքը պահանջում է կրկնակի ստուգում։"
                recommendations += "Երկու չափումները կատարել նույն Wi‑Fi ցանցին միացված վիճակում։"
            }
            near.gatewayPing.lossPercent > 2.0 || near.gatewayPing.averageMs > 15.0 -> {
                diagnosis = "Խնդիրը բաժանորդի տեղական ցանցում կամ Wi‑Fi ռոուտերի հատվածում է․ նույնիսկ ռոուտերի մոտ gateway կապը կայուն չէ։"
                recommendations += "Ստուգել Wi‑Fi ռոուտերի աշխատանքը, սնուցումը և LAN միացումները։"
                recommendations += "Կրկնել թեստը Ethernet լարով՝ ISP և Wi‑Fi հատվածները տարանջատելու համար։"
            }
            near.internalPing.lossPercent > 2.0 -> {
                diagnosis = "Wi‑Fi կապը բավարար է, սակայն կարգավորված ներքին սերվերի ուղղությամբ առկա է փաթեթների կորուստ։ Հավանական է գծային կամ ցանցային խնդիր։"
                recommendations += "Ստուգել բաժանորդային գիծը, ONT/մոդեմը և պրովայդերի ցանցային հանգույցը։"
                recommendations += "Համեմատել արդյունքը ONT ազդանշանի և MikroTik նստաշրջանի տվյալների հետ։"
            }
            // A package of zero or below makes speedRatio return 0.0, so this branch always
            // matches once the earlier checks pass. A measured 55 Mbps on a 100 Mbps package gives
            // a ratio of 0.55, which also matches.
            speedRatio(near.downloadMbps, packageMbps) < 0.60 -> {
                diagnosis = "Ռոուտերի մոտ ներբեռնման արագությունը զգալիորեն ցածր է սահմանված փաթեթից։ Անհրաժեշտ է տարբերել ISP-ի և ռոուտերի սահմանափակումը Ethernet թեստով։"
                recommendations += "Կրկնել արագության չափումը Ethernet լարով։"
                recommendations += "Ստուգել բաժանորդի փաթեթը, queue-ն, ռոուտերի պորտերի արագությունը և ծանրաբեռնվածությունը։"
            }
            // Far speed counts as degraded below 45% of near speed. For example, near 100 Mbps and
            // far 40 Mbps matches, because 40 < 45.
            far.rssi <= -73 || far.downloadMbps < near.downloadMbps * 0.45 -> {
                diagnosis = "Ինտերնետային կապը ռոուտերի մոտ նորմալ է, սակայն հեռավոր սենյակում Wi‑Fi ծածկույթը և արագությունը զգալիորեն վատանում են։"
                recommendations += "Ռոուտերը տեղադրել տան ավելի բաց և կենտրոնական հատվածում։"
                recommendations += "Մեծ տարածքի դեպքում տեղադրել լրացուցիչ Access Point կամ Mesh համակարգ։"
                // Adds the band-specific advice only when the far test ran at a 2400–2500 MHz
                // frequency.
                if (far.frequencyMhz in 2400..2500) recommendations += "Հնարավորության դեպքում հեռավոր սենյակում փորձարկել 5 GHz/մոտակա Access Point, իսկ պատերի մեծ քանակի դեպքում՝ ճիշտ տեղադրված 2.4 GHz AP։"
            }
            near.internetPing.lossPercent > 2.0 || far.internetPing.lossPercent > 4.0 -> {
                diagnosis = "Տեղական և ներքին ցանցի կապը հիմնականում նորմալ է, սակայն արտաքին ինտերնետի ուղղությամբ նկատվում է կորուստ կամ անկայունություն։"
                recommendations += "Կրկնել թեստը մի քանի արտաքին ուղղություններով և ստուգել ընթացիկ ցանցային ծանրաբեռնվածությունը։"
            }
            near.internetPing.jitterMs > 20.0 || far.internetPing.jitterMs > 30.0 -> {
                diagnosis = "Կապը աշխատում է, սակայն jitter-ը բարձր է․ հնարավոր է ծանրաբեռնվածություն կամ Wi‑Fi միջամտություն։"
                recommendations += "Ստուգել նույն պահին աշխատող ծանր ներբեռնումներն ու վերբեռնումները։"
                recommendations += "Անհրաժեշտության դեպքում կարգավորել queue/QoS և կրկնել թեստը։"
            }
            near.bufferbloatMs > 100.0 || far.bufferbloatMs > 150.0 -> {
                diagnosis = "Արագությունը բավարար է, սակայն ծանրաբեռնվածության ժամանակ ping-ը կտրուկ աճում է։ Հայտնաբերվել է բարձր bufferbloat։"
                recommendations += "Ստուգել ծանր ներբեռնումներն ու վերբեռնումները և կարգավորել queue/QoS։"
                recommendations += "Հնարավորության դեպքում թարմացնել կամ փոխարինել Wi‑Fi ռոուտերը։"
            }
            else -> {
                diagnosis = "Ռոուտերի մոտ և հեռավոր սենյակում կապը համապատասխանում է ընդունելի որակի չափանիշներին։ Էական խնդիր չի հայտնաբերվել։"
                recommendations += "Լրացուցիչ գործողություն չի պահանջվում։"
            }
        }

        // The id is the wall-clock time in milliseconds when the report is built.
        return QualityReport(
            id = System.currentTimeMillis(),
            subscriber = subscriber,
            address = address,
            loginOrIp = loginOrIp,
            packageMbps = packageMbps,
            near = near,
            far = far,
            score = totalScore,
            grade = grade,
            diagnosis = diagnosis,
            recommendations = recommendations.distinct(),
        )
    }

    private fun locationScore(t: QualityTest, packageMbps: Int, far: Boolean): Double {
        val wifi = wifiScore(t.rssi)
        val gateway = pingScore(t.gatewayPing, maxGoodMs = 15.0)
        // A negative internal loss percent bypasses pingScore and gets a fixed 70.
        val internal = if (t.internalPing.lossPercent < 0) 70.0 else pingScore(t.internalPing, maxGoodMs = 35.0)
        val internet = pingScore(t.internetPing, maxGoodMs = 70.0)
        // Speed above the package is capped. For example, 120 Mbps on a 100 Mbps package gives a
        // ratio of 1.2, which is capped to 1.0 and scores 100.
        val speed = min(1.0, speedRatio(t.downloadMbps, packageMbps)) * 100.0
        val dns = when {
            // A DNS time of zero or below scores 0; a failed lookup reports -1.0.
            t.dnsMs <= 0 -> 0.0
            t.dnsMs <= 100 -> 100.0
            t.dnsMs <= 250 -> 70.0
            t.dnsMs <= 500 -> 40.0
            else -> 15.0
        }
        // Like the DNS bands, these bounds are inclusive, so exactly 30 ms still scores 100.
        val bufferbloat = when {
            t.bufferbloatMs <= 30 -> 100.0
            t.bufferbloatMs <= 80 -> 75.0
            t.bufferbloatMs <= 150 -> 40.0
            else -> 10.0
        }

        // The far location weighs Wi‑Fi signal more; the near location weighs speed and routes more.
        return if (far) {
            wifi * 0.38 + gateway * 0.14 + internal * 0.09 + internet * 0.09 + speed * 0.20 + dns * 0.04 + bufferbloat * 0.06
        } else {
            wifi * 0.19 + gateway * 0.14 + internal * 0.14 + internet * 0.14 + speed * 0.29 + dns * 0.04 + bufferbloat * 0.06
        }
    }

    /**
     * An RSSI of -73 falls into the 40 band, the same threshold buildReport uses to flag weak
     * far-room coverage.
     */
    private fun wifiScore(rssi: Int): Double = when {
        rssi >= -55 -> 100.0
        rssi >= -65 -> 85.0
        rssi >= -72 -> 65.0
        rssi >= -80 -> 40.0
        else -> 15.0
    }

    /**
     * Scores a ping as 50% loss, 30% latency and 20% jitter. Latency bands scale with maxGoodMs.
     * For example, 1% loss, a 20 ms average against maxGoodMs 15, and 12 ms jitter give 92·0.5 +
     * 75·0.3 + 70·0.2 = 82.5.
     */
    private fun pingScore(ping: PingResult, maxGoodMs: Double): Double {
        // Loss of 50% or more zeroes the whole ping score, whatever the latency and jitter.
        if (ping.lossPercent >= 50.0) return 0.0
        // Each loss percent costs 8 points, so 5% loss gives 60. The floor at zero only matters
        // for loss between 12.5% and 50%.
        val lossScore = (100.0 - ping.lossPercent * 8.0).coerceAtLeast(0.0)
        val latencyScore = when {
            ping.averageMs <= maxGoodMs -> 100.0
            ping.averageMs <= maxGoodMs * 2 -> 75.0
            ping.averageMs <= maxGoodMs * 4 -> 45.0
            else -> 15.0
        }
        val jitterScore = when {
            ping.jitterMs <= 10.0 -> 100.0
            ping.jitterMs <= 25.0 -> 70.0
            ping.jitterMs <= 50.0 -> 40.0
            else -> 10.0
        }
        return lossScore * 0.50 + latencyScore * 0.30 + jitterScore * 0.20
    }

    private fun speedRatio(measured: Double, packageMbps: Int): Double {
        // The guard avoids dividing by a zero or negative package and returns 0.0 instead.
        return if (packageMbps <= 0) 0.0 else measured / packageMbps
    }
}
