/*
 * Builds the drawables for the main screen. Three functions paint line icons into fresh ARGB_8888
 * bitmaps with Canvas and Paint. The rest stack gradient and rounded shapes into LayerDrawable
 * instances. Every function keeps no state and creates new objects on each call, so a caller can
 * change one result without touching another. Icon geometry is written as fractions of the bitmap
 * side, so the shape holds when the size changes; stroke widths are scaled separately. Layered
 * backgrounds rely on array order, with the first layer at the bottom, and on per-layer insets
 * that place highlights and shades inside the view's bounds.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws a crossed-out eye outline into a square bitmap: an almond-shaped eye path, a round pupil,
 * then a diagonal slash with a slightly thicker stroke. Every coordinate is a fraction of the
 * side. For a 100-pixel bitmap the eye spans x 14 to 86, and the slash runs from (22, 80) up to
 * (80, 20).
 */
fun mainActivityEyeOffIconDrawable(context: Context, color: Int): Drawable {
        val size = dpInt(context, 34)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Stroke widths are multiplied by display density, while the bitmap side comes from dpInt,
        // so line weight and icon size are scaled separately.
        val density = context.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1.28f * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val w = size.toFloat()
        val h = size.toFloat()
        val eye = Path().apply {
            moveTo(w * 0.14f, h * 0.52f)
            // Both curves share the endpoints (0.14, 0.52) and (0.86, 0.52). Control points at
            // heights 0.30 and 0.74 bow the first curve up and the second down, which closes the
            // outline without calling close().
            cubicTo(w * 0.30f, h * 0.30f, w * 0.70f, h * 0.30f, w * 0.86f, h * 0.52f)
            cubicTo(w * 0.70f, h * 0.74f, w * 0.30f, h * 0.74f, w * 0.14f, h * 0.52f)
        }
        canvas.drawPath(eye, paint)
        canvas.drawCircle(w * 0.50f, h * 0.52f, w * 0.105f, paint)
        // The stroke is widened only after the eye and pupil are drawn, so those two keep the 1.28
        // width and only the slash gets 1.35.
        paint.strokeWidth = 1.35f * density
        canvas.drawLine(w * 0.22f, h * 0.80f, w * 0.80f, h * 0.20f, paint)
        // Bounds are preset to the bitmap size, so the drawable has a drawing area even if the
        // caller never sets bounds.
        return BitmapDrawable(context.resources, bmp).apply { setBounds(0, 0, size, size) }
    }



/**
 * Draws a five-pointed star outline into a square bitmap, optionally filled. A filled star has its
 * interior painted first and then outlined, so the stroke sits on top of the fill's edge.
 */
