/*
 * Turns a push message's string key/value data into a typed chat notification payload. parse reads
 * each known key and cleans it: numbers go through positiveLong, identifiers through
 * safeIdentifier, display text through safeCopy and the avatar address through safeHttpUrl. Every
 * field therefore gets a value even when keys are missing or malformed. Callers can then check
 * isSupportedChatNotification to tell whether the type is one of the three handled kinds.
 */
package ru.ralmeno.app

import java.util.Locale

data class ChatPushPayload(
    val type: String,
    val roomId: Long,
    val roomChatId: Long,
    val messageId: Long,
    val senderUserId: Long,
    val recipientChatUserId: Long,
    val recipientInstallId: String,
    val recipientRegistrationId: String,
    val pushReason: String,
    val senderName: String,
    val senderAvatarUrl: String,
    val chatTitle: String,
    val messagePreview: String,
    val notificationTitle: String,
    val notificationBody: String,
    val notificationSoundEnabled: Boolean,
    val outboxEventId: Long,
    val serverSentAtMs: Long,
    val contractVersion: Int,
    val lastReadMessageId: Long = 0L,
) {
    /**
     * parse trims and lowercases type, so " CHAT_READ " arrives as "chat_read" and matches.
     */
    val isSupportedChatNotification: Boolean
        get() = type == TYPE_MESSAGE_NEW || type == TYPE_TEST_CHAT_NOTIFICATION || type == TYPE_CHAT_READ

    companion object {
        const val TYPE_MESSAGE_NEW = "message_new_v5"
        const val TYPE_TEST_CHAT_NOTIFICATION = "test_chat_notification"
        const val TYPE_CHAT_READ = "chat_read"
        const val OWNER_BOUND_CONTRACT_VERSION = 5
        private const val DEFAULT_BODY = "Новое сообщение в чате"
        private const val DEFAULT_TITLE = "GRIND CHAT"
        private const val MAX_COPY_LENGTH = 160

        fun parse(data: Map<String, String>): ChatPushPayload {
            val type = data["type"].orEmpty().trim().lowercase(Locale.US)
            val reason = data["push_reason"].orEmpty().trim().lowercase(Locale.US)
            // The reason is trimmed and lowercased first, so " Mention " also selects the mention
            // fallbacks.
            val fallbackTitle = if (reason == "mention") "Вас упомянули" else DEFAULT_TITLE
            val fallbackBody = if (reason == "mention") "Новое упоминание в чате" else DEFAULT_BODY

            // Sound stays enabled unless the value is exactly "0", so a missing key or "false"
            // enables it. A non-numeric contract version becomes 0, and a negative one is clamped
            // to 0.
            return ChatPushPayload(
                type = type,
                roomId = data["room_id"].positiveLong(),
                roomChatId = data["room_chat_id"].positiveLong(),
                messageId = data["message_id"].positiveLong(),
                senderUserId = data["sender_user_id"].positiveLong(),
                recipientChatUserId = data["recipient_chat_user_id"].positiveLong(),
                recipientInstallId = data["recipient_install_id"].safeIdentifier(maxLength = 128),
                recipientRegistrationId = data["recipient_registration_id"].safeIdentifier(maxLength = 64),
                pushReason = reason,
                senderName = data["sender_name"].safeCopy(fallback = "", maxLength = 96),
                senderAvatarUrl = data["sender_avatar_url"].safeHttpUrl(),
                chatTitle = data["chat_title"].safeCopy(fallback = "", maxLength = MAX_COPY_LENGTH),
                messagePreview = data["message_preview"].safeCopy(fallback = "", maxLength = MAX_COPY_LENGTH),
                notificationTitle = data["notification_title"].safeCopy(fallback = fallbackTitle),
                notificationBody = data["notification_body"].safeCopy(fallback = fallbackBody),
                notificationSoundEnabled = data["notification_sound_enabled"] != "0",
                outboxEventId = data["outbox_event_id"].positiveLong(),
                serverSentAtMs = data["fcm_sent_at_ms"].positiveLong(),
                contractVersion = data["push_contract_version"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                lastReadMessageId = data["last_read_message_id"].positiveLong(),
            )
        }

        // Missing, malformed or negative values all become 0.
        private fun String?.positiveLong(): Long =
            this?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L

        /**
         * Line breaks become spaces before trimming, so the text is always one line. The length
         * limit is clamped to 1..1024. If the text is blank after trimming, the fallback is used,
         * so "\n \n" yields the fallback.
         */
        private fun String?.safeCopy(
            fallback: String,
            maxLength: Int = MAX_COPY_LENGTH,
        ): String = this
            ?.replace('\r', ' ')
            ?.replace('\n', ' ')
            ?.trim()
            ?.take(maxLength.coerceIn(1, 1024))
            ?.ifBlank { fallback }
            ?: fallback

        private fun String?.safeHttpUrl(): String {
            val value = this?.trim()?.take(1024).orEmpty()
            if (value.isBlank()) return ""
            return if (value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true)
            ) value else ""
        }

        /**
         * The value is truncated before matching. A 200-character valid id therefore keeps its
         * first maxLength characters rather than becoming empty. Any character other than letters,
         * digits, dot, underscore, colon or hyphen gives "".
         */
        private fun String?.safeIdentifier(maxLength: Int): String {
            val value = this?.trim()?.take(maxLength).orEmpty()
            return if (value.matches(Regex("^[A-Za-z0-9._:-]+$"))) value else ""
        }
    }
}
