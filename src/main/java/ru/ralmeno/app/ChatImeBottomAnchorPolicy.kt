/*
 * Picks the next keep-at-bottom flag from IME transitions and scroll position, carrying the prior
 * choice forward once the IME has been visible.
 */
package ru.ralmeno.app

internal object ChatImeBottomAnchorPolicy {
    internal fun nextKeepBottom(
        wasImeVisible: Boolean,
        isImeVisible: Boolean,
        preOpenNearBottom: Boolean,
        currentNearBottom: Boolean,
        previousKeepBottom: Boolean,
    ): Boolean = when {
        !wasImeVisible && isImeVisible -> preOpenNearBottom
        wasImeVisible -> previousKeepBottom
        else -> currentNearBottom && previousKeepBottom
    }
}