fun mainActivityStarIconDrawable(context: Context, color: Int, filled: Boolean): Drawable {
        val size = dpInt(context, 34)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = size / 2f
        // The top point reaches a full outer radius above the centre. The lowest points, at 54°
        // and 126°, reach only sin(54°) ≈ 0.81 of that radius below it. Shifting down by about 0.1
        // of the outer radius balances the shape. With the side taken as 34, outer ≈ 13.3 and the
        // balancing shift ≈ 1.3, close to the one-unit shift added here.
        val cy = size / 2f + dpInt(context, 1)
        val outer = size * 0.39f
        // The ratio of inner to outer radius (0.17 to 0.39) sets how deep the notches between the
        // points cut in.
        val inner = size * 0.17f
        val path = Path()

        // Ten points alternating between the outer and inner radius form a five-pointed star.
        for (i in 0 until 10) {
            // Even indices land on outer tips and odd indices on inner notches.
            val radius = if (i % 2 == 0) outer else inner
            // Starting at -90° puts vertex 0 straight up, and 36° steps give ten vertices in one
            // turn. For example, i = 0 gives (cx, cy − outer), and i = 1 at −54° is an inner
            // vertex up and to the right, since canvas y grows downward.
            val angle = Math.toRadians(-90.0 + i * 36.0)
            val x = cx + (radius * cos(angle)).toFloat()
            val y = cy + (radius * sin(angle)).toFloat()
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // close() joins vertex 9 back to vertex 0, so the outline has no gap and the fill covers
        // the whole star.
        path.close()

        if (filled) {
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.FILL
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            canvas.drawPath(path, fillPaint)
        }

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            // Unlike the other icons, this width is dpInt(context, 1) times a factor. An outline
            // drawn over a fill uses the thinner 1.08 factor; a bare outline uses 1.18.
            strokeWidth = dpInt(context, 1) * if (filled) 1.08f else 1.18f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        canvas.drawPath(path, strokePaint)

        return BitmapDrawable(context.resources, bmp).apply { setBounds(0, 0, size, size) }
    }



// Draws the menu symbol for the given item key; unknown keys get a plain circle.
fun mainActivityPremiumMenuSymbolDrawable(context: Context, key: String, color: Int): Drawable {
        // Each symbol is drawn on a square bitmap. The local helpers line, circle, fillCircle and
        // arc take fractions of the side and multiply them by w and h, so every branch reads as
        // proportions. Key matching is exact and case-sensitive, because `when` on a String
        // compares with equals.
        val size = dpInt(context, 24)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val d = context.resources.displayMetrics.density
        val w = size.toFloat()
        val h = size.toFloat()
        fun line(x1: Float, y1: Float, x2: Float, y2: Float, p: Paint) = canvas.drawLine(w * x1, h * y1, w * x2, h * y2, p)
        fun circle(cx: Float, cy: Float, r: Float, p: Paint) = canvas.drawCircle(w * cx, h * cy, w * r, p)
        fun fillCircle(cx: Float, cy: Float, r: Float, p: Paint) = canvas.drawCircle(w * cx, h * cy, w * r, p)
        // useCenter is false, so arcs are open curves, not pie slices. Angles are in degrees, with
        // 0 at three o'clock, growing clockwise on the y-down canvas.
        fun arc(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float, p: Paint) =
            canvas.drawArc(RectF(w * l, h * t, w * r, h * b), start, sweep, false, p)
        // p is the shared stroke paint, and branches change its strokeWidth in place. Such a
        // change lasts only for this call, because p and f are built fresh each time. f is the
        // fill paint for dots and solid marks.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1.18f * d
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val f = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }

        when (key) {
            "contest" -> {
                // The path zigzags through three peaks at x 0.18, 0.50 and 0.82, then down to a
                // base at height 0.76, with a thinner line beneath. The three filled dots sit
                // exactly on the peak vertices.
                p.strokeWidth = 1.02f * d
                val cup = Path().apply {
                    moveTo(w * 0.18f, h * 0.38f)
                    lineTo(w * 0.34f, h * 0.62f)
                    lineTo(w * 0.50f, h * 0.32f)
                    lineTo(w * 0.66f, h * 0.62f)
                    lineTo(w * 0.82f, h * 0.38f)
                    lineTo(w * 0.76f, h * 0.76f)
                    lineTo(w * 0.24f, h * 0.76f)
                    close()
                }
                canvas.drawPath(cup, p)
                p.strokeWidth = 0.82f * d
                line(0.28f, 0.84f, 0.72f, 0.84f, p)
                fillCircle(0.18f, 0.38f, 0.025f, f)
                fillCircle(0.50f, 0.32f, 0.025f, f)
                fillCircle(0.82f, 0.38f, 0.025f, f)
            }
            "favorites" -> {
                // Four curves start and end at the bottom tip (0.50, 0.82) and meet in the top dip
                // at (0.50, 0.34), mirrored about x = 0.5. The path is never closed, but its last
                // point equals its first.
                val heart = Path().apply {
                    moveTo(w * 0.50f, h * 0.82f)
                    cubicTo(w * 0.28f, h * 0.65f, w * 0.18f, h * 0.53f, w * 0.20f, h * 0.38f)
                    cubicTo(w * 0.22f, h * 0.23f, w * 0.40f, h * 0.18f, w * 0.50f, h * 0.34f)
                    cubicTo(w * 0.60f, h * 0.18f, w * 0.78f, h * 0.23f, w * 0.80f, h * 0.38f)
                    cubicTo(w * 0.82f, h * 0.53f, w * 0.72f, h * 0.65f, w * 0.50f, h * 0.82f)
                }
                canvas.drawPath(heart, p)
            }
            "playlists" -> {
                p.strokeWidth = 1.03f * d
                // r is a corner radius in density-scaled pixels rather than a fraction of the
                // side. Three stacked bars are drawn, the middle one wider, each with a thinner
                // line inside.
                val r = 2.8f * d
                canvas.drawRoundRect(RectF(w * 0.24f, h * 0.24f, w * 0.76f, h * 0.40f), r, r, p)
                canvas.drawRoundRect(RectF(w * 0.20f, h * 0.43f, w * 0.80f, h * 0.59f), r, r, p)
                canvas.drawRoundRect(RectF(w * 0.24f, h * 0.62f, w * 0.76f, h * 0.78f), r, r, p)
                p.strokeWidth = 0.92f * d
                line(0.32f, 0.32f, 0.58f, 0.32f, p)
                line(0.32f, 0.51f, 0.64f, 0.51f, p)
                line(0.32f, 0.70f, 0.58f, 0.70f, p)
            }
            "genres" -> {
                p.strokeWidth = 1.00f * d
                val xs = listOf(0.31f, 0.50f, 0.69f)
                val ys = listOf(0.31f, 0.50f, 0.69f)
                // Draws nine squares, one for each (x, y) pair of the 3×3 grid. Each square
                // reaches 0.035 to either side of its point. With a 100-pixel side, each square is
                // 7 pixels wide and the centres sit 19 pixels apart.
                ys.forEach { y -> xs.forEach { x -> canvas.drawRoundRect(RectF(w * (x - 0.035f), h * (y - 0.035f), w * (x + 0.035f), h * (y + 0.035f)), 1.6f * d, 1.6f * d, p) } }
            }
            "hidden" -> {
                // Uses the eye-off geometry in a smaller form: flatter curves (control heights
                // 0.34 and 0.70), a smaller pupil, and the same lower-left to upper-right slash,
                // all at one stroke width.
                val eye = Path().apply {
                    moveTo(w * 0.16f, h * 0.52f)
                    cubicTo(w * 0.30f, h * 0.34f, w * 0.70f, h * 0.34f, w * 0.84f, h * 0.52f)
                    cubicTo(w * 0.70f, h * 0.70f, w * 0.30f, h * 0.70f, w * 0.16f, h * 0.52f)
                }
                canvas.drawPath(eye, p)
                circle(0.50f, 0.52f, 0.075f, p)
                line(0.22f, 0.79f, 0.80f, 0.21f, p)
            }
            "local_music" -> {
                // Two stems are joined by a sloped beam from (0.36, 0.22) to (0.72, 0.16), and a
                // filled head sits at the foot of each stem. A thin arc from 210° sweeps 116° to
                // 326°, which takes it over the top of the note.
                p.strokeWidth = 1.04f * d
                line(0.36f, 0.22f, 0.36f, 0.68f, p)
                line(0.36f, 0.22f, 0.72f, 0.16f, p)
                line(0.72f, 0.16f, 0.72f, 0.58f, p)
                fillCircle(0.30f, 0.70f, 0.085f, f)
                fillCircle(0.66f, 0.60f, 0.085f, f)
                p.strokeWidth = 0.82f * d
                arc(0.18f, 0.18f, 0.84f, 0.84f, 210f, 116f, p)
            }
            "popular" -> {
                // Five curves run from the base point (0.50, 0.88) up the left side to a tip at
                // (0.42, 0.13), down to a side lobe ending at (0.73, 0.80), and back to the start.
                // The inner arc starts at 198° and sweeps 145° to 343°, so it crosses the top of
                // its oval.
                val flame = Path().apply {
                    moveTo(w * 0.50f, h * 0.88f)
                    cubicTo(w * 0.25f, h * 0.75f, w * 0.24f, h * 0.54f, w * 0.39f, h * 0.41f)
                    cubicTo(w * 0.45f, h * 0.34f, w * 0.44f, h * 0.22f, w * 0.42f, h * 0.13f)
                    cubicTo(w * 0.61f, h * 0.25f, w * 0.69f, h * 0.40f, w * 0.64f, h * 0.55f)
                    cubicTo(w * 0.78f, h * 0.48f, w * 0.86f, h * 0.66f, w * 0.73f, h * 0.80f)
                    cubicTo(w * 0.67f, h * 0.86f, w * 0.59f, h * 0.90f, w * 0.50f, h * 0.88f)
                }
                canvas.drawPath(flame, p)
                p.strokeWidth = 0.92f * d
                arc(0.34f, 0.49f, 0.66f, 0.89f, 198f, 145f, p)
            }
            "recent" -> {
                // Draws a clock face of radius 0.31, with one hand pointing up from the centre and
                // one pointing to the lower right. The thinner 40° arc from 205° lies just outside
                // the face at the upper left, because its oval radius is 0.32.
                circle(0.50f, 0.50f, 0.31f, p)
                line(0.50f, 0.30f, 0.50f, 0.51f, p)
                line(0.50f, 0.51f, 0.66f, 0.60f, p)
                p.strokeWidth = 0.90f * d
                arc(0.18f, 0.18f, 0.82f, 0.82f, 205f, 40f, p)
            }
            "new" -> {
                // Four lines through the centre make an eight-ray burst, with a small filled dot
                // at the crossing.
                p.strokeWidth = 1.05f * d
                line(0.50f, 0.12f, 0.50f, 0.88f, p)
                line(0.12f, 0.50f, 0.88f, 0.50f, p)
                line(0.23f, 0.23f, 0.77f, 0.77f, p)
                line(0.77f, 0.23f, 0.23f, 0.77f, p)
                fillCircle(0.50f, 0.50f, 0.025f, f)
            }
            "radio" -> {
                // The arcs come in mirrored pairs 180° apart, centred on 0° and 180°. The inner
                // pair has 84° sweeps at radius 0.19 of the side, and the outer pair has 76°
                // sweeps at radius 0.34.
                fillCircle(0.50f, 0.50f, 0.045f, f)
                arc(0.31f, 0.31f, 0.69f, 0.69f, -42f, 84f, p)
                arc(0.31f, 0.31f, 0.69f, 0.69f, 138f, 84f, p)
                arc(0.16f, 0.16f, 0.84f, 0.84f, -38f, 76f, p)
                arc(0.16f, 0.16f, 0.84f, 0.84f, 142f, 76f, p)
            }
            "equalizer" -> {
                p.strokeWidth = 1.02f * d
                // The three arrays are read with the same index, so they must keep equal lengths.
                // Bar i runs from tops[i] to bottoms[i] at x = barXs[i]. Each filled knob lies
                // between its bar's ends; bar 0, for example, runs from 0.36 to 0.78 with its knob
                // at 0.52.
                val barXs = floatArrayOf(0.26f, 0.42f, 0.58f, 0.74f)
                val tops = floatArrayOf(0.36f, 0.24f, 0.44f, 0.30f)
                val bottoms = floatArrayOf(0.78f, 0.68f, 0.82f, 0.72f)
                for (i in barXs.indices) line(barXs[i], tops[i], barXs[i], bottoms[i], p)
                p.strokeWidth = 0.95f * d
                canvas.drawRoundRect(RectF(w * 0.20f, h * 0.17f, w * 0.80f, h * 0.25f), 2.0f * d, 2.0f * d, p)
                fillCircle(0.26f, 0.52f, 0.028f, f)
                fillCircle(0.42f, 0.38f, 0.028f, f)
                fillCircle(0.58f, 0.63f, 0.028f, f)
                fillCircle(0.74f, 0.46f, 0.028f, f)
            }
            "settings" -> {
                circle(0.50f, 0.50f, 0.15f, p)
                p.strokeWidth = 1.08f * d
                // Each pair is a point whose direction from the centre (0.5, 0.5) sets one tick.
                // Its distance does not matter, because the direction is normalised, and each tick
                // runs radially from 0.27 to 0.36 of the side.
                val ticks = listOf(0.50f to 0.16f, 0.50f to 0.84f, 0.16f to 0.50f, 0.84f to 0.50f, 0.26f to 0.26f, 0.74f to 0.74f, 0.74f to 0.26f, 0.26f to 0.74f)
                ticks.forEach { (x, y) ->
                    val dx = x - 0.50f
                    val dy = y - 0.50f
                    // The 0.001 floor only matters for a point at the centre, where dx and dy are
                    // both 0, and it prevents a division by zero there. For example, (0.26, 0.26)
                    // gives dx = dy = −0.24 and len ≈ 0.339, so the unit vector is (−0.707,
                    // −0.707) and the tick runs from about (0.309, 0.309) to (0.245, 0.245).
                    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
                    val ux = dx / len
                    val uy = dy / len
                    canvas.drawLine(w * (0.50f + 0.27f * ux), h * (0.50f + 0.27f * uy), w * (0.50f + 0.36f * ux), h * (0.50f + 0.36f * uy), p)
                }
            }
            "about" -> {
                // Draws an outlined circle, then a dot and a rounded bar beneath it, both painted
                // with the fill paint f.
                p.strokeWidth = 1.04f * d
                circle(0.50f, 0.50f, 0.31f, p)
                p.style = Paint.Style.FILL
                canvas.drawCircle(w * 0.50f, h * 0.33f, w * 0.026f, f)
                canvas.drawRoundRect(RectF(w * 0.475f, h * 0.43f, w * 0.525f, h * 0.70f), 1.8f * d, 1.8f * d, f)
            }
            "auth_login" -> {
                // A rounded frame spans x 0.20 to 0.67. An arrow starts inside it at 0.40 and
                // points right past its edge to 0.82, and two short thin lines sit inside. The
                // logout branch mirrors this, with the frame moved right and the arrow pointing
                // left to 0.18.
                p.strokeWidth = 1.04f * d
                canvas.drawRoundRect(RectF(w * 0.20f, h * 0.20f, w * 0.67f, h * 0.80f), 3.0f * d, 3.0f * d, p)
                line(0.40f, 0.50f, 0.82f, 0.50f, p)
                line(0.68f, 0.36f, 0.82f, 0.50f, p)
                line(0.68f, 0.64f, 0.82f, 0.50f, p)
                p.strokeWidth = 0.86f * d
                line(0.31f, 0.34f, 0.52f, 0.34f, p)
                line(0.31f, 0.66f, 0.52f, 0.66f, p)
            }
            "auth_logout" -> {
                p.strokeWidth = 1.04f * d
                canvas.drawRoundRect(RectF(w * 0.33f, h * 0.20f, w * 0.80f, h * 0.80f), 3.0f * d, 3.0f * d, p)
                line(0.60f, 0.50f, 0.18f, 0.50f, p)
                line(0.32f, 0.36f, 0.18f, 0.50f, p)
                line(0.32f, 0.64f, 0.18f, 0.50f, p)
                p.strokeWidth = 0.86f * d
                line(0.48f, 0.34f, 0.69f, 0.34f, p)
                line(0.48f, 0.66f, 0.69f, 0.66f, p)
            }
            "profile" -> {
                p.strokeWidth = 1.04f * d
                // The head is a circle of radius 0.145 at (0.50, 0.38), ending at 0.525, just
                // above where the shoulders meet at (0.50, 0.54). The shoulder curves rise
                // symmetrically from 0.78, and the 220° to 320° arc is centred straight above the
                // head.
                circle(0.50f, 0.38f, 0.145f, p)
                val body = Path().apply {
                    moveTo(w * 0.24f, h * 0.78f)
                    cubicTo(w * 0.29f, h * 0.61f, w * 0.39f, h * 0.54f, w * 0.50f, h * 0.54f)
                    cubicTo(w * 0.61f, h * 0.54f, w * 0.71f, h * 0.61f, w * 0.76f, h * 0.78f)
                }
                canvas.drawPath(body, p)
                p.strokeWidth = 0.82f * d
                arc(0.18f, 0.18f, 0.82f, 0.82f, 220f, 100f, p)
            }
            "authors" -> {
                p.strokeWidth = 1.02f * d
                // The middle head is higher and larger than the others (0.075 against 0.062). The
                // bodies are drawn left, middle, right, all as outlines, so overlapping edges stay
                // visible, and the middle body gets the larger corner radius.
                val headX = floatArrayOf(0.31f, 0.50f, 0.69f)
                val headY = floatArrayOf(0.34f, 0.30f, 0.34f)
                for (i in headX.indices) circle(headX[i], headY[i], if (i == 1) 0.075f else 0.062f, p)
                val bodies = arrayOf(
                    RectF(w * 0.18f, h * 0.53f, w * 0.43f, h * 0.79f),
                    RectF(w * 0.35f, h * 0.49f, w * 0.65f, h * 0.82f),
                    RectF(w * 0.57f, h * 0.53f, w * 0.82f, h * 0.79f)
                )
                bodies.forEachIndexed { i, rect ->
                    val rr = (if (i == 1) 4.2f else 3.4f) * d
                    canvas.drawRoundRect(rect, rr, rr, p)
                }
                p.strokeWidth = 0.82f * d
                line(0.42f, 0.64f, 0.58f, 0.64f, p)
            }
            else -> {
                // Any key not listed above falls here and still gets a drawable rather than an
                // error.
                circle(0.50f, 0.50f, 0.25f, p)
            }
        }

        return BitmapDrawable(context.resources, bmp).apply { setBounds(0, 0, size, size) }
    }



