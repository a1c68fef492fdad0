/*
 * Holds the active animated-image cap, 3 when recycler-bound, else 10, and idle grace.
 */
package ru.ralmeno.app

internal object ChatAnimatedImageRecyclerPlaybackPolicy {
    const val MAX_ACTIVE_ANIMATED_IMAGES = 3
    const val STABLE_IDLE_GRACE_MS = 120L

    internal fun maxActiveImages(recyclerBound: Boolean): Int {
        return if (recyclerBound) MAX_ACTIVE_ANIMATED_IMAGES else 10
    }
}
