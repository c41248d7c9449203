package com.norrinor.networkquality.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.OutputStream

/**
 * Stand-in for the phone's PDF writer: android.graphics.pdf.PdfDocument does its work in native
 * code, and Robolectric has no shadow of it. Each started page gets a canvas that records what is
 * drawn on it, and writeTo writes those pages as a real PDF with Apache PDFBox in Debian's DejaVu
 * Sans (fonts-dejavu-core), so the file opens and its Armenian text reads. Registered in
 * robolectric.properties.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, RecordingCanvas>>()

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecordingCanvas()
        pages += pageInfo to canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            val regular = PDType0Font.load(pdf, File(FONTS, "DejaVuSans.ttf"))
            val bold = PDType0Font.load(pdf, File(FONTS, "DejaVuSans-Bold.ttf"))
            for ((info, canvas) in pages) {
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), height))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { stream ->
                    // PDF's y axis points up from the bottom edge; the canvas's points down.
                    for (r in canvas.rects) {
                        stream.color(r.color)
                        stream.addRect(r.left, height - r.bottom, r.right - r.left, r.bottom - r.top)
                        stream.fill()
                    }
                    for (t in canvas.texts) {
                        stream.beginText()
                        stream.setFont(if (t.bold) bold else regular, t.size)
                        stream.color(t.color)
                        stream.newLineAtOffset(t.x, height - t.y)
                        stream.showText(t.text)
                        stream.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun close() {
    }

    private fun PDPageContentStream.color(argb: Int) =
        setNonStrokingColor((argb shr 16 and 0xff) / 255f, (argb shr 8 and 0xff) / 255f, (argb and 0xff) / 255f)

    /** Keeps each text and rectangle drawn, with the paint's size and colour at that moment. */
    class RecordingCanvas : Canvas() {
        class Text(val text: String, val x: Float, val y: Float, val size: Float, val color: Int, val bold: Boolean)
        class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float, val color: Int)

        val texts = mutableListOf<Text>()
        val rects = mutableListOf<Rect>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Text(text, x, y, paint.textSize, paint.color, (paint.typeface?.style ?: 0) and Typeface.BOLD != 0)
        }

        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            rects += Rect(left, top, right, bottom, paint.color)
        }
    }

    private companion object {
        const val FONTS = "/usr/share/fonts/truetype/dejavu"
    }
}
