package ru.ralmeno.app

import android.view.View

/**
 * Coalesces high-frequency scroll callbacks to the next display
 * frame without allocating a Runnable for every callback.
 */
internal class ChatLegacyViewportFrameScheduler(
    private val host: View,
    private val onFrame: (scrollY: Int, oldScrollY: Int) -> Unit
) {
    private var pending = false
    private var scheduled = false
    private var latestScrollY = 0
    private var firstOldScrollY = 0

    private val frameRunnable = Runnable {
        scheduled = false
        drainPending()
    }

    fun schedule(scrollY: Int, oldScrollY: Int) {
        // Keeps the oldScrollY of the first callback in a burst, so callbacks (10,0) then (30,10)
        // deliver one onFrame(30,0).
        if (!pending) firstOldScrollY = oldScrollY
        latestScrollY = scrollY
        pending = true
        // Posts at most once per frame; later callbacks only update latestScrollY.
        if (scheduled) return
        scheduled = true
        host.postOnAnimation(frameRunnable)
    }

    /**
     * Delivers any pending scroll update immediately instead of waiting for
     * the next frame.
     */
    fun flushNow() {
        if (!pending) return
        if (scheduled) {
            host.removeCallbacks(frameRunnable)
            scheduled = false
        }
        drainPending()
    }

    fun cancel() {
        if (scheduled) host.removeCallbacks(frameRunnable)
        scheduled = false
        pending = false
    }

    private fun drainPending() {
        if (!pending) return
        val y = latestScrollY
        val oldY = firstOldScrollY
        // Cleared before onFrame, so a schedule() made inside the callback starts a new burst.
        pending = false
        onFrame(y, oldY)
    }
}
