/*
 * Runs an endless scale pulse on a favourite button, plus a one-shot bounce on click. start
 * creates a single repeating animator and keeps it in the animator field. Each frame calls
 * currentButton again and scales the result only if it is the same View instance passed to start
 * and is enabled. stop cancels and drops the animator, and clickPulse calls stop first so the
 * pulse and the bounce never drive the scale together.
 */
package ru.ralmeno.app

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

/**
 * Пульсация кнопки избранного: бесконечная анимация масштаба,
 * применяемая только пока текущая кнопка совпадает с исходной.
 */
class FullPlayerFavoritePulseController(
    private val currentButton: () -> View?
) {
    private var animator: ValueAnimator? = null

    fun start(btn: View) {
        val running = animator
        // Calling start again while the pulse is running does nothing, so there is never more than
        // one pulse animator.
        if (running != null && running.isRunning) return
        // The scale swings between 0.965 and 1.075 over 980 ms, and REVERSE makes one full
        // out-and-back cycle take 1960 ms.
        val a = ValueAnimator.ofFloat(0.965f, 1.075f).apply {
            duration = 980L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val v = anim.animatedValue as Float
                currentButton()?.takeIf { it === btn && it.isEnabled }?.let {
                    it.scaleX = v
                    it.scaleY = v
                }
            }
        }
        a.start()
        animator = a
    }

    fun stop(resetScale: Boolean = true) {
        animator?.cancel()
        animator = null
        if (resetScale) {
            // Scale is reset on whatever button currentButton returns now, which may not be the
            // view the pulse was started with.
            currentButton()?.scaleX = 1f
            currentButton()?.scaleY = 1f
        }
    }

    fun clickPulse() {
        stop(resetScale = false)
        val btn = currentButton() ?: return
        // Any running property animation is cancelled so the bounce always starts from 0.90. It
        // grows to 1.16 in 105 ms and settles back to 1 in 115 ms, 220 ms in all, and the pulse
        // does not restart afterwards.
        btn.animate().cancel()
        btn.scaleX = 0.90f
        btn.scaleY = 0.90f
        btn.animate()
            .scaleX(1.16f)
            .scaleY(1.16f)
            .setDuration(105L)
            .withEndAction {
                btn.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(115L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}
