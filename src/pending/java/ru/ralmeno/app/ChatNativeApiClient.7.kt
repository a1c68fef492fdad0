package ru.ralmeno.app

import org.json.JSONObject

/**
 * Nested result and settings types for media galleries, chat tokens, message
 * edits and deletions, FCM registration, HTTP timeouts and raw JSON payloads.
 */
class ChatNativeApiClient {

    data class EditMessageResult(
        val ok: Boolean,
        val messageId: Long = 0L,
        val error: String = ""
    )

    /**
     * Message and permanent media deletion are reported as separate flags, and both default to
     * false.
     */
    data class DeleteMessageResult(
        val ok: Boolean,
        val messageId: Long = 0L,
        val messageDeleted: Boolean = false,
        val permanentMediaDeleted: Boolean = false,
        val error: String = ""
    )

    data class FcmTokenResult(
        val ok: Boolean,
        val chatUserId: Long = 0L,
        val error: String = ""
    )

    data class ChatMediaGalleryResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val category: String = "photos",
        val counts: ChatMediaGalleryCounts = ChatMediaGalleryCounts(),
        val items: List<ChatMediaGalleryItem> = emptyList(),
        val hasMore: Boolean = false,
        val error: String = ""
    )

    private data class ChatTokenResult(
        val ok: Boolean,
        val token: String = "",
        val error: String = "",
        val ownerAppUserId: Long = 0L,
        val ownerAppToken: String = ""
    )

    /**
     * json defaults to null, so a result built with only ok and error carries no payload.
     */
    private data class JsonResult(
        val ok: Boolean,
        val json: JSONObject? = null,
        val error: String = ""
    )

    data class HttpTimeoutProfile(
        val connectMs: Int,
        val readMs: Int
    ) {
        init {
            // Both timeouts must be positive; zero or a negative value throws
            // IllegalArgumentException when the profile is constructed.
            require(connectMs > 0 && readMs > 0)
        }
    }
}