/**
 * Shorthand for depth bucket 1.
 */
fun mainActivityTrackCardBackground(context: Context, active: Boolean): Drawable =
        mainActivityTrackCardBackground(context, active, 1)

/**
 * depthBucket is clamped to 0..3 before it reaches TrackCardCinematicSurfaceDrawable, so 7 becomes
 * 3 and −2 becomes 0.
 */
fun mainActivityTrackCardBackground(context: Context, active: Boolean, depthBucket: Int): Drawable =
        TrackCardCinematicSurfaceDrawable(
            dpInt(context, 5).toFloat(),
            active,
            depthBucket.coerceIn(0, 3)
        )

fun mainActivityFullPlayerBackground(context: Context): LayerDrawable {
        val radius = dpInt(context, 30)
        // Six layers are drawn bottom to top in array order. The index passed to setLayerInset
        // follows that order, from 0 for base to 5 for bottomVignette. Only base gets the extra
        // colour and width arguments; the others are tints confined by insets.
        val base = verticalGradientDrawable(
            Color.rgb(20, 23, 31),
            Color.rgb(0, 2, 6),
            radius,
            Color.argb(22, 255, 255, 255),
            dpInt(context, 1)
        )
        val topDepth = verticalGradientDrawable(
            Color.argb(24, 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            radius
        )
        val cinematicMist = FullPlayerCinematicShellDrawable(
            radius.toFloat(),
            Color.argb(16, 210, 218, 235),
            Color.argb(13, 184, 198, 222),
            Color.argb(6, 168, 78, 48),
            Color.argb(42, 0, 0, 0),
            Color.argb(92, 0, 0, 0)
        )
        val warmHalo = verticalGradientDrawable(
            Color.argb(7, 180, 70, 46),
            Color.argb(0, 180, 70, 46),
            radius
        )
        val lowerDensity = verticalGradientDrawable(
            Color.argb(0, 255, 255, 255),
            Color.argb(12, 214, 220, 232),
            radius
        )
        val bottomVignette = verticalGradientDrawable(
            Color.argb(0, 0, 0, 0),
            Color.argb(118, 0, 0, 0),
            radius
        )
        return LayerDrawable(arrayOf(base, topDepth, cinematicMist, warmHalo, lowerDensity, bottomVignette)).apply {
            // The insets are measured from both edges, so placement depends on view height. In an
            // 800-unit view, topDepth covers 1 to 410, warmHalo 176 to 280, lowerDensity 468 to
            // 744, and bottomVignette 538 to 799. The halo has positive height only when the view
            // is taller than 696 (176 + 520).
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 390))
            // Zero insets let the mist layer span the full bounds beneath the three tints above
            // it.
            setLayerInset(2, 0, 0, 0, 0)
            setLayerInset(3, dpInt(context, 58), dpInt(context, 176), dpInt(context, 58), dpInt(context, 520))
            setLayerInset(4, dpInt(context, 26), dpInt(context, 468), dpInt(context, 26), dpInt(context, 56))
            setLayerInset(5, dpInt(context, 1), dpInt(context, 538), dpInt(context, 1), dpInt(context, 1))
        }
    }

