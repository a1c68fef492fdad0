/*
 * Draws a rounded upload bar: a translucent background pill and a gradient fill. The fill either
 * grows to the animated progressRatio or, in indeterminate mode, slides a streak across. Both
 * animators only write state and call invalidate, and onDraw reads that state. setProgress
 * animates toward each new value, and reaching 100 percent switches to the streak. Gradient colors
 * are chosen from the site mode only when the size changes.
 */
package ru.ralmeno.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

/**
 * Лёгкий нативный progress bar (0..100) с анимацией.
 * [ValueAnimator] плавно доводит видимую ширину до [setProgress].
 * При 100% переходит в indeterminate-стрик.
 */
class TrackUploadProgressBarView(context: Context) : View(context) {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(32, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val bgRect = RectF()
    private val fillRect = RectF()

    /** Текущий видимый прогресс 0f..1f */
    private var progressRatio = 0f
    private var progressAnimator: ValueAnimator? = null

    /** indeterminate mode */
    private var isIndeterminate = false
    private var indeterminatePhase = 0f
    private var indeterminateAnimator: ValueAnimator? = null

    fun setProgress(percent: Int) {
        // For example, 57 becomes 0.57, 150 is clamped to 1f, and -3 to 0f.
        val target = percent.coerceIn(0, 100) / 100f
        // Any value below 100 leaves indeterminate mode. While the streak shows, progressRatio
        // still animates, but onDraw ignores it.
        setIndeterminateMode(target >= 1f)
        progressAnimator?.cancel()
        // The animation starts from the currently visible ratio, even mid-animation, so a new
        // target continues smoothly instead of jumping.
        progressAnimator = ValueAnimator.ofFloat(progressRatio, target).apply {
            duration = 180L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progressRatio = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun setIndeterminateMode(indeterminate: Boolean) {
        // Returns early when the mode is unchanged, except when indeterminate is set but its
        // animator is null, for example after stopAnimations. In that case the streak restarts.
        if (isIndeterminate == indeterminate && (!indeterminate || indeterminateAnimator != null)) return
        isIndeterminate = indeterminate
        indeterminateAnimator?.cancel()
        if (indeterminate) {
            indeterminateAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1200L
                // The phase loops from 0 to 1 every 1200 ms until it is cancelled.
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    indeterminatePhase = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            indeterminateAnimator = null
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // bgRect and the gradient are set only here, so onDraw relies on a size change having
        // happened first.
        bgRect.set(0f, 0f, w.toFloat(), h.toFloat())
        val isDream = SiteModeManager.currentMode == SiteMode.DREAM
        val c1 = if (isDream) Color.rgb(180, 100, 255) else Color.rgb(0, 229, 255)
        val c2 = if (isDream) Color.rgb(255, 110, 180) else Color.rgb(0, 160, 255)
        fillPaint.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f, c1, c2, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A radius of half the height gives fully rounded pill ends.
        val r = height / 2f
        // фон трека
        canvas.drawRoundRect(bgRect, r, r, bgPaint)
        if (isIndeterminate) {
            // бегущий стрик
            val strikeW = width * 0.38f
            // With width 100 the streak is 38 wide. Phase 0 gives -38..0, which draws nothing.
            // Phase 0.5 gives 31..69. Phase 1 gives 100..138, which is clipped to zero width. So
            // the streak enters and leaves fully off-screen.
            val left = (width + strikeW) * indeterminatePhase - strikeW
            val right = left + strikeW
            // Clamping to the view bounds narrows the streak at both edges instead of drawing
            // outside them.
            fillRect.set(left.coerceAtLeast(0f), 0f, right.coerceAtMost(width.toFloat()), height.toFloat())
            if (fillRect.width() > 0f) {
                canvas.drawRoundRect(fillRect, r, r, fillPaint)
            }
        } else {
            val fillW = (width * progressRatio).coerceAtLeast(0f)
            if (fillW > 0f) {
                fillRect.set(0f, 0f, fillW, height.toFloat())
                canvas.drawRoundRect(fillRect, r, r, fillPaint)
            }
        }
    }

    /**
     * Clears both animators. A later setIndeterminateMode(true) restarts the streak even if the
     * flag is already true.
     */
    fun stopAnimations() {
        progressAnimator?.cancel()
        progressAnimator = null
        indeterminateAnimator?.cancel()
        indeterminateAnimator = null
    }

    override fun onDetachedFromWindow() {
        // Cancels the animators before detaching, so they stop calling invalidate on a view that
        // is no longer in a window.
        stopAnimations()
        super.onDetachedFromWindow()
    }
}
