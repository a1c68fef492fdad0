/*
 * Paints a backdrop of five gradient layers into a rounded clip matching bounds: a top light, a
 * halo, a warm glow lower down, a side shade and a bottom shade. Each layer is drawn over the full
 * rect in that order, so later layers blend on top of earlier ones. One Paint is shared and its
 * shader is swapped for each layer, then cleared at the end. setAlpha and setColorFilter change
 * that paint, so they affect every layer.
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

/**
 * Подложка cinematic shell: несколько градиентных слоёв
 * (верхний свет, ореол обложки, тёплый низ, боковая и нижняя тень),
 * обрезанных по скруглённому прямоугольнику bounds.
 */
internal class FullPlayerCinematicShellDrawable(
    private val cornerRadiusPx: Float,
    private val topLightColor: Int,
    private val coverHaloColor: Int,
    private val warmLowColor: Int,
    private val sideShadeColor: Int,
    private val bottomShadeColor: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clipPath = Path()
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // isEmpty is true for zero or negative width or height, which also keeps RadialGradient
        // from receiving a zero radius, which would throw.
        if (b.isEmpty) return
        rect.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW)

        // The save pairs with restoreToCount at the end, so the rounded clip is removed before the
        // canvas is used for anything else.
        val save = canvas.save()
        canvas.clipPath(clipPath)

        val w = rect.width()
        val h = rect.height()
        val left = rect.left
        val top = rect.top

        // The top light runs from topLightColor at the top edge to transparent at 38% of the
        // height. CLAMP keeps everything below that clear, so for h = 800 the light fades out over
        // the top 304 px.
        paint.shader = LinearGradient(
            left,
            top,
            left,
            top + h * 0.38f,
            topLightColor,
            0,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // The halo centre is at half the width and 27% of the height, with a radius of 62% of the
        // width. For 360x800 bounds, that is a centre at (180, 216) and a radius of 223.2.
        paint.shader = RadialGradient(
            left + w * 0.50f,
            top + h * 0.27f,
            w * 0.62f,
            coverHaloColor,
            0,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        val centerX = left + w * 0.50f
        paint.shader = RadialGradient(
            centerX,
            top + h * 0.70f,
            w * 0.58f,
            warmLowColor,
            0,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // The side shade uses stops of 18% and 82%, so the middle 64% of the width stays
        // transparent while both edges take sideShadeColor.
        paint.shader = LinearGradient(
            left,
            top,
            left + w,
            top,
            intArrayOf(sideShadeColor, 0, 0, sideShadeColor),
            floatArrayOf(0f, 0.18f, 0.82f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

        // This runs the opposite way to the top light: transparent down to 58% of the height, then
        // rising to bottomShadeColor at the bottom edge. CLAMP keeps everything above 58%
        // untouched.
        paint.shader = LinearGradient(
            left,
            top + h * 0.58f,
            left,
            top + h,
            0,
            bottomShadeColor,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)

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