fun mainActivityFullTransportMicroButtonBackground(context: Context, active: Boolean): LayerDrawable {
        val radius = dpInt(context, 19)
        // The active state raises every alpha: the top stop goes from 13 to 30, the bottom stop
        // from 3 to 9, and the last colour from 7 to 20.
        val base = verticalGradientDrawable(
            if (active) Color.argb(30, 255, 255, 255) else Color.argb(13, 255, 255, 255),
            if (active) Color.argb(9, 255, 255, 255) else Color.argb(3, 255, 255, 255),
            radius,
            if (active) Color.argb(20, 255, 255, 255) else Color.argb(7, 255, 255, 255),
            dpInt(context, 1)
        )
        val topLift = verticalGradientDrawable(
            if (active) Color.argb(18, 222, 228, 240) else Color.argb(7, 214, 222, 238),
            Color.argb(0, 222, 228, 240),
            radius
        )
        val lowerPress = verticalGradientDrawable(
            Color.argb(0, 0, 0, 0),
            if (active) Color.argb(18, 0, 0, 0) else Color.argb(11, 0, 0, 0),
            radius
        )
        return LayerDrawable(arrayOf(base, topLift, lowerPress)).apply {
            // topLift stops 22 units above the bottom and lowerPress starts 19 units below the
            // top, both inset 1 unit from the other edges. In a view shorter than 41 units the two
            // overlap.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 22))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 19), dpInt(context, 1), dpInt(context, 1))
        }
    }

