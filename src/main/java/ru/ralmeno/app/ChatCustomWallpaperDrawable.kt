/*
 * Draws a bitmap cropped and scaled into the bounds: each draw works out a source rectangle that
 * matches the bounds' aspect ratio and is centered in the bitmap, then scales it into the bounds
 * with bitmap filtering. Alpha and color filter are kept in fields, copied to the shared Paint
 * just before drawing, and each change calls invalidateSelf to request a redraw.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws a wallpaper bitmap center-cropped to fill the drawable bounds.
 */
internal class ChatCustomWallpaperDrawable(
    private val bitmap: Bitmap
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val source = Rect()
    private var drawableAlpha = 255
    private var drawableColorFilter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        val target = bounds
        // Empty bounds would make the aspect ratio divide by zero, and drawing a recycled bitmap
        // would throw.
        if (
            target.width() <= 0 ||
            target.height() <= 0 ||
            bitmap.isRecycled
        ) return
        val bitmapAspect = bitmap.width.toFloat() / bitmap.height
        val boundsAspect = target.width().toFloat() / target.height()
        // A 2000x1000 bitmap (aspect 2.0) drawn into 500x500 bounds (1.0) gives desiredWidth 1000
        // and left 500, so the source covers columns 500 to 1500.
        if (bitmapAspect > boundsAspect) {
            val desiredWidth = (bitmap.height * boundsAspect).toInt().coerceIn(1, bitmap.width)
            val left = (bitmap.width - desiredWidth) / 2
            source.set(left, 0, left + desiredWidth, bitmap.height)
        } else {
            // For a bitmap taller than the bounds, rows are cropped instead; coerceIn keeps the
            // size at least one pixel and no larger than the bitmap.
            val desiredHeight = (bitmap.width / boundsAspect).toInt().coerceIn(1, bitmap.height)
            val top = (bitmap.height - desiredHeight) / 2
            source.set(0, top, bitmap.width, top + desiredHeight)
        }
        paint.alpha = drawableAlpha
        paint.colorFilter = drawableColorFilter
        canvas.drawBitmap(bitmap, source, target, paint)
    }

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun getAlpha(): Int = drawableAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawableColorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Only the bitmap's alpha channel decides this; the alpha set on the drawable is not
        // considered.
        return if (bitmap.hasAlpha()) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
    }

}
