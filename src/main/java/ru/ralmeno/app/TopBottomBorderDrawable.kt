/*
 * Paints a rounded filled rectangle, then two horizontal lines along its top and bottom edges that
 * stop short of each side by the corner radius. Alpha and color filter are applied to both paints
 * together, and empty bounds draw nothing.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast

/**
 * Rounded fill with straight border lines along the top and bottom edges only.
 */
class TopBottomBorderDrawable(
    fillColor: Int,
    lineColor: Int,
    lineWidth: Int,
    private val radius: Int
) : Drawable() {
    private val fillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            style = Paint.Style.FILL
        }
    private val linePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor
            // Widths below 1 are raised to 1 so the lines never vanish.
            strokeWidth = lineWidth.coerceAtLeast(1).toFloat()
            style = Paint.Style.STROKE
        }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        rect.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), fillPaint)
        // Shifting each line inward by half the stroke keeps the whole stroke inside the bounds; a
        // width of 2 puts the top line at top + 1.
        val inset = linePaint.strokeWidth / 2f
        // Lines run from left + radius to right - radius, e.g. bounds 0..100 with radius 12 give
        // 12..88.
        val startX = b.left.toFloat() + radius
        val endX = b.right.toFloat() - radius
        canvas.drawLine(startX, b.top + inset, endX, b.top + inset, linePaint)
        canvas.drawLine(startX, b.bottom - inset, endX, b.bottom - inset, linePaint)
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        linePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        linePaint.colorFilter = colorFilter
    }

    /**
     * Reports translucent whatever colors are set.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
