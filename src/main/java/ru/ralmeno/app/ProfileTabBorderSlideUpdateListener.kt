/*
 * Animator update listener that passes the border, start and end X positions and widths, the frame
 * and the animator to MainActivity.onProfileTabBorderSlideUpdate on every animation frame.
 */
package ru.ralmeno.app

import android.animation.ValueAnimator
import android.widget.FrameLayout
import android.widget.LinearLayout

class ProfileTabBorderSlideUpdateListener(
    val border: LinearLayout,
    val fromX: Float,
    val toX: Float,
    val fromWidth: Float,
    val frame: FrameLayout,
    val toWidth: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        MainActivity.onProfileTabBorderSlideUpdate(
            border, fromX, toX, fromWidth, frame, toWidth, valueAnimator,
        )
    }
}
