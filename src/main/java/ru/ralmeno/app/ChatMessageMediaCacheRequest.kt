/*
 * Holds the cache decision for one message's media; disabled() clamps a negative owner id to zero,
 * so -5 becomes 0.
 */
package ru.ralmeno.app

import kotlin.ranges.coerceAtLeast

data class ChatMessageMediaCacheRequest(
    val ownerAppUserId: Long,
    val allowDiskCache: Boolean
) {
    companion object {
        fun disabled(ownerAppUserId: Long = 0L): ChatMessageMediaCacheRequest =
            ChatMessageMediaCacheRequest(
                ownerAppUserId = ownerAppUserId.coerceAtLeast(0L),
                allowDiskCache = false
            )
    }
}
