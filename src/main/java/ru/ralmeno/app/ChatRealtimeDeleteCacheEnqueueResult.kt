/*
 * Result of enqueueing a realtime delete: Enqueued carries the built target, and Rejected carries
 * an error code.
 */
package ru.ralmeno.app

internal sealed class ChatRealtimeDeleteCacheEnqueueResult {
    data class Enqueued(
        val target: ChatLocalCacheTarget,
    ) : ChatRealtimeDeleteCacheEnqueueResult()

    data class Rejected(
        val error: String,
    ) : ChatRealtimeDeleteCacheEnqueueResult()
}
