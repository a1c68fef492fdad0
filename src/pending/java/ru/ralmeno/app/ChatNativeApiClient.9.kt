package ru.ralmeno.app

class ChatNativeApiClient {

    /**
     * Only ok lacks a default, so a failure can be built from ok = false and error alone, leaving
     * zero ids and empty days.
     */
    data class MessagesCalendarResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val year: Int = 0,
        val month: Int = 0,
        val days: List<CalendarDay> = emptyList(),
        val error: String = ""
    )

    /**
     * Fields from imageUrl on have defaults and may be omitted; equality compares every field,
     * lists included.
     */
    data class Message(
        val id: Long,
        val userId: Long,
        val author: String,
        val avatarUrl: String,
        val content: String,
        val time: String,
        val createdAt: String,
        val isMe: Boolean,
        val isEdited: Boolean,
        val replyToMessageId: Long,
        val replyAuthor: String,
        val replyText: String,
        val deliveryStatus: String,
        val reactions: List<Reaction>,
        val imageUrl: String = "",
        val media: MediaAttachment? = null,
        val mediaDisplayAckRequired: Boolean = false,
        val mediaKind: String = "",
        val imageWidth: Int = 0,
        val imageHeight: Int = 0,
        val mentions: List<Mention> = emptyList(),
        val poll: Poll? = null
    )

}
