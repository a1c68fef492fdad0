package ru.ralmeno.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/**
 * Four bouncing bars on the row that is playing. Stopped, the view is GONE so the row's text gets
 * the room back; a non-immediate stop fades out first.
 */
class NewTracksEqualizerBarsView(context: Context) : View(context), EqualizerRunningView {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(235, 238, 246) }
    private val barRect = RectF()
    private var running = false
    private var startedAt = 0L

    override fun setRunning(running: Boolean, immediate: Boolean) {
        if (running == this.running) {
            // A stop that is still fading out can be cut short by an immediate one.
            if (!running && immediate) hideNow()
            return
        }
        this.running = running
        animate().cancel()
        when {
            running -> {
                startedAt = SystemClock.uptimeMillis()
                visibility = VISIBLE
                alpha = if (immediate) 1f else 0f
                if (!immediate) animate().alpha(1f).setDuration(FADE_MS).start()
                postInvalidateOnAnimation()
            }
            immediate -> hideNow()
            else -> animate().alpha(0f).setDuration(FADE_MS).withEndAction { if (!this.running) hideNow() }.start()
        }
    }

    private fun hideNow() {
        animate().cancel()
        alpha = 1f
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        val gap = w / (BARS * 3f + 1f)
        val barWidth = gap * 2f
        val elapsed = (SystemClock.uptimeMillis() - startedAt) / 1000.0
        for (i in 0 until BARS) {
            // Each bar has its own speed and phase, so the four never move in step.
            val level = if (running) {
                0.5 + 0.5 * sin(elapsed * 2 * PI * SPEEDS[i] + i * 1.7)
            } else {
                0.25
            }
            val barHeight = (h * (0.22 + 0.78 * level)).toFloat()
            val left = paddingLeft + gap + i * (barWidth + gap)
            val bottom = (paddingTop + h).toFloat()
            barRect.set(left, bottom - barHeight, left + barWidth, bottom)
            canvas.drawRoundRect(barRect, barWidth / 2f, barWidth / 2f, barPaint)
        }
        if (running && isAttachedToWindow) postInvalidateOnAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) postInvalidateOnAnimation()
    }

    private companion object {
        const val BARS = 4
        const val FADE_MS = 160L
        val SPEEDS = doubleArrayOf(1.9, 2.6, 1.4, 2.2)
    }
}
