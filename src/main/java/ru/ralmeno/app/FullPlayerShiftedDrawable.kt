/*
 * Wraps another drawable and draws it shifted left by shiftPx pixels within the same bounds. Alpha
 * and colour filter are forwarded to the wrapped drawable, and its intrinsic size is reported as
 * this drawable's own.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class FullPlayerShiftedDrawable(
    private val source: Drawable,
    private val shiftPx: Int
) : Drawable() {

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty bounds draw nothing. Otherwise the source gets these exact bounds on every draw,
        // so only the canvas translation moves it.
        if (b.isEmpty) return
        // The save/restore pair keeps the translation from affecting later drawing on the shared
        // canvas.
        val saved = canvas.save()
        canvas.translate(-shiftPx.toFloat(), 0f)
        source.setBounds(b.left, b.top, b.right, b.bottom)
        source.draw(canvas)
        canvas.restoreToCount(saved)
    }

    override fun setAlpha(alpha: Int) {
        source.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        source.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = source.intrinsicWidth

    override fun getIntrinsicHeight(): Int = source.intrinsicHeight
}
