/*
 * Names where a chat is sent: a room chat or a direct conversation. Direct uses directRoomId as
 * roomId when it is known, falls back to peerUserId otherwise, and always reports roomChatId 0.
 */
package ru.ralmeno.app

internal sealed class ChatTarget {
    abstract val roomId: Long
    abstract val roomChatId: Long
    abstract val isDirect: Boolean

    data class RoomChat(
        override val roomId: Long,
        override val roomChatId: Long,
    ) : ChatTarget() {
        override val isDirect = false
    }

    data class Direct(
        val peerUserId: Long,
        val directRoomId: Long? = null,
    ) : ChatTarget() {
        override val roomId = directRoomId ?: peerUserId
        override val roomChatId = 0L
        override val isDirect = true
    }
}
