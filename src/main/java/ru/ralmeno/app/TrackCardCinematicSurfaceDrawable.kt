/*
 * Draws a dark rounded card background as six stacked passes over one rounded rectangle: a
 * vertical base gradient, a fading top highlight, a cool left tint, darkening toward the right and
 * the bottom, and a faint outline. The active flag picks a brighter palette, and depthBucket,
 * clamped to 0..3, shifts colors and alphas per level. Gradients are rebuilt from the current
 * bounds on every draw.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Any depthBucket value is accepted, because draw clamps it to 0..3.
 */
internal class TrackCardCinematicSurfaceDrawable(
    private val cornerRadiusPx: Float,
    private val active: Boolean,
    private val depthBucket: Int
) : Drawable() {

    private val rect = RectF()
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topBreathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val leftDepthPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rightVignettePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomShadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hairlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        // Empty bounds draw nothing, so no zero-length gradients are built.
        if (rect.width() <= 0f || rect.height() <= 0f) return

        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom
        val h = rect.height()

        val level = depthBucket.coerceIn(0, 3)
        // baseA raises highlight alphas and lowers shadow alphas, going from 0 at level 0 to 9 at
        // level 3.
        val baseA = 3 * level
        val muted = if (active) 5 else 0

        basePaint.shader = LinearGradient(
            0f, top, 0f, bottom,
            if (active) {
                // Example: active at level 3 runs from rgb(23,26,33) at the top to rgb(8,11,16) at
                // the bottom, since level / 2 is integer division and gives 1.
                Color.rgb(20 + level, 23 + level, 30 + level)
            } else {
                Color.rgb(15 + level, 18 + level, 24 + level)
            },
            if (active) {
                Color.rgb(7 + (level / 2), 10 + (level / 2), 15 + (level / 2))
            } else {
                Color.rgb(5 + (level / 2), 8 + (level / 2), 13 + (level / 2))
            },
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, basePaint)

        topBreathPaint.shader = LinearGradient(
            0f, top, 0f, top + (h * 0.52f),
            if (active) Color.argb(18 + baseA, 230, 235, 246) else Color.argb(10 + baseA, 226, 233, 246),
            Color.argb(0, 226, 233, 246),
            Shader.TileMode.CLAMP
        )
        // Each pass repaints the whole rounded rect, and later translucent layers blend over
        // earlier ones, so reordering the passes changes the look.
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, topBreathPaint)

        leftDepthPaint.shader = LinearGradient(
            left, 0f, left + (rect.width() * 0.42f), 0f,
            if (active) Color.argb(8 + baseA, 178, 194, 224) else Color.argb(5 + baseA, 178, 194, 224),
            Color.argb(0, 178, 194, 224),
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, leftDepthPaint)

        rightVignettePaint.shader = LinearGradient(
            right - (rect.width() * 0.46f), 0f, right, 0f,
            Color.argb(0, 0, 0, 0),
            Color.argb(
                if (active) (46 - baseA).coerceAtLeast(30) else (58 - baseA).coerceAtLeast(38),
                0, 0, 0
            ),
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, rightVignettePaint)

        bottomShadePaint.shader = LinearGradient(
            0f, bottom - (h * 0.42f), 0f, bottom,
            Color.argb(0, 0, 0, 0),
            Color.argb(
                if (active) (78 - baseA).coerceAtLeast(54) else (92 - baseA).coerceAtLeast(64),
                0, 0, 0
            ),
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, bottomShadePaint)

        // Outline alpha at level 1 is 16 + 5 + 1 = 22 when active and 9 otherwise.
        hairlinePaint.color = Color.argb(if (active) 16 + muted + level else 8 + level, 236, 242, 255)
        // A half-pixel inset keeps the 1 px stroke, which is centered on the path, inside the
        // bounds; the second inset restores the rectangle.
        rect.inset(0.5f, 0.5f)
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, hairlinePaint)
        rect.inset(-0.5f, -0.5f)
    }

    override fun setAlpha(alpha: Int) {
        basePaint.alpha = alpha
        topBreathPaint.alpha = alpha
        leftDepthPaint.alpha = alpha
        rightVignettePaint.alpha = alpha
        bottomShadePaint.alpha = alpha
        hairlinePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        basePaint.colorFilter = colorFilter
        topBreathPaint.colorFilter = colorFilter
        leftDepthPaint.colorFilter = colorFilter
        rightVignettePaint.colorFilter = colorFilter
        bottomShadePaint.colorFilter = colorFilter
        hairlinePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * The drawable reports itself as translucent because the layers use partial alpha and the
     * rounded corners leave pixels uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
