/*
 * Each request installs a pre-draw listener that scrolls to content.bottom and repeats the commit
 * on the next animation frame, or posts the commit if the observer is dead. With a
 * ChatAsyncMediaViewportStabilityController, the scroll goes through its deferred-correction
 * token. If the controller does not apply it, the scroll is queued as an idle correction, and the
 * controller is remembered so a later request or cancel can withdraw it.
 */
package ru.ralmeno.app

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

/**
 * Scrolls the chat to its latest message before the next draw. Each request bumps a generation
 * counter, so a newer request or [cancel] makes pending older commits do nothing.
 */
internal class ChatImeLatestMessageCommitCoordinator {
    private var generation = 0L
    /**
     * Controller holding this coordinator's queued idle correction; cleared when that correction
     * runs, is superseded by a direct apply, or is cancelled.
     */
    private var deferredViewportController: ChatAsyncMediaViewportStabilityController? = null

    fun cancel() {
        generation += 1L
        deferredViewportController?.cancelIdleCorrection(this)
        deferredViewportController = null
    }

    fun commitBeforeNextDraw(
        scroll: ScrollView,
        content: View,
        viewportController: ChatAsyncMediaViewportStabilityController? = null,
    ) {
        // A new request first withdraws any idle correction left from an older one.
        deferredViewportController?.cancelIdleCorrection(this)
        deferredViewportController = null
        val requestGeneration = ++generation
        // The pre-draw commit uses this request-time token; the posted and animation-frame commits
        // capture a fresh one when they run.
        val initialToken = viewportController?.captureDeferredCorrectionToken(scroll)
        val observer = scroll.viewTreeObserver
        if (!observer.isAlive) {
            scroll.post {
                commit(
                    requestGeneration = requestGeneration,
                    scroll = scroll,
                    content = content,
                    viewportController = viewportController,
                    correctionToken = viewportController?.captureDeferredCorrectionToken(scroll),
                )
            }
            return
        }
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing a listener from a dead observer throws, so removal is guarded.
                if (scroll.viewTreeObserver.isAlive) {
                    scroll.viewTreeObserver.removeOnPreDrawListener(this)
                }
                commit(requestGeneration, scroll, content, viewportController, initialToken)
                // A second commit on the next frame catches layout changes after this draw; the
                // generation check drops it if a newer request came in.
                scroll.postOnAnimation {
                    commit(
                        requestGeneration = requestGeneration,
                        scroll = scroll,
                        content = content,
                        viewportController = viewportController,
                        correctionToken = viewportController?.captureDeferredCorrectionToken(scroll),
                    )
                }
                return true
            }
        })
    }

    private fun commit(
        requestGeneration: Long,
        scroll: ScrollView,
        content: View,
        viewportController: ChatAsyncMediaViewportStabilityController?,
        correctionToken: ChatAsyncMediaViewportStabilityController.DeferredCorrectionToken?,
    ): Boolean {
        if (requestGeneration != generation) return false
        // A detached scroll or a swapped first child means content.bottom no longer matches what
        // the scroll shows.
        if (!scroll.isAttachedToWindow || scroll.getChildAt(0) !== content) return false
        val action = {
            scroll.scrollTo(0, content.bottom.coerceAtLeast(0))
        }
        if (viewportController == null) {
            action()
            return true
        }
        // Once the controller applies the scroll for this token, any idle correction still queued
        // for this coordinator is dropped.
        if (viewportController.applyDeferredCorrection(correctionToken, action)) {
            viewportController.cancelIdleCorrection(this)
            if (deferredViewportController === viewportController) deferredViewportController = null
            return true
        }
        // The queued scroll rechecks generation and attachment because either may change before it
        // runs.
        val scheduled = viewportController.requestIdleCorrection(this, scroll) {
            if (
                requestGeneration == generation &&
                scroll.isAttachedToWindow &&
                scroll.getChildAt(0) === content
            ) {
                scroll.scrollTo(0, content.bottom.coerceAtLeast(0))
            }
            if (deferredViewportController === viewportController) deferredViewportController = null
        }
        if (scheduled) deferredViewportController = viewportController
        return scheduled
    }
}
