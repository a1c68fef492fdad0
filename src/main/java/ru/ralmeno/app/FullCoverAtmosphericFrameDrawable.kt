/*
 * Fills a rounded rectangle the size of bounds with three translucent gradient layers: a radial
 * glow in the upper part, a radial glow in the lower part, and a shade at both sides with a clear
 * middle. draw rebuilds the rect and clip path from the current bounds on every call. It then
 * reuses one Paint, swapping its shader for each layer and clearing it at the end. setAlpha and
 * setColorFilter change that shared paint, so they affect all three layers at once.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class FullCoverAtmosphericFrameDrawable(
    private val cornerRadiusPx: Float,
    private val upperDiffusionColor: Int,
    private val lowerDiffusionColor: Int,
    private val sideDepthColor: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clipPath = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty bounds skip drawing entirely, which also avoids building a RadialGradient with a
        // zero radius, which Android rejects with an exception.
        if (b.width() <= 0 || b.height() <= 0) return
        rect.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW)
        // The save before clipping pairs with restoreToCount at the end, so the rounded clip does
        // not carry over to whatever the canvas draws next.
        val save = canvas.save()
        canvas.clipPath(clipPath)

        val w = rect.width()
        val h = rect.height()
        val left = rect.left
        val top = rect.top

        // Мягкое свечение в верхней и нижней части панели.
        paint.shader = RadialGradient(
            left + w * 0.50f,
            top + h * 0.34f,
            w * 0.62f,
            upperDiffusionColor,
            0,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // The lower glow sits at 82% of the height with a radius of 70% of the width and fades to
        // transparent. For example, 400x600 bounds give a centre at (200, 492) and a radius of
        // 280.
        paint.shader = RadialGradient(
            left + w * 0.50f,
            top + h * 0.82f,
            w * 0.70f,
            lowerDiffusionColor,
            0,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // Лёгкая глубина по бокам, центр остаётся прозрачным.
        paint.shader = LinearGradient(
            left,
            top,
            left + w,
            top,
            intArrayOf(sideDepthColor, 0, 0, sideDepthColor),
            floatArrayOf(0f, 0.16f, 0.84f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // The shader is cleared so the shared paint does not keep holding the last gradient
        // between draws.
        paint.shader = null
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
