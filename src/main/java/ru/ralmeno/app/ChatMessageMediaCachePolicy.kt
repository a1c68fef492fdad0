/*
 * Decides whether media of one chat message may be cached on disk. It is allowed only when the
 * owner id, the room id and the message id are all positive and the room is neither secret nor
 * temporary. Every other case returns the disabled request for the same owner.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatMessageMediaCachePolicy {
    fun forMessage(
        ownerAppUserId: Long,
        room: ChatNativeApiClient.Room?,
        message: ChatNativeApiClient.Message
    ): ChatMessageMediaCacheRequest {
        if (ownerAppUserId <= 0L || room == null || room.id <= 0L || message.id <= 0L) {
            return ChatMessageMediaCacheRequest.disabled(ownerAppUserId)
        }
        // Trimming and lowercasing with Locale.ROOT let "  Ephemeral " match; meta counts only by
        // its leading label followed by " ·".
        val roomType = room.roomType.trim().lowercase(Locale.ROOT)
        val meta = room.meta.trim().lowercase(Locale.ROOT)
        val isSecretOrTemporary =
            room.isSecret ||
                room.isTemporary ||
                roomType == "temporary" ||
                roomType == "ephemeral" ||
                meta.startsWith("секретная ·") ||
                meta.startsWith("временная ·") ||
                meta.startsWith("temporary ·") ||
                meta.startsWith("ephemeral ·")
        return if (isSecretOrTemporary) {
            ChatMessageMediaCacheRequest.disabled(ownerAppUserId)
        } else {
            ChatMessageMediaCacheRequest(ownerAppUserId = ownerAppUserId, allowDiskCache = true)
        }
    }
}
