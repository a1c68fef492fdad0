package ru.ralmeno.app

class ChatNativeApiClient {

    /**
     * Only ok must be given; every other field defaults to an empty string, so a failed preview
     * can be built with just ok and error.
     */
    data class LinkPreview(
        val ok: Boolean,
        val url: String = "",
        val siteName: String = "",
        val title: String = "",
        val description: String = "",
        val image: String = "",
        val videoUrl: String = "",
        val videoType: String = "",
        val audioUrl: String = "",
        val playerUrl: String = "",
        val error: String = ""
    )

    data class MediaAttachment(
        val id: Long = 0L,
        val type: String = "",
        val url: String = "",
        val thumbUrl: String = "",
        val mimeType: String = "",
        val title: String = "",
        val kind: String = "",
        val width: Int = 0,
        val height: Int = 0
    )

    data class Mention(
        val userId: Long = 0L,
        val name: String = "",
        val token: String = "",
        val avatarUrl: String = ""
    )

    /**
     * Participants defaults to an empty list rather than null, so a result with ok false still
     * exposes an iterable list.
     */
    data class MentionParticipantsResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val participants: List<MentionParticipant> = emptyList(),
        val truncated: Boolean = false,
        val error: String = ""
    )

    data class MentionParticipant(
        val userId: Long,
        val name: String,
        val avatarUrl: String = "",
        val lastMessageId: Long = 0L
    )
}
