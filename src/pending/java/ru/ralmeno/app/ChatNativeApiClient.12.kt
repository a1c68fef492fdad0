package ru.ralmeno.app

internal class ChatNativeApiClient {
    /**
     * Message ids default to 0L and both flags to false when not given.
     */
    data class Room(
        val id: Long,
        val title: String,
        val meta: String,
        val roomType: String,
        val unreadCount: Int,
        val avatarUrl: String = "",
        val lastMessageId: Long = 0L,
        val lastReadMessageId: Long = 0L,
        val firstUnreadMessageId: Long = 0L,
        val isSecret: Boolean = false,
        val isTemporary: Boolean = false
    )

    data class RoomChat(
        val id: Long,
        val roomId: Long,
        val title: String,
        val description: String,
        val slug: String,
        val isDefault: Boolean,
        val unreadCount: Int,
        val lastReadMessageId: Long = 0L,
        val firstUnreadMessageId: Long = 0L
    )

    /**
     * Every field but ok has a default, so a failed result can be built from ok = false and an
     * error alone.
     */
    data class RealtimeTokenResult(
        val ok: Boolean,
        val ownerAppUserId: Long = 0L,
        val userId: Long = 0L,
        val token: String = "",
        val issuedAtEpoch: Long = 0L,
        val expiresAtEpoch: Long = 0L,
        val ttlSeconds: Long = 0L,
        val roomAuthVersion: Int = 0,
        val authorizedRoomIds: List<Long> = emptyList(),
        val roomAuthToken: String = "",
        val roomAuthExpiresAtEpoch: Long = 0L,
        val error: String = ""
    )

    /**
     * Being private, only this class can throw it or catch it by type.
     */
    private class ResponseTooLargeException : Exception()

}
