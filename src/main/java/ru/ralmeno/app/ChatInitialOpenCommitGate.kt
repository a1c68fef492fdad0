/*
 * Lets one caller claim each generation. begin arms a positive generation, tryClaim succeeds once
 * for it, and invalidate disarms it. isCurrentClaim reports whether the armed generation has been
 * claimed.
 */
package ru.ralmeno.app

internal class ChatInitialOpenCommitGate {
    private var activeGeneration: Long = 0L
    private var claimed: Boolean = false

    internal fun begin(generation: Long): Boolean {
        if (generation <= 0L) return false
        activeGeneration = generation
        claimed = false
        return true
    }

    internal fun tryClaim(generation: Long): Boolean {
        if (generation <= 0L || generation != activeGeneration || claimed) return false
        claimed = true
        return true
    }

    /**
     * With no argument it disarms whatever is active; a stale generation leaves the current one
     * intact.
     */
    internal fun invalidate(generation: Long = activeGeneration) {
        if (generation == activeGeneration) {
            activeGeneration = 0L
            claimed = false
        }
    }

    internal fun isCurrentClaim(generation: Long): Boolean =
        generation > 0L && generation == activeGeneration && claimed
}
