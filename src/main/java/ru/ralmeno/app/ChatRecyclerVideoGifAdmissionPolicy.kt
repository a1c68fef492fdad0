/*
 * Video slots shrink as external animated images run: 0 or 1 active gives 2 slots, 2 gives 1, and
 * 3 or more gives 0.
 */
package ru.ralmeno.app

internal object ChatRecyclerVideoGifAdmissionPolicy {
    const val MAX_VIDEO_PLAYERS = 2

    internal fun availableVideoSlots(externalAnimatedImageActive: Int): Int {
        val externalActive = externalAnimatedImageActive.coerceAtLeast(0)
        return minOf(MAX_VIDEO_PLAYERS, (MAX_VIDEO_PLAYERS + 1 - externalActive).coerceAtLeast(0))
    }
}
