/*
 * Image span that places a drawable inline with text. It reports the drawable's right bound as its
 * width while keeping the paint's font metrics, and draws the drawable shifted up from the line
 * bottom.
 */
package com.drasavik.facebook.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {
    private var drawableRef: WeakReference<Drawable>? = null

    /**
     * Holds the drawable weakly; if it was collected, getDrawable is called again and the result
     * is cached.
     */
    private fun resolveDrawable(): Drawable {
        var drawable = drawableRef?.get()
        if (drawable == null) {
            drawable = getDrawable()
            drawableRef = WeakReference(drawable)
        }
        return drawable!!
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val drawable = resolveDrawable()
        val rect = drawable.bounds
        // Copying the paint's metrics into fm keeps the line height set by the text, not by the
        // image.
        fm?.apply {
            val fontMetricsInt = paint.fontMetricsInt
            ascent = fontMetricsInt.ascent
            descent = fontMetricsInt.descent
            top = fontMetricsInt.top
            bottom = fontMetricsInt.bottom
        }
        // The width is bounds.right, so the drawable needs bounds set; empty bounds take no space.
        return rect.right
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = resolveDrawable()
        canvas.save()
        // Shift the drawable vertically relative to the text's font metrics
        val transY = bottom - drawable.bounds.bottom + (drawable.intrinsicHeight - paint.fontMetricsInt.descent + paint.fontMetricsInt.ascent / 2) / 2
        // Example: bottom 100, bounds bottom 40, intrinsic height 40, descent 10 and ascent -30
        // give 60 + (40 - 10 - 15) / 2 = 67 with integer division.
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
