/*
 * Sends each animation frame to onScrollAnimationUpdate with the captured start time, scroll view,
 * target and animator, and also passes the animator that reported the update.
 */
package ru.ralmeno.app

import android.animation.ValueAnimator
import android.widget.ScrollView

internal class ScrollToBottomAnimatorUpdateListener(
    private val startedAt: Long,
    private val activity: GrindChatShellActivity,
    private val scrollView: ScrollView,
    private val target: ChatTarget,
    private val animator: ValueAnimator
) : ValueAnimator.AnimatorUpdateListener {
    public override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        GrindChatShellActivity.onScrollAnimationUpdate(
            startedAt, activity, scrollView, target,
            animator, valueAnimator
        )
    }
}
