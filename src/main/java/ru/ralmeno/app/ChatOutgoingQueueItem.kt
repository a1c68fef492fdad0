/*
 * Holds one row of the outgoing chat queue, with a field for each table column. The companion
 * constants give the target and payload kinds that the string fields take.
 */
package ru.ralmeno.app

/**
 * A room_chat target uses roomId and roomChatId, and a direct target uses directUserId. Every
 * field is non-null, and id defaults to 0 before the row has a database id.
 */
data class ChatOutgoingQueueItem(
    val id: Long = 0L,
    val ownerAppUserId: Long,
    val localId: Long,
    val targetType: String,
    val roomId: Long,
    val roomChatId: Long,
    val directUserId: Long,
    val payloadType: String,
    val payloadData: String,
    val text: String,
    val replyToMessageId: Long,
    val mentionUserIds: List<Long> = emptyList(),
    val status: ChatOutgoingQueueStatus,
    val attemptCount: Int,
    val lastError: String,
    val nextRetryAt: Long,
    val createdAt: Long,
    val serverMessageId: Long
) {
    companion object {
        const val TARGET_ROOM_CHAT = "room_chat"
        const val TARGET_DIRECT = "direct"
        const val PAYLOAD_TEXT = "text"
        const val PAYLOAD_IMAGE = "image"
        const val PAYLOAD_VOICE = "voice"
        const val PAYLOAD_DOCUMENT = "document"
        const val PAYLOAD_STICKER_LIBRARY = "sticker_library"
        const val PAYLOAD_LIBRARY_MEDIA = "library_media"
    }
}
