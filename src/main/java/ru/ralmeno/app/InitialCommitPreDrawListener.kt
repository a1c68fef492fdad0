/*
 * Runs one pre-draw pass after the initial chat content is laid out, positions the message
 * viewport, and hands later viewport upkeep to one of two paths. A bottom-anchored open starts the
 * ownership controller and then the bottom stability controller. An open with an anchor or unread
 * marker clears ownership and re-notifies media once more on the next animation frame. Every step
 * is guarded by the commit gate's generation claim, so a newer open cancels the work of an older
 * one.
 */
package ru.ralmeno.app

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView

internal class InitialCommitPreDrawListener(
    private val screen: View,
    private val activity: GrindChatShellActivity,
    private val generation: Long,
    private val anchorMessageId: Long,
    private val unreadMessageId: Long,
    private val scroll: ScrollView,
    private val onCommitted: ((ScrollView) -> Unit)?,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (screen.viewTreeObserver.isAlive) {
            // The listener removes itself first so it fires only once, even when it returns early
            // below.
            screen.viewTreeObserver.removeOnPreDrawListener(this)
        }
        if (!screen.isAttachedToWindow || !activity.initialOpenCommitGate.isCurrentClaim(generation)) {
            // Returning true still lets the frame draw; only the positioning work is skipped when
            // the screen is detached or the generation is stale.
            return true
        }
        // Without an anchor or unread marker the viewport sticks to the bottom.
        if (anchorMessageId > 0L || unreadMessageId > 0L) {
            // An explicit anchor or unread target sets the position itself, so any previous
            // ownership is released.
            activity.initialViewportOwnershipController.clear()
        } else {
            activity.initialViewportOwnershipController.begin(
                scroll = scroll,
                generation = generation,
                isGenerationCurrent = activity.initialOpenCommitGate::isCurrentClaim,
                onViewportPositionCommitted = {
                    activity.notifyMediaViewportPositionCommitted(scroll)
                },
            )
        }
        activity.positionInitialMessageViewport(
            scroll = scroll,
            anchorMessageId = anchorMessageId,
            firstNewMessageId = unreadMessageId,
        )
        // Media is notified right after positioning, so visible media sees the committed position
        // in the same frame.
        activity.notifyMediaViewportPositionCommitted(scroll)
        if (anchorMessageId <= 0L && unreadMessageId <= 0L) {
            (scroll.getChildAt(0) as? LinearLayout)?.let { messageStack ->
                activity.initialBottomStabilityController.begin(
                    scroll = scroll,
                    list = messageStack,
                    generation = generation,
                    isGenerationCurrent = activity.initialOpenCommitGate::isCurrentClaim,
                    viewportInMotion = activity.chatAsyncMediaViewportStabilityController::isViewportInMotion,
                    onViewportPositionCommitted = {
                        activity.notifyMediaViewportPositionCommitted(scroll)
                    },
                )
            }
        } else {
            // The scroll view and generation are captured here so the deferred check compares
            // against the values from this commit.
            val committedScroll = scroll
            val capturedGeneration = generation
            scroll.postOnAnimation {
                // The deferred notification fires only if the same scroll view is still active and
                // this generation still holds the gate.
                if (
                    activity.messagesScrollView === committedScroll &&
                    activity.initialOpenCommitGate.isCurrentClaim(capturedGeneration)
                ) {
                    activity.notifyMediaViewportPositionCommitted(committedScroll)
                }
            }
        }
        // The callback runs for both paths, after positioning and controller setup.
        onCommitted?.invoke(scroll)
        return true
    }
}
