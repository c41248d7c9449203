/*
 * Renders a QualityReport into a multi-page PDF of 595 by 842 points and saves it under a reports
 * folder in the app's files directory. Every local helper shares the mutable page, canvas and y
 * cursor. draw writes one line and moves y down, ensure may call newPage first, and wrapped and
 * testBlock are built from draw. Sections are drawn top to bottom, then the last page is finished,
 * written and the document closed.
 */
package com.norrinor.networkquality

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PdfReport {
    fun create(context: Context, report: QualityReport): File {
        val dir = File(context.filesDir, "reports").apply { mkdirs() }
        // The name depends only on report.id, so creating the same report again overwrites the
        // earlier file.
        val file = File(dir, "Bull_Network_Quality_${report.id}.pdf")
        val settings = NetworkSettings.load(context)
        val doc = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842
        var pageNumber = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        var c: Canvas = page.canvas
        // y is the text baseline of the next line, in points from the top of the page.
        var y = 48f

        val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(7, 16, 22); textSize = 25f; typeface = Typeface.DEFAULT_BOLD }
        val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(197, 135, 20); textSize = 13f; typeface = Typeface.DEFAULT_BOLD }
        val normal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(34, 45, 52); textSize = 11f }
        // Paint(normal) copies normal's settings, so bold and small keep its color or size unless
        // they change them.
        val bold = Paint(normal).apply { typeface = Typeface.DEFAULT_BOLD }
        val small = Paint(normal).apply { color = Color.DKGRAY; textSize = 9f }
        val line = Paint().apply { color = Color.rgb(255, 193, 66) }

        // PdfDocument allows one open page at a time, so the current page is finished before the
        // next one starts.
        fun newPage() {
            doc.finishPage(page)
            pageNumber++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            c = page.canvas
            y = 45f
        }

        // Starts a new page when the next block would run into the bottom margin.
        fun ensure(space: Float) {
            // For example, y = 780 with space 23 gives 803, which exceeds 842 - 45 = 797, so a new
            // page starts.
            if (y + space > pageHeight - 45) newPage()
        }

        // Checks for the gap plus 5 points of room, draws at the fixed left margin of 42, then
        // advances y by gap.
        fun draw(text: String, paint: Paint = normal, gap: Float = 18f) {
            ensure(gap + 5f)
            c.drawText(text, 42f, y, paint)
            y += gap
        }

        // Breaks text on spaces into lines of at most maxChars characters.
        fun wrapped(text: String, paint: Paint = normal, maxChars: Int = 78) {
            val words = text.split(" ")
            var current = ""
            for (word in words) {
                // current starts empty, so its lines carry a leading space that trim removes, and
                // that space counts toward maxChars.
                if ((current + " " + word).length > maxChars) {
                    draw(current.trim(), paint, 15f)
                    current = word
                } else current = "$current $word"
            }
            if (current.isNotBlank()) draw(current.trim(), paint, 15f)
        }

        fun testBlock(title: String, test: QualityTest) {
            // Reserves room up front so a block does not begin near the page bottom; each later
            // draw still checks its own space.
            ensure(150f)
            draw(title, gold, 23f)
            draw("Wi‑Fi՝ ${test.ssid} | ${test.frequencyMhz} MHz | RSSI ${test.rssi} dBm | Link ${test.linkSpeedMbps} Mbps", bold)
            draw("Gateway ${test.gateway}՝ ${fmt(test.gatewayPing.averageMs)} ms, jitter ${fmt(test.gatewayPing.jitterMs)} ms, կորուստ ${fmt(test.gatewayPing.lossPercent)}%")
            // A negative loss value marks the internal server test as switched off.
            if (test.internalPing.lossPercent >= 0.0) {
                draw("Ներքին ${settings.internalTarget}՝ ${fmt(test.internalPing.averageMs)} ms, jitter ${fmt(test.internalPing.jitterMs)} ms, կորուստ ${fmt(test.internalPing.lossPercent)}%")
            } else {
                draw("Ներքին սերվերի թեստ՝ անջատված")
            }
            draw("Ինտերնետ՝ ${fmt(test.internetPing.averageMs)} ms, jitter ${fmt(test.internetPing.jitterMs)} ms, կորուստ ${fmt(test.internetPing.lossPercent)}%")
            // A DNS time of zero or below is a failed lookup and shows as —.
            draw("DNS՝ ${if (test.dnsMs > 0.0) "${fmt(test.dnsMs)} ms" else "—"} | Download՝ ${fmt(test.downloadMbps)} Mbps | Upload՝ ${fmt(test.uploadMbps)} Mbps")
            draw("Bufferbloat՝ +${fmt(test.bufferbloatMs)} ms")
            y += 7f
        }

        // This gold strip is drawn only on the first page, since later pages get a fresh canvas.
        c.drawRect(0f, 0f, pageWidth.toFloat(), 16f, line)
        draw("BULL NETWORK QUALITY", dark, 34f)
        draw("Wi‑Fi / ISP տեխնիկական որակի հաշվետվություն", gold, 25f)
        draw("Ամսաթիվ՝ ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(report.createdAt))}", small)
        if (settings.organizationName.isNotBlank()) draw("Կազմակերպություն՝ ${settings.organizationName}", bold)
        y += 8f
        // Blank fields print as — rather than an empty label.
        draw("Բաժանորդ՝ ${report.subscriber.ifBlank { "—" }}", bold)
        draw("Հասցե՝ ${report.address.ifBlank { "—" }}")
        draw("Login / IP՝ ${report.loginOrIp.ifBlank { "—" }}")
        draw("Փաթեթ՝ ${report.packageMbps} Mbps")
        y += 10f
        draw("ԸՆԴՀԱՆՈՒՐ ԳՆԱՀԱՏԱԿԱՆ՝ ${report.score}/100 — ${report.grade}", dark, 35f)

        testBlock("1. ՉԱՓՈՒՄ՝ ՌՈՈՒՏԵՐԻ ՄՈՏ", report.near)
        testBlock("2. ՉԱՓՈՒՄ՝ ՀԵՌԱՎՈՐ ՍԵՆՅԱԿՈՒՄ", report.far)

        draw("ՏԵԽՆԻԿԱԿԱՆ ԵԶՐԱԿԱՑՈՒԹՅՈՒՆ", gold, 24f)
        wrapped(report.diagnosis)
        y += 8f
        draw("ԱՌԱՋԱՐԿՎՈՂ ԳՈՐԾՈՂՈՒԹՅՈՒՆՆԵՐ", gold, 24f)
        report.recommendations.forEachIndexed { index, item -> wrapped("${index + 1}. $item") }
        y += 15f
        draw("Հաշվետվությունը ստեղծվել է Bull Network Quality համակարգով։", small)
        doc.finishPage(page)
        // use closes the stream even if writeTo throws.
        FileOutputStream(file).use { doc.writeTo(it) }
        // close is only reached after a successful write.
        doc.close()
        return file
    }

    /**
     * Locale.US keeps a dot as the decimal separator on every device, so 12.345 prints as 12.3.
     */
    private fun fmt(value: Double): String = String.format(Locale.US, "%.1f", value)
}
