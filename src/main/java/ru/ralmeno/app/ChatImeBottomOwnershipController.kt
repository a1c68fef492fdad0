/*
 * Keeps an owned flag and a single-pointer gesture state. IME transitions seed or clear ownership,
 * touch events detect a mostly vertical drag past the slop, and viewport change or idle callbacks
 * let that drag reset ownership to whether the view ended near the bottom. Most entry points
 * return the current ownership.
 */
package ru.ralmeno.app

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Owns the visual choice between following IME-driven bottom movement and preserving a user's
 * reading position. It records whether the user actively scrolled away from the lower edge
 * while the IME is visible.
 */
internal class ChatImeBottomOwnershipController(
    private val touchSlopPx: Int,
) {
    private var owned = false
    private var userScrollSession = false
    private var trackingPointer = false
    private var downX = 0f
    private var downY = 0f

    internal fun onImeVisibilityChanged(
        wasVisible: Boolean,
        isVisible: Boolean,
        initialOwnership: Boolean,
    ): Boolean {
        if (!isVisible) {
            owned = false
            resetGesture()
            return false
        }
        // Ownership is seeded only when a hidden IME becomes visible; while it stays visible, the
        // earlier value, possibly changed by a drag, is kept.
        if (!wasVisible) owned = initialOwnership
        return owned
    }

    internal fun onViewportTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                trackingPointer = event.pointerCount == 1
                userScrollSession = false
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!trackingPointer || event.pointerCount != 1 || userScrollSession) return
                val dx = event.x - downX
                val dy = event.y - downY
                // With slop 8, dy=9 and dx=8 starts a session (9 > 8.8), but dx=9 does not.
                if (abs(dy) >= touchSlopPx && abs(dy) > abs(dx) * 1.1f) {
                    userScrollSession = true
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                trackingPointer = false
                userScrollSession = false
            }
            MotionEvent.ACTION_UP -> trackingPointer = false
            MotionEvent.ACTION_CANCEL -> resetGesture()
        }
    }

    internal fun onViewportChanged(
        imeVisible: Boolean,
        nearBottom: Boolean,
        layoutAdjustmentPending: Boolean,
    ): Boolean {
        if (!imeVisible) {
            owned = false
            return false
        }
        // Movement while layout is still adjusting for the IME is not treated as the user's, so
        // only a settled drag rewrites ownership.
        if (!layoutAdjustmentPending && userScrollSession) owned = nearBottom
        return owned
    }

    internal fun onViewportIdle(
        imeVisible: Boolean,
        nearBottom: Boolean,
    ): Boolean {
        // A finished drag decides ownership by where it stopped; idle without a drag leaves
        // ownership unchanged.
        if (userScrollSession) owned = imeVisible && nearBottom
        userScrollSession = false
        trackingPointer = false
        return owned
    }

    internal fun claim(imeVisible: Boolean): Boolean {
        if (imeVisible) owned = true
        return owned
    }

    /**
     * Content changes may pull the view only while owned and not during a drag.
     */
    internal fun canAnchorContentChange(): Boolean = owned && !userScrollSession

    internal fun isUserScrollSession(): Boolean = userScrollSession

    internal fun release(): Boolean {
        owned = false
        resetGesture()
        return false
    }

    private fun resetGesture() {
        trackingPointer = false
        userScrollSession = false
    }
}
