package ru.ralmeno.app

import android.animation.ValueAnimator
import android.widget.FrameLayout
import android.widget.LinearLayout

class ProfileTabBorderSlideUpdateListener(
    val layout: LinearLayout,
    val firstValue: Float,
    val secondValue: Float,
    val thirdValue: Float,
    val frameLayout: FrameLayout,
    val fourthValue: Float,
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * Runs on every animation frame. The four floats are fixed when the listener is created, so
     * only the animator's current value differs between calls.
     */
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        MainActivity.onProfileTabBorderSlideUpdate(
            layout, firstValue, secondValue, thirdValue, frameLayout, fourthValue, valueAnimator,
        )
    }
}
