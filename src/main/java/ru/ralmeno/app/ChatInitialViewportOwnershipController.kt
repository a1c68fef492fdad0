/*
 * Holds a chat ScrollView at its bottom for a short window after an opening snapshot is committed.
 * begin binds the view and a generation check, then posts a release after OWNERSHIP_WINDOW_MS.
 * While ownership holds, onScrollChanged snaps any scroll back to the bottom. isOwnershipCurrent
 * rechecks on every query and calls clear once the view detaches, the generation goes stale or the
 * deadline passes. A touch-down or the posted release also calls clear.
 */
package ru.ralmeno.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ScrollView

/**
 * Owns the bounded interval between the committed opening snapshot and the first user touch.
 *
 * The controller restores the physical bottom only while its explicit generation remains
 * current, the ownership window has not elapsed and the first touch-down has not been delivered.
 */
internal class ChatInitialViewportOwnershipController(
    private val nowUptimeMs: () -> Long = SystemClock::uptimeMillis,
) {
    private var boundScroll: ScrollView? = null
    private var generation: Long = 0L
    /**
     * Expiry is checked on each query, so ownership lapses on time even if the posted release has
     * not run yet.
     */
    private var deadlineUptimeMs: Long = 0L
    private var active: Boolean = false
    /**
     * True only during the scrollTo below, so the scroll callback that move triggers is not
     * corrected again.
     */
    private var applyingCorrection: Boolean = false
    private var isGenerationCurrent: ((Long) -> Boolean)? = null
    private var onViewportPositionCommitted: (() -> Unit)? = null
    private var descendantFocusabilityToRestore: Int? = null

    val isApplyingCorrection: Boolean
        get() = applyingCorrection

    val isActive: Boolean
        get() = isOwnershipCurrent()

    fun begin(
        scroll: ScrollView,
        generation: Long,
        isGenerationCurrent: (Long) -> Boolean,
        onViewportPositionCommitted: () -> Unit = {},
    ) {
        // Earlier ownership is dropped first, so a rejected begin (non-positive generation or
        // detached view) leaves the controller inactive.
        clear()
        if (generation <= 0L || !scroll.isAttachedToWindow) return
        boundScroll = scroll
        this.generation = generation
        this.isGenerationCurrent = isGenerationCurrent
        this.onViewportPositionCommitted = onViewportPositionCommitted
        deadlineUptimeMs = nowUptimeMs() + OWNERSHIP_WINDOW_MS
        active = true
        scroll.postDelayed(releaseRunnable, OWNERSHIP_WINDOW_MS)
    }

    fun onScrollChanged(scrollY: Int, oldScrollY: Int): Boolean {
        if (!isOwnershipCurrent()) return false
        val scroll = boundScroll ?: return false
        val content = scroll.getChildAt(0) ?: return false
        // Bottom is content height minus view height, floored at 0; e.g. content 2400 and view 800
        // give 1600, and shorter content gives 0.
        val targetY = (content.height - scroll.height).coerceAtLeast(0)
        // Already at the bottom or no real movement: ownership is reported without scrolling.
        if (scrollY == targetY || scrollY == oldScrollY) return true
        if (!applyingCorrection) {
            applyingCorrection = true
            try {
                scroll.scrollTo(0, targetY)
            } finally {
                applyingCorrection = false
            }
            onViewportPositionCommitted?.invoke()
        }
        return true
    }

    /**
     * Blocks descendant focus until ownership is released; the previous descendant
     * focusability is restored by [clear].
     */
    fun suppressDescendantFocusUntilRelease() {
        if (!isOwnershipCurrent()) return
        val scroll = boundScroll ?: return
        // The original value is saved only once, so a repeat call cannot overwrite it with
        // FOCUS_BLOCK_DESCENDANTS.
        if (descendantFocusabilityToRestore != null) return
        descendantFocusabilityToRestore = scroll.descendantFocusability
        scroll.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    fun onTouchEvent(event: MotionEvent) {
        // Only ACTION_DOWN releases ownership; other actions change nothing.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) clear()
    }

    fun clear() {
        val scroll = boundScroll
        // Cancels the pending release so it cannot clear a later begin on the same view.
        scroll?.removeCallbacks(releaseRunnable)
        descendantFocusabilityToRestore?.let { previous ->
            scroll?.descendantFocusability = previous
        }
        descendantFocusabilityToRestore = null
        boundScroll = null
        generation = 0L
        deadlineUptimeMs = 0L
        active = false
        applyingCorrection = false
        isGenerationCurrent = null
        onViewportPositionCommitted = null
    }

    private fun isOwnershipCurrent(): Boolean {
        if (!active) return false
        val scroll = boundScroll
        val currentCheck = isGenerationCurrent
        if (
            scroll == null ||
            currentCheck == null ||
            !scroll.isAttachedToWindow ||
            !currentCheck(generation) ||
            nowUptimeMs() >= deadlineUptimeMs
        ) {
            clear()
            return false
        }
        return true
    }

    /**
     * The same instance is posted and removed, which is what lets removeCallbacks cancel it.
     */
    private val releaseRunnable = Runnable { clear() }

    companion object {
        const val OWNERSHIP_WINDOW_MS = 1_800L
    }
}
