/*
 * Paints one of four patterned chat backgrounds, chosen by a string id, scaled to the drawable's
 * current bounds; any other id gets a flat dark fill. draw wraps all painting in an offscreen
 * layer whose alpha comes from setAlpha, then hands off to the routine for the id. Each routine
 * lays a three-stop diagonal gradient through fillLinear, adds soft glows through drawRadialGlow,
 * then strokes lines, curves or dots on top. All routines share one Paint and one Path, so each
 * step sets the style, shader, color and width it needs before drawing.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * wallpaperId is matched exactly in draw, so an id with different case or spacing falls through to
 * the fallback fill.
 */
internal class ChatBuiltInWallpaperDrawable(
    private val wallpaperId: String,
) : Drawable() {
    /**
     * Shared by every drawing step, so settings left by one step carry into the next unless that
     * step overwrites them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for every curve and reset before each one, so earlier segments are never redrawn.
     */
    private val path = Path()
    /**
     * Kept in 0..255 by setAlpha and used as the alpha of the whole offscreen layer.
     */
    private var drawableAlpha = 255
    /**
     * Stored here and copied onto the paint at the start of each draw.
     */
    private var drawableColorFilter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // A zero-sized rect would give drawRadialGlow a zero radius, which RadialGradient rejects,
        // so nothing is drawn.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return
        }
        // Fading the composed layer once makes overlapping glows and lines fade together; with
        // alpha 128 the finished picture is drawn at half strength.
        val layer = canvas.saveLayerAlpha(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), drawableAlpha)
        paint.colorFilter = drawableColorFilter
        when (wallpaperId) {
            "midnight_mesh" -> drawMidnightMesh(canvas, bounds)
            "graphite_waves" -> drawGraphiteWaves(canvas, bounds)
            "arctic_glow" -> drawArcticGlow(canvas, bounds)
            "crimson_ember" -> drawCrimsonEmber(canvas, bounds)
            else -> canvas.drawColor(Color.rgb(10, 15, 22))
        }
        // Clears the shader and restores fill style so the shared paint holds no leftover stroke
        // settings for the next draw.
        paint.shader = null
        paint.style = Paint.Style.FILL
        canvas.restoreToCount(layer)
    }

    /**
     * Diagonal lines of slope one on screen plus faint horizontal rules, over a blue gradient and
     * two glows.
     */
    private fun drawMidnightMesh(canvas: Canvas, bounds: Rect) {
        fillLinear(canvas, bounds, intArrayOf(Color.rgb(4, 10, 20), Color.rgb(7, 22, 40), Color.rgb(3, 9, 17)))
        drawRadialGlow(canvas, bounds, 0.82f, 0.18f, 0.72f, Color.argb(110, 27, 147, 214))
        drawRadialGlow(canvas, bounds, 0.12f, 0.78f, 0.60f, Color.argb(75, 25, 92, 156))
        paint.shader = null
        paint.style = Paint.Style.STROKE
        // Thin lines scale with width but never go below 1 px: width 1400 gives 2 px, width 300
        // gives 1 px.
        paint.strokeWidth = max(1f, bounds.width() / 700f)
        paint.color = Color.argb(28, 112, 190, 232)
        // The same spacing serves both line sets; width 1080 gives about 98 px, and narrow views
        // are held at 28 px.
        val spacing = max(28f, bounds.width() / 11f)
        // Each diagonal rises one height over one height of x, so starting one height left of the
        // rect lets lines cross its lower-left corner.
        var offset = bounds.left - bounds.height().toFloat()
        while (offset < bounds.right + bounds.height()) {
            canvas.drawLine(offset, bounds.bottom.toFloat(), offset + bounds.height(), bounds.top.toFloat(), paint)
            offset += spacing
        }
        paint.color = Color.argb(18, 91, 157, 204)
        var y = bounds.top.toFloat()
        while (y < bounds.bottom) {
            canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
            y += spacing
        }
    }

    /**
     * Eight cubic curves run from 8% of the width beyond the left edge to 8% beyond the right, so
     * their ends stay off-screen.
     */
    private fun drawGraphiteWaves(canvas: Canvas, bounds: Rect) {
        fillLinear(canvas, bounds, intArrayOf(Color.rgb(18, 20, 24), Color.rgb(32, 34, 39), Color.rgb(11, 13, 16)))
        drawRadialGlow(canvas, bounds, 0.78f, 0.70f, 0.72f, Color.argb(55, 150, 164, 180))
        paint.shader = null
        paint.style = Paint.Style.STROKE
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        repeat(8) { index ->
            val progress = index / 7f
            path.reset()
            path.moveTo(
                bounds.left - width * 0.08f,
                bounds.top + height * (0.12f + 0.78f * progress),
            )
            path.cubicTo(
                bounds.left + width * 0.20f,
                bounds.top + height * (0.02f + 0.90f * progress),
                bounds.left + width * 0.54f,
                bounds.top + height * (0.30f + 0.52f * progress),
                bounds.right + width * 0.08f,
                bounds.top + height * (0.08f + 0.86f * progress),
            )
            // Width 1080 gives about 3.5 px; the floor is 1.2 px.
            paint.strokeWidth = max(1.2f, width / 310f)
            // Lower curves are slightly more opaque: alpha runs from 22 for index 0 up to 43 for
            // index 7.
            paint.color = Color.argb(22 + index * 3, 205, 211, 218)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Three wide translucent bands with rounded ends, over a teal-blue gradient and two glows.
     */
    private fun drawArcticGlow(canvas: Canvas, bounds: Rect) {
        fillLinear(canvas, bounds, intArrayOf(Color.rgb(4, 16, 28), Color.rgb(5, 38, 55), Color.rgb(2, 11, 22)))
        drawRadialGlow(canvas, bounds, 0.25f, 0.18f, 0.78f, Color.argb(95, 32, 214, 184))
        drawRadialGlow(canvas, bounds, 0.80f, 0.35f, 0.72f, Color.argb(90, 42, 137, 226))
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Each triple is the band color, its start as a fraction of the height, and how far the
        // first control point dips below that start.
        listOf(
            Triple(Color.argb(44, 57, 230, 188), 0.15f, 0.18f),
            Triple(Color.argb(40, 66, 173, 235), 0.34f, 0.28f),
            Triple(Color.argb(32, 132, 92, 226), 0.57f, 0.38f),
        ).forEach { (color, yStart, bend) ->
            path.reset()
            path.moveTo(bounds.left - width * 0.10f, bounds.top + height * yStart)
            path.cubicTo(
                bounds.left + width * 0.20f,
                bounds.top + height * (yStart + bend),
                bounds.left + width * 0.58f,
                bounds.top + height * (yStart - 0.12f),
                bounds.right + width * 0.10f,
                bounds.top + height * (yStart + 0.20f),
            )
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            // Bands are 11% of the width, so 1080 gives about 119 px, with an 18 px floor for
            // narrow views.
            paint.strokeWidth = max(18f, width * 0.11f)
            paint.color = color
            canvas.drawPath(path, paint)
        }
        // Puts back the Paint default butt cap so the shared paint does not keep rounded ends.
        paint.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Nine diagonal streaks rising from lower left to upper right, then six small dots on a rising
     * line, over a dark red gradient and two glows.
     */
    private fun drawCrimsonEmber(canvas: Canvas, bounds: Rect) {
        fillLinear(canvas, bounds, intArrayOf(Color.rgb(17, 7, 10), Color.rgb(35, 10, 15), Color.rgb(7, 8, 12)))
        drawRadialGlow(canvas, bounds, 0.68f, 0.42f, 0.72f, Color.argb(120, 210, 34, 53))
        drawRadialGlow(canvas, bounds, 0.18f, 0.86f, 0.55f, Color.argb(55, 255, 88, 39))
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        paint.shader = null
        paint.style = Paint.Style.STROKE
        repeat(9) { index ->
            val progress = index / 8f
            paint.strokeWidth = max(1f, width / 420f)
            paint.color = Color.argb(24 + index * 3, 255, 99, 92)
            canvas.drawLine(
                bounds.left + width * (0.02f + progress * 0.72f),
                bounds.bottom - height * (0.02f + progress * 0.58f),
                bounds.left + width * (0.36f + progress * 0.70f),
                bounds.top + height * (0.10f + progress * 0.24f),
                paint,
            )
        }
        repeat(6) { index ->
            val x = bounds.left + width * (0.16f + index * 0.13f)
            val y = bounds.top + height * (0.72f - index * 0.075f)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(28, 255, 192, 151)
            // Radius is width / 250, so 1000 gives 4 px, with a 1.5 px floor.
            canvas.drawCircle(x, y, max(1.5f, width / 250f), paint)
        }
    }

    /**
     * Fills the whole rect with a top-left to bottom-right gradient; null positions spread the
     * colors evenly, and the shader is cleared after the fill.
     */
    private fun fillLinear(canvas: Canvas, bounds: Rect, colors: IntArray) {
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            colors,
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        paint.shader = null
    }

    /**
     * Center is given as fractions of the bounds and radius as a fraction of the longer side; the
     * gradient fades from color to transparent at that radius and is clamped beyond it, so the
     * whole rect can be filled without drawing outside the glow.
     */
    private fun drawRadialGlow(
        canvas: Canvas,
        bounds: Rect,
        centerX: Float,
        centerY: Float,
        radiusFactor: Float,
        color: Int,
    ) {
        // For 1080×1920 and factor 0.72 the radius is 1920 × 0.72 = 1382.4 px.
        val radius = max(bounds.width(), bounds.height()) * radiusFactor
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(
            bounds.left + bounds.width() * centerX,
            bounds.top + bounds.height() * centerY,
            radius,
            intArrayOf(color, Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        paint.shader = null
    }

    /**
     * Values outside 0..255 are clamped, and invalidateSelf asks the host to redraw with the new
     * layer alpha.
     */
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
    override fun getOpacity(): Int = if (drawableAlpha == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}
