/*
 * Jumps straight to the latest message only when media is shown and more than 12 items lie below
 * the viewport.
 */
package ru.ralmeno.app

internal object ChatRecyclerReturnToLatestPolicy {
    const val MAX_SMOOTH_ITEMS_BELOW_VIEWPORT = 12

    internal fun shouldUseDirectJump(
        itemsBelowViewport: Int,
        hasRenderableMedia: Boolean
    ): Boolean {
        if (!hasRenderableMedia) return false
        return itemsBelowViewport > MAX_SMOOTH_ITEMS_BELOW_VIEWPORT
    }
}
