/*
 * Plays a decoded Movie (animated image) on a loop as an Android Drawable. decode builds an
 * instance from bytes and returns null for empty input, decode failures or non-positive
 * dimensions. start records a start time and queues a runnable about every 16 ms that invalidates
 * the drawable. draw turns the elapsed time, modulo the duration, into a movie frame and stretches
 * it into the bounds. After stop the runnable is cancelled and draw shows time 0.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

internal class ChatMovieDrawable private constructor(
    private val movie: Movie,
    private val sourceWidth: Int,
    private val sourceHeight: Int
) : Drawable(), Animatable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * A movie that reports zero duration falls back to 1000 ms, so the modulo in draw never
     * divides by zero.
     */
    private val durationMs = movie.duration().takeIf { it > 0 } ?: DEFAULT_DURATION_MS
    private var running = false
    private var startedAtMs = 0L
    /**
     * Each tick invalidates and reschedules itself; the running check ends a tick that was already
     * posted before stop.
     */
    private val frameRunnable = Runnable {
        if (!running) return@Runnable
        invalidateSelf()
        scheduleNextFrame()
    }

    override fun draw(canvas: Canvas) {
        // Example: 2500 ms after start, a 1000 ms movie shows frame time 500.
        val frameTimeMs = if (running) {
            ((SystemClock.uptimeMillis() - startedAtMs) % durationMs).toInt()
        } else {
            0
        }
        movie.setTime(frameTimeMs)

        val safeWidth = sourceWidth.coerceAtLeast(1)
        val safeHeight = sourceHeight.coerceAtLeast(1)
        val drawBounds = bounds
        // Example: a 100x50 movie in 200x200 bounds gives scaleX 2 and scaleY 4, so the aspect
        // ratio is not kept; coerceAtLeast(1) keeps empty bounds from scaling to zero.
        val scaleX = drawBounds.width().coerceAtLeast(1).toFloat() / safeWidth.toFloat()
        val scaleY = drawBounds.height().coerceAtLeast(1).toFloat() / safeHeight.toFloat()
        // Save and restore keep the translate and scale from leaking into the caller's canvas.
        val saveCount = canvas.save()
        canvas.translate(drawBounds.left.toFloat(), drawBounds.top.toFloat())
        canvas.scale(scaleX, scaleY)
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(saveCount)
    }

    override fun start() {
        if (running) return
        running = true
        // Playback after a stop restarts from frame 0.
        startedAtMs = SystemClock.uptimeMillis()
        invalidateSelf()
        scheduleNextFrame()
    }

    override fun stop() {
        if (!running) return
        running = false
        unscheduleSelf(frameRunnable)
        invalidateSelf()
    }

    override fun isRunning(): Boolean = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = sourceWidth

    override fun getIntrinsicHeight(): Int = sourceHeight

    private fun scheduleNextFrame() {
        if (!running) return
        // Removing any pending tick first keeps at most one runnable queued.
        unscheduleSelf(frameRunnable)
        scheduleSelf(frameRunnable, SystemClock.uptimeMillis() + FRAME_DELAY_MS)
    }

    companion object {
        private const val FRAME_DELAY_MS = 16L
        private const val DEFAULT_DURATION_MS = 1_000

        fun decode(bytes: ByteArray): ChatMovieDrawable? {
            if (bytes.isEmpty()) return null
            // Decode exceptions become null rather than propagating.
            val movie = runCatching { Movie.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() ?: return null
            val width = movie.width()
            val height = movie.height()
            if (width <= 0 || height <= 0) return null
            return ChatMovieDrawable(movie, width, height)
        }
    }
}
