/*
 * Stores the selected geometry hints for a room's messages, each under the cache key
 * ChatMessageMediaCachePolicy builds from owner, room and message; a non-positive owner id or
 * empty list does nothing.
 */
package ru.ralmeno.app

internal class ChatMessageMediaGeometrySeeder(
    private val store: ChatMediaGeometryHintStore,
) {
    fun seed(
        ownerAppUserId: Long,
        room: ChatNativeApiClient.Room,
        messages: List<ChatNativeApiClient.Message>,
    ) {
        if (ownerAppUserId <= 0L || messages.isEmpty()) return
        ChatMessageMediaGeometryContract.selectForPersistence(messages).forEach { (message, hint) ->
            store.remember(
                ChatMessageMediaCachePolicy.forMessage(ownerAppUserId, room, message),
                hint.sourceUrl,
                hint.width,
                hint.height,
            )
        }
    }
}
