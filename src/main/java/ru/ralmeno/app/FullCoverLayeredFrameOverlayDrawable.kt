/*
 * Draws a frame over a cover window, where the window is bounds with bottomInsetPx removed from
 * the bottom and rounded corners. draw paints its layers in a fixed order: a mask outside the
 * window, a dark rim, a top highlight strip, then the outer and inner strokes, so each later layer
 * covers the earlier ones. Each paint is configured once in its field. setAlpha and setColorFilter
 * push the same value to all five paints.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Рамка поверх обложки: маска снаружи окна (bounds с дырой roundRect,
 * EVEN_ODD), тёмный край, верхний блик и два stroke по контуру окна.
 */
internal class FullCoverLayeredFrameOverlayDrawable(
    private val cornerRadiusPx: Float,
    private val bottomInsetPx: Float,
    private val maskColor: Int,
    private val innerStrokeColor: Int,
    private val outerStrokeColor: Int,
    private val edgeShadeColor: Int,
    private val topHighlightColor: Int,
    private val innerStrokeWidthPx: Float,
    private val outerStrokeWidthPx: Float,
    private val edgeShadeWidthPx: Float,
    private val topHighlightHeightPx: Float
) : Drawable() {
    /**
     * EVEN_ODD leaves any area covered by both contours (the bounds rect and the window hole)
     * unfilled, so only the region outside the window gets the mask colour.
     */
    private val outsideMaskPath = Path().apply { fillType = Path.FillType.EVEN_ODD }
    private val windowRect = RectF()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = maskColor
    }
    private val innerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = innerStrokeColor
        strokeWidth = innerStrokeWidthPx
    }
    private val outerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = outerStrokeColor
        strokeWidth = outerStrokeWidthPx
    }
    private val edgeShadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = edgeShadeColor
        strokeWidth = edgeShadeWidthPx
    }
    private val topHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = topHighlightColor
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.width() <= 0 || b.height() <= 0) return
        // Only the bottom edge moves. For example, a height of 500 with an inset of 40 gives a
        // window from 0 to 460, and the 40 px band below it falls under the mask.
        windowRect.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat() - bottomInsetPx)

        // 1. Маска только за пределами окна: прямоугольник bounds с дырой
        // по окну. Если маска прозрачна (alpha=0 или цвет 0) — пропускаем.
        if (maskPaint.alpha > 0 && maskColor != 0) {
            outsideMaskPath.reset()
            outsideMaskPath.fillType = Path.FillType.EVEN_ODD
            outsideMaskPath.addRect(
                b.left.toFloat(),
                b.top.toFloat(),
                b.right.toFloat(),
                b.bottom.toFloat(),
                Path.Direction.CW
            )
            // This second contour is the hole: its inside is covered twice, so the even-odd rule
            // leaves it transparent and the cover shows through.
            outsideMaskPath.addRoundRect(windowRect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW)
            canvas.drawPath(outsideMaskPath, maskPaint)
        }

        // 2. Dark grounding rim под outer stroke.
        val edgeShadeInset = edgeShadeWidthPx / 2f
        // A stroke is centred on its path, so insetting by half its width keeps the rim inside the
        // window edge. With a width of 6 and a corner radius of 20, the inset is 3 and the radius
        // becomes 17. The radius is clamped at 0 when the stroke is wider than twice the corner
        // radius.
        val shadeRect = RectF(windowRect).apply { inset(edgeShadeInset, edgeShadeInset) }
        canvas.drawRoundRect(
            shadeRect,
            (cornerRadiusPx - edgeShadeInset).coerceAtLeast(0f),
            (cornerRadiusPx - edgeShadeInset).coerceAtLeast(0f),
            edgeShadePaint
        )

        // 3. Top highlight полоса сверху окна — plain Rect.
        if (topHighlightHeightPx > 0f && Color.alpha(topHighlightColor) > 0) {
            // The strip is pulled in by outerStrokeWidthPx on the left, top and right so it starts
            // inside the outer stroke. Its bottom is capped at the window bottom, so a highlight
            // taller than the window cannot spill below it.
            val topRect = RectF(
                windowRect.left + outerStrokeWidthPx,
                windowRect.top + outerStrokeWidthPx,
                windowRect.right - outerStrokeWidthPx,
                (windowRect.top + topHighlightHeightPx).coerceAtMost(windowRect.bottom)
            )
            // The shader is rebuilt on each draw because its vertical span follows topRect. It
            // fades from topHighlightColor at the strip top to transparent at its bottom.
            topHighlightPaint.shader = LinearGradient(
                0f,
                topRect.top,
                0f,
                topRect.bottom,
                topHighlightColor,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(topRect, topHighlightPaint)
            topHighlightPaint.shader = null
        }

        // 4. Внешний и внутренний stroke — plain RoundRect.
        canvas.drawRoundRect(windowRect, cornerRadiusPx, cornerRadiusPx, outerStrokePaint)
        // The outer stroke stays centred on the window outline, so half of it lies over the mask.
        // The inner stroke is inset by half its width and drawn last, so it sits over the inner
        // part of the outer stroke.
        val innerInset = innerStrokeWidthPx / 2f
        val innerRect = RectF(windowRect).apply { inset(innerInset, innerInset) }
        canvas.drawRoundRect(
            innerRect,
            (cornerRadiusPx - innerInset).coerceAtLeast(0f),
            (cornerRadiusPx - innerInset).coerceAtLeast(0f),
            innerStrokePaint
        )
    }

    /**
     * Setting a paint's alpha replaces the alpha carried by its colour, so the alpha in each
     * constructor colour is lost after this call. A value of 0 also makes draw skip the mask path.
     */
    override fun setAlpha(alpha: Int) {
        maskPaint.alpha = alpha
        innerStrokePaint.alpha = alpha
        outerStrokePaint.alpha = alpha
        edgeShadePaint.alpha = alpha
        topHighlightPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        maskPaint.colorFilter = colorFilter
        innerStrokePaint.colorFilter = colorFilter
        outerStrokePaint.colorFilter = colorFilter
        edgeShadePaint.colorFilter = colorFilter
        topHighlightPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
