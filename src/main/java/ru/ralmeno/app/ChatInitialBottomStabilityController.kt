/*
 * Keeps a ScrollView pinned to the bottom of its LinearLayout after begin(), one animation frame
 * at a time, until the list height and bottom offset stop changing or a frame cap is reached. A
 * single Runnable reposts itself with postOnAnimation and reads the views and callbacks bound by
 * begin(). A stale generation, a detached view, viewport motion or a touch-down ends the run
 * through clear(). clear() removes the pending callback and resets every field, so begin() can
 * safely start a new run.
 */
package ru.ralmeno.app

import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView

class ChatInitialBottomStabilityController {
    companion object {
        const val MAX_FRAMES = 18
        /**
         * Counts consecutive frames with no geometry change; a change resets the count.
         */
        const val REQUIRED_STABLE_FRAMES = 3
    }

    private var active = false
    private var boundScroll: ScrollView? = null
    private var boundList: LinearLayout? = null
    private var generation = 0L
    private var frameCount = 0
    private var stableFrames = 0
    /**
     * The -1 values differ from any real height, so the first frame always counts as a geometry
     * change.
     */
    private var lastListHeight = -1
    private var lastMaxScrollY = -1
    private var isGenerationCurrent: ((Long) -> Boolean)? = null
    private var viewportInMotion: (() -> Boolean)? = null
    private var onViewportPositionCommitted: (() -> Unit)? = null

    // Keeps the list pinned to the bottom each frame until its geometry settles.
    private val frameRunnable = object : Runnable {
        override fun run() {
            val scroll = boundScroll
            val list = boundList
            val currentCheck = isGenerationCurrent
            val motionCheck = viewportInMotion
            if (!active
                || scroll == null
                || list == null
                || currentCheck == null
                || motionCheck == null
                || !scroll.isAttachedToWindow
                || !list.isAttachedToWindow
                || !currentCheck(generation)
                || motionCheck()
            ) {
                clear()
                return
            }
            // Example: a list 1200 tall in an 800-tall scroll gives 400; a list shorter than the
            // viewport gives 0.
            val actualMaxScrollY = (list.height - scroll.height).coerceAtLeast(0)
            val positionChanged = scroll.scrollY != actualMaxScrollY
            val geometryChanged = lastListHeight != list.height
                || lastMaxScrollY != actualMaxScrollY
            if (positionChanged) {
                scroll.scrollTo(0, actualMaxScrollY)
            }
            if (positionChanged || geometryChanged || frameCount == 0) {
                onViewportPositionCommitted?.invoke()
            }
            if (geometryChanged) {
                stableFrames = 0
                lastListHeight = list.height
                lastMaxScrollY = actualMaxScrollY
            } else {
                stableFrames += 1
            }
            frameCount += 1
            // Example: geometry changes on frame 0, then holds still; frames 1, 2 and 3 bring
            // stableFrames to 3 and the run stops after four frames.
            if (stableFrames >= REQUIRED_STABLE_FRAMES || frameCount >= MAX_FRAMES) {
                clear()
                return
            }
            scroll.postOnAnimation(this)
        }
    }

    fun begin(
        scroll: ScrollView,
        list: LinearLayout,
        generation: Long,
        isGenerationCurrent: (Long) -> Boolean,
        viewportInMotion: () -> Boolean,
        onViewportPositionCommitted: () -> Unit = {}
    ) {
        // Clearing first drops any run still posted from an earlier begin() before the new views
        // are bound.
        clear()
        // A non-positive generation leaves the controller inactive with nothing posted.
        if (generation <= 0L) return
        boundScroll = scroll
        boundList = list
        this.generation = generation
        this.isGenerationCurrent = isGenerationCurrent
        this.viewportInMotion = viewportInMotion
        this.onViewportPositionCommitted = onViewportPositionCommitted
        active = true
        scroll.postOnAnimation(frameRunnable)
    }

    fun onTouchEvent(event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A touch-down hands scrolling to the user, so pinning stops at once.
            clear()
        }
    }

    fun clear() {
        // The callback is removed before the view reference is dropped, because the view is the
        // only handle to the posted frame.
        boundScroll?.removeCallbacks(frameRunnable)
        boundScroll = null
        boundList = null
        generation = 0L
        frameCount = 0
        stableFrames = 0
        lastListHeight = -1
        lastMaxScrollY = -1
        active = false
        isGenerationCurrent = null
        viewportInMotion = null
        onViewportPositionCommitted = null
    }

    internal fun isActiveForTest(): Boolean = active
}
