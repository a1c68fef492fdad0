/*
 * Listens to a scroll-to-bottom animation and, when it ends normally, snaps the view to the exact
 * bottom and tells the activity it has finished. A shared BooleanRef records cancellation. The
 * generation captured at creation is compared with the activity's current generation, so a
 * superseded animation does nothing.
 */
package ru.ralmeno.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

internal class ScrollEndAnimatorListener(
    private val activity: GrindChatShellActivity,
    private val target: ChatTarget,
    private val scroll: ScrollView,
    private val generation: Long,
    private val cancelled: Ref.BooleanRef
) : AnimatorListenerAdapter() {
    /**
     * Android also calls onAnimationEnd after a cancel, so this flag lets that later call return
     * early.
     */
    override fun onAnimationCancel(animation: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (cancelled.element || generation != activity.scrollToBottomAnimationGeneration) return
        // Snap to the exact bottom only if no newer scroll, view or chat has replaced this one.
        scroll.postOnAnimation({
            if (generation != activity.scrollToBottomAnimationGeneration) return@postOnAnimation
            if (activity.messagesScrollView !== scroll) return@postOnAnimation
            if (activity.currentChatTarget != target) return@postOnAnimation
            // If the scroll view has no child, the position falls back to 0.
            scroll.scrollTo(0, scroll.getChildAt(0)?.bottom ?: 0)
            activity.finishSmoothScrollToBottom(scroll, target)
        })
    }
}