fun mainActivityMiniPlayerBackground(context: Context): LayerDrawable {
        val shadow = roundedDrawable(Color.argb(150, 0, 0, 0), dpInt(context, 25))
        val glass = verticalGradientDrawable(
            Color.argb(218, 13, 16, 22),
            Color.argb(210, 5, 7, 11),
            dpInt(context, 23)
        )
        return LayerDrawable(arrayOf(shadow, glass)).apply {
            // The shadow starts 5 units down and the glass ends 5 units above the bottom. The
            // shadow therefore shows only as a 5-unit band below the glass, and its radius of 25
            // is slightly larger than the glass's 23.
            setLayerInset(0, 0, dpInt(context, 5), 0, 0)
            setLayerInset(1, 0, 0, 0, dpInt(context, 5))
        }
    }

fun mainActivityPlayButtonBackground(context: Context, active: Boolean): LayerDrawable {
        // The active state raises the glow alpha from 42 to 58 and lightens both gradient stops.
        // The top colour, for example, goes from (194, 86, 34) to (218, 111, 43).
        val glow = roundedDrawable(
            if (active) Color.argb(58, 186, 82, 32) else Color.argb(42, 186, 82, 32),
            dpInt(context, 31)
        )
        val fill = verticalGradientDrawable(
            Color.rgb(if (active) 218 else 194, if (active) 111 else 86, if (active) 43 else 34),
            Color.rgb(if (active) 154 else 138, if (active) 58 else 50, if (active) 22 else 19),
            dpInt(context, 27),
            Color.argb(82, 230, 138, 72),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(glow, fill)).apply {
            // The glow is shifted 3 units down. The fill is inset 2 at the sides, 1 at the top and
            // 5 at the bottom, so the glow shows as a 2-unit rim at the sides and a 2-unit rim
            // below (5 − 3), while at the top the fill rises 2 units above the glow.
            setLayerInset(0, 0, dpInt(context, 3), 0, 0)
            setLayerInset(1, dpInt(context, 2), dpInt(context, 1), dpInt(context, 2), dpInt(context, 5))
        }
    }

fun mainActivityTabButtonBackground(context: Context, active: Boolean): Drawable {
        val radius = dpInt(context, 8)
        // Inactive colours use alpha 0 to 2, so the tab keeps the same three layers in both states
        // and only the alphas differ.
        val base = verticalGradientDrawable(
            if (active) Color.argb(46, 22, 25, 31) else Color.argb(2, 12, 14, 18),
            if (active) Color.argb(56, 8, 10, 14) else Color.argb(1, 5, 7, 10),
            radius,
            if (active) Color.argb(11, 255, 255, 255) else Color.argb(0, 255, 255, 255),
            dpInt(context, 1)
        )
        val topLight = verticalGradientDrawable(
            if (active) Color.argb(8, 255, 255, 255) else Color.argb(0, 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            radius
        )
        // The transparent fill means only the other colour argument, alpha 10 when active, can
        // show. The layer spans the full bounds.
        val warmHairline = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            if (active) Color.argb(10, 236, 199, 130) else Color.argb(0, 255, 255, 255),
            0,
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(base, topLight, warmHairline)).apply {
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 13))
            }
    }

