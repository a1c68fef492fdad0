/*
 * Pure helpers that decide when the jump-to-bottom control shows and how long its scroll lasts.
 */
package ru.ralmeno.app

object ChatScrollToBottomPolicy {
    fun shouldShow(
        olderPageRequested: Boolean,
        distanceToBottom: Int,
        nearBottomThreshold: Int,
        animating: Boolean
    ): Boolean {
        return olderPageRequested && !animating && distanceToBottom > nearBottomThreshold
    }

    fun animationDurationMs(
        distance: Int,
        viewportHeight: Int
    ): Long {
        val safeViewportHeight = viewportHeight.coerceAtLeast(1)
        // Whole viewports, capped at 4: distance 2500, viewport 1000 gives 2, so 280 + 110 = 390
        // ms; negative distance gives 280.
        val viewportCount = (distance.coerceAtLeast(0) / safeViewportHeight).coerceAtMost(4)
        return (280L + viewportCount * 55L).coerceIn(280L, 500L)
    }
}
