/*
 * Result of preparing a cached conversation for display: either the cached messages, paging and
 * pinned state with their freshness, or a reason string.
 */
package ru.ralmeno.app

internal sealed class ChatLocalCacheRenderableSnapshotResult {
    data class Available(
        val messages: List<ChatNativeApiClient.Message>,
        val hasMoreOlder: Boolean,
        val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        val freshness: ChatCachedConversationFreshnessResult
    ) : ChatLocalCacheRenderableSnapshotResult()

    data class Unavailable(
        val reason: String
    ) : ChatLocalCacheRenderableSnapshotResult()
}