fun mainActivityGenreFilterBackground(context: Context, active: Boolean): Drawable {
        val radius = dpInt(context, 9)
        val base = verticalGradientDrawable(
            if (active) Color.argb(80, 20, 23, 29) else Color.argb(10, 10, 12, 16),
            if (active) Color.argb(86, 8, 10, 14) else Color.argb(8, 4, 6, 9),
            radius,
            if (active) Color.argb(22, 236, 199, 130) else Color.argb(6, 255, 255, 255),
            dpInt(context, 1)
        )
        val topLight = verticalGradientDrawable(
            if (active) Color.argb(13, 255, 255, 255) else Color.argb(2, 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            radius
        )
        val warmTrace = verticalGradientDrawable(
            if (active) Color.argb(10, 236, 199, 130) else Color.argb(0, 236, 199, 130),
            Color.argb(0, 236, 199, 130),
            radius
        )
        return LayerDrawable(arrayOf(base, warmTrace, topLight)).apply {
            // warmTrace lies under topLight. topLight ends 15 units above the bottom and warmTrace
            // ends 8 units above it, so the warm tint shows alone in the band between those two
            // lines.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 8))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 15))
            }
    }

fun mainActivityGenreSheetBackground(context: Context): Drawable {
        val radius = dpInt(context, 24)
        val base = verticalGradientDrawable(
            Color.argb(244, 8, 10, 15),
            Color.argb(246, 2, 3, 6),
            radius,
            Color.argb(26, 255, 255, 255),
            dpInt(context, 1)
        )
        val topDepth = verticalGradientDrawable(
            Color.argb(22, 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            radius
        )
        val warmTrace = verticalGradientDrawable(
            Color.argb(13, 236, 199, 130),
            Color.argb(0, 236, 199, 130),
            radius
        )
        val bottomVignette = verticalGradientDrawable(
            Color.argb(0, 0, 0, 0),
            Color.argb(115, 0, 0, 0),
            radius
        )
        val shadow = roundedDrawable(Color.argb(118, 0, 0, 0), dpInt(context, 28))
        // The shadow starts 7 units down and the base ends 7 units up, giving a 7-unit shadow
        // below the sheet. For a 600-unit sheet, warmTrace covers 1 to 520, topDepth 1 to 340, and
        // bottomVignette 260 to 593, so the top tint and the vignette overlap between 260 and 340.
        return LayerDrawable(arrayOf(shadow, base, warmTrace, topDepth, bottomVignette)).apply {
            setLayerInset(0, 0, dpInt(context, 7), 0, 0)
            setLayerInset(1, 0, 0, 0, dpInt(context, 7))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 80))
            setLayerInset(3, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 260))
            setLayerInset(4, dpInt(context, 1), dpInt(context, 260), dpInt(context, 1), dpInt(context, 7))
        }
    }

fun mainActivityCloseButtonBackground(context: Context): Drawable =
        LayerDrawable(arrayOf(
            verticalGradientDrawable(Color.rgb(18, 20, 26), Color.rgb(7, 9, 13), dpInt(context, 14)),
            verticalGradientDrawable(
                Color.argb(11, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
                dpInt(context, 14)
            )
        )).apply {
            // The white highlight (alpha 11) is inset 1 unit and stops 12 units above the bottom,
            // over a dark solid gradient.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 12))
        }

fun mainActivityGenreActionBackground(context: Context, active: Boolean): Drawable =
        LayerDrawable(arrayOf(
            verticalGradientDrawable(
                if (active) Color.rgb(24, 25, 29) else Color.rgb(11, 13, 17),
                if (active) Color.rgb(11, 12, 15) else Color.rgb(5, 7, 10),
                dpInt(context, 12),
                if (active) Color.argb(38, 236, 199, 130) else Color.argb(18, 255, 255, 255),
                dpInt(context, 1)
            ),
            verticalGradientDrawable(
                if (active) Color.argb(18, 236, 199, 130) else Color.argb(12, 214, 220, 232),
                Color.argb(0, 255, 255, 255),
                dpInt(context, 12)
            )
        )).apply {
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 13))
        }

fun mainActivityGenreChipBackground(context: Context, active: Boolean): Drawable =
        LayerDrawable(arrayOf(
            verticalGradientDrawable(
                if (active) Color.rgb(26, 28, 34) else Color.rgb(10, 12, 17),
                if (active) Color.rgb(10, 12, 16) else Color.rgb(6, 8, 12),
                dpInt(context, 17),
                if (active) Color.argb(42, 236, 199, 130) else Color.argb(17, 255, 255, 255),
                dpInt(context, 1)
            ),
            verticalGradientDrawable(
                if (active) Color.argb(22, 236, 199, 130) else Color.argb(10, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
                dpInt(context, 17)
            )
        )).apply {
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 14))
        }

fun mainActivityAccountAvatarFallbackBackground(context: Context): Drawable =
        roundedDrawable(
            Color.argb(42, 224, 103, 36),
            dpInt(context, 15),
            Color.argb(70, 224, 103, 36),
            Color.TRANSPARENT,
            dpInt(context, 1)
        )

fun mainActivityAccountSheetBackground(context: Context): Drawable =
        verticalGradientDrawable(
            Color.rgb(18, 21, 27),
            Color.rgb(8, 10, 14),
            dpInt(context, 24),
            Color.argb(36, 255, 255, 255),
            dpInt(context, 1)
        )

fun mainActivitySheetHandleBackground(context: Context): Drawable =
        roundedDrawable(
            Color.argb(80, 255, 255, 255),
            dpInt(context, 2)
        )

fun mainActivityLoginSheetBackground(context: Context): Drawable =
        verticalGradientDrawable(
            Color.rgb(18, 21, 27),
            Color.rgb(8, 10, 14),
            dpInt(context, 24),
            Color.argb(42, 255, 255, 255),
            dpInt(context, 1)
        )

