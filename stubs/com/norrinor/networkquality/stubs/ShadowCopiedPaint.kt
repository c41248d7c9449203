package com.norrinor.networkquality.stubs

import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

/**
 * Stand-in for the phone's Paint copy constructor, which keeps the text size: Robolectric's
 * legacy Paint shadow drops it, so PdfReport's paints made with Paint(normal) would draw at size
 * 0 on the recording canvas of ShadowPdfDocument. Registered in robolectric.properties.
 */
@Implements(Paint::class)
class ShadowCopiedPaint : ShadowPaint() {
    @Implementation
    override fun __constructor__(otherPaint: Paint) {
        super.__constructor__(otherPaint)
        setTextSize(otherPaint.textSize)
    }
}
