/*
 * Either a page of cached messages with a flag for more older cached ones, or a reason it is
 * unavailable.
 */
package ru.ralmeno.app

sealed class ChatLocalCacheRenderableOlderPageResult {
    data class Available(
        val messages: List<ChatNativeApiClient.Message>,
        val hasMoreCachedOlder: Boolean
    ) : ChatLocalCacheRenderableOlderPageResult()

    data class Unavailable(val reason: String) : ChatLocalCacheRenderableOlderPageResult()
}