fun mainActivityLoginActionBackground(context: Context): Drawable =
        verticalGradientDrawable(
            Color.rgb(235, 111, 38),
            Color.rgb(190, 72, 22),
            dpInt(context, 16),
            Color.argb(120, 255, 164, 92),
            dpInt(context, 1)
        )

fun mainActivityFullPlayerDownButtonBackground(context: Context): Drawable =
        roundedDrawable(Color.TRANSPARENT, dpInt(context, 18))

fun mainActivityFullCoverFrameBackground(context: Context): Drawable =
        LayerDrawable(arrayOf(
            FullCoverAtmosphericFrameDrawable(
                dpInt(context, 22).toFloat(),
                Color.argb(16, 214, 222, 238),
                Color.argb(22, 0, 0, 0),
                Color.argb(18, 0, 0, 0)
            ),
            verticalGradientDrawable(
                Color.argb(56, 24, 28, 36),
                Color.argb(18, 0, 0, 0),
                dpInt(context, 24)
            ),
            roundedDrawable(
                Color.argb(32, 0, 0, 0),
                dpInt(context, 16)
            ),
            roundedDrawable(
                Color.argb(9, 255, 255, 255),
                dpInt(context, 18)
            ),
            roundedDrawable(
                Color.TRANSPARENT,
                0
            )
        )).apply {
            // The atmospheric frame fills everything but the bottom 3 units. The dark gradient
            // starts 14 units down and 10 units in from each side, with a darker rounded block
            // inside it. A faint white layer covers the top and stops 11 units above the bottom.
            setLayerInset(0, 0, 0, 0, dpInt(context, 3))
            setLayerInset(1, dpInt(context, 10), dpInt(context, 14), dpInt(context, 10), 0)
            setLayerInset(2, dpInt(context, 5), dpInt(context, 10), dpInt(context, 5), dpInt(context, 4))
            setLayerInset(3, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 11))
            setLayerInset(4, 0, 0, 0, dpInt(context, 10))
        }

fun mainActivityFullCoverFrameOverlayBackground(context: Context): Drawable =
        FullCoverLayeredFrameOverlayDrawable(
            dpInt(context, 2).toFloat(),
            dpInt(context, 10).toFloat(),
            0,
            Color.argb(18, 255, 255, 255),
            Color.argb(30, 0, 0, 0),
            Color.argb(18, 0, 0, 0),
            Color.argb(15, 255, 255, 255),
            dpInt(context, 1).toFloat(),
            dpInt(context, 1).toFloat(),
            dpInt(context, 3).toFloat(),
            dpInt(context, 2).toFloat()
        )

fun mainActivityFullAuthorAvatarFrameBackground(context: Context): Drawable =
        LayerDrawable(arrayOf(
            roundedDrawable(
                Color.argb(84, 255, 255, 255),
                dpInt(context, 31)
            ),
            roundedDrawable(
                Color.rgb(17, 20, 27),
                dpInt(context, 29),
                Color.argb(48, 255, 255, 255),
                Color.TRANSPARENT,
                dpInt(context, 1)
            )
        )).apply {
            // The inner disc is inset 2 units on every side and its radius is 29, which is 31 − 2.
            // The inner and outer corner curves therefore share centres, and the visible white
            // ring stays a uniform 2 units wide.
            setLayerInset(1, dpInt(context, 2), dpInt(context, 2), dpInt(context, 2), dpInt(context, 2))
        }

fun mainActivityMiniCoverPlaceholderBackground(context: Context): Drawable =
        roundedDrawable(
            Color.rgb(26, 29, 35),
            dpInt(context, 10),
            Color.rgb(43, 47, 56),
            Color.TRANSPARENT,
            dpInt(context, 1)
        )

/**
 * A radius of 0 gives square corners, unlike the mini placeholder's radius of 10.
 */
fun mainActivityFullCoverPlaceholderBackground(context: Context): Drawable =
        roundedDrawable(
            Color.rgb(24, 27, 33),
            0,
            Color.rgb(39, 43, 52),
            Color.TRANSPARENT,
            dpInt(context, 1)
        )

/**
 * Fades from white at alpha 34 at the top to fully transparent at the bottom, with square corners.
 */
fun mainActivityGenreActionsDividerBackground(context: Context): Drawable =
        verticalGradientDrawable(
            Color.argb(34, 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            0
        )

fun mainActivityBottomDockBackground(context: Context): Drawable {
        val radius = dpInt(context, 12)
        val softShadow = roundedDrawable(Color.argb(72, 0, 0, 0), radius)
        val base = verticalGradientDrawable(
            Color.argb(238, 9, 12, 17),
            Color.argb(246, 3, 5, 8),
            radius,
            Color.argb(26, 255, 255, 255),
            dpInt(context, 1)
        )
        val upperGlass = verticalGradientDrawable(
            Color.argb(12, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val lowerShade = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(38, 0, 0, 0),
            radius
        )
        val innerHairline = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            Color.argb(10, 230, 236, 246),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(
            softShadow,
            base,
            upperGlass,
            lowerShade,
            innerHairline
        )).apply {
            // The shadow sits 4 units down and the base ends 3 units up. upperGlass covers 1 to H
            // − 18 and lowerShade covers 16 to H − 3, so in a 64-unit dock they overlap from 16 to
            // 46. innerHairline, drawn last, uses the base's bottom inset of 3 and sits 1 unit
            // inside it.
            setLayerInset(0, 0, dpInt(context, 4), 0, 0)
            setLayerInset(1, 0, 0, 0, dpInt(context, 3))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 18))
            setLayerInset(3, dpInt(context, 1), dpInt(context, 16), dpInt(context, 1), dpInt(context, 3))
            setLayerInset(4, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 3))
        }
    }

