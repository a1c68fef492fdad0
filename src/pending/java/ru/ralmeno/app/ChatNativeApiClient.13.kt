package ru.ralmeno.app

/**
 * Each result can be built from ok and error alone, leaving the other fields at their zero, empty
 * or null defaults.
 */
class ChatNativeApiClient {

    data class RoomsResult(
        val ok: Boolean,
        val rooms: List<Room> = emptyList(),
        val error: String = ""
    )

    data class RoomChatsResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val chats: List<RoomChat> = emptyList(),
        val error: String = ""
    )

    data class SearchMessagesResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val roomChatId: Long = 0,
        val query: String = "",
        val messages: List<Message> = emptyList(),
        val hasMore: Boolean = false,
        val error: String = ""
    )

    data class SendMessageResult(
        val ok: Boolean,
        val messageId: Long = 0,
        val message: Message? = null,
        val deduplicated: Boolean = false,
        val error: String = ""
    )

    data class ToggleReactionResult(
        val ok: Boolean,
        val messageId: Long = 0,
        val error: String = ""
    )

    /**
     * The mode default reads notificationsEnabled, so notificationsEnabled must stay declared
     * before mode; a default may only use earlier parameters.
     */
    data class RoomChatNotificationSettingsResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val roomChatId: Long = 0,
        val notificationsEnabled: Boolean = true,
        // Without an explicit mode, it follows the enabled flag.
        val mode: NotificationMode = if (notificationsEnabled) NotificationMode.ALL else NotificationMode.MUTED,
        val error: String = ""
    )

    data class StartDirectResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val title: String = "",
        val error: String = ""
    )
}