fun mainActivityPremiumMenuBarBackground(context: Context): Drawable {
        val radius = dpInt(context, 14)
        val base = verticalGradientDrawable(
            Color.argb(24, 14, 16, 21),
            Color.argb(18, 5, 7, 10),
            radius,
            Color.argb(4, 255, 255, 255),
            dpInt(context, 1)
        )
        val glass = verticalGradientDrawable(
            Color.argb(4, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val bottomShade = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(8, 0, 0, 0),
            radius
        )
        val innerFade = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            Color.argb(3, 236, 199, 130),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(base, glass, bottomShade, innerFade)).apply {
            // Every alpha here is between 3 and 24. The glass covers 1 to H − 14 and bottomShade
            // covers 13 to H − 1. innerFade, with full bounds and drawn last, lies over both.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 14))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 13), dpInt(context, 1), dpInt(context, 1))
        }
    }

fun mainActivityTopSearchOverlayBackground(context: Context): Drawable {
        val radius = dpInt(context, 18)
        val shadow = roundedDrawable(Color.argb(58, 0, 0, 0), radius)
        val base = verticalGradientDrawable(
            Color.argb(238, 12, 15, 20),
            Color.argb(234, 7, 10, 14),
            radius,
            Color.argb(28, 210, 218, 232),
            dpInt(context, 1)
        )
        val upperAir = verticalGradientDrawable(
            Color.argb(12, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val lowerDepth = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(24, 0, 0, 0),
            radius
        )
        val innerStroke = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            Color.argb(16, 236, 242, 255),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(shadow, base, upperAir, lowerDepth, innerStroke)).apply {
            // Uses the dock's structure: the shadow is offset 3 units down and the base ends 3
            // units up. upperAir stops 36 units above the bottom, lowerDepth starts 30 units down,
            // and innerStroke sits 1 unit inside the base.
            setLayerInset(0, 0, dpInt(context, 3), 0, 0)
            setLayerInset(1, 0, 0, 0, dpInt(context, 3))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 36))
            setLayerInset(3, dpInt(context, 1), dpInt(context, 30), dpInt(context, 1), dpInt(context, 3))
            setLayerInset(4, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 3))
        }
    }

fun mainActivityTopSearchInputBackground(context: Context): Drawable {
        val radius = dpInt(context, 13)
        val base = verticalGradientDrawable(
            Color.argb(248, 35, 38, 45),
            Color.argb(246, 27, 30, 37),
            radius,
            Color.argb(34, 220, 226, 238),
            dpInt(context, 1)
        )
        val edgeLight = verticalGradientDrawable(
            Color.argb(14, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val lowerDissolve = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(16, 0, 0, 0),
            radius
        )
        return LayerDrawable(arrayOf(base, edgeLight, lowerDissolve)).apply {
            // edgeLight covers 1 to H − 24 and lowerDissolve covers 17 to H − 1. In a 44-unit
            // field these are 1 to 20 and 17 to 43, overlapping from 17 to 20.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 24))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 17), dpInt(context, 1), dpInt(context, 1))
        }
    }

fun mainActivityTopSearchActionBackground(context: Context): Drawable {
        val radius = dpInt(context, 13)
        val base = verticalGradientDrawable(
            Color.argb(12, 236, 242, 255),
            Color.argb(5, 236, 242, 255),
            radius,
            Color.argb(7, 236, 242, 255),
            dpInt(context, 1)
        )
        val upperAir = verticalGradientDrawable(
            Color.argb(5, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        return LayerDrawable(arrayOf(base, upperAir)).apply {
            // A single highlight layer stops 24 units above the bottom over the faint base.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 24))
        }
    }

fun mainActivityPremiumMenuToggleBackground(context: Context): Drawable =
        roundedDrawable(
            Color.TRANSPARENT,
            dpInt(context, 23)
        )

fun mainActivityPremiumMenuPanelBackground(context: Context): Drawable {
        val radius = dpInt(context, 20)
        val shadow = roundedDrawable(Color.argb(72, 0, 0, 0), radius)
        val base = verticalGradientDrawable(
            Color.argb(176, 15, 19, 27),
            Color.argb(168, 2, 4, 8),
            radius,
            Color.argb(6, 255, 255, 255),
            dpInt(context, 1)
        )
        val upperAir = verticalGradientDrawable(
            Color.argb(10, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val midBreath = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(5, 255, 255, 255),
            radius
        )
        val lowerFade = verticalGradientDrawable(
            Color.TRANSPARENT,
            Color.argb(16, 0, 0, 0),
            radius
        )
        val innerStroke = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            Color.argb(4, 236, 242, 255),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(shadow, base, upperAir, midBreath, lowerFade, innerStroke)).apply {
            setLayerInset(0, 0, dpInt(context, 5), 0, 0)
            setLayerInset(1, 0, 0, 0, dpInt(context, 5))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 30))
            // midBreath is a band inset 92 units from the top and 76 from the bottom. On a
            // 300-unit panel it covers 92 to 224, and it has no height when the panel is 168 units
            // or shorter.
            setLayerInset(3, dpInt(context, 1), dpInt(context, 92), dpInt(context, 1), dpInt(context, 76))
            setLayerInset(4, dpInt(context, 1), dpInt(context, 30), dpInt(context, 1), dpInt(context, 5))
            setLayerInset(5, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 5))
        }
    }

fun mainActivityPremiumMenuActiveRowBackground(context: Context): Drawable {
        val radius = dpInt(context, 8)
        val base = verticalGradientDrawable(
            Color.argb(5, 255, 255, 255),
            Color.argb(1, 255, 255, 255),
            radius
        )
        val edgeLight = verticalGradientDrawable(
            Color.argb(7, 255, 255, 255),
            Color.TRANSPARENT,
            radius
        )
        val innerEdge = roundedDrawable(
            Color.TRANSPARENT,
            radius,
            Color.argb(2, 255, 255, 255),
            dpInt(context, 1)
        )
        return LayerDrawable(arrayOf(base, edgeLight, innerEdge)).apply {
            // Alphas run only from 1 to 7. edgeLight ends 20 units above the bottom, and innerEdge
            // is inset 1 unit on every side.
            setLayerInset(1, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 20))
            setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 1))
        }
    }
