package ru.ralmeno.app

import java.util.Locale

object ChatNativeApiClient {
    data class MessagesResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val messages: List<Message> = emptyList(),
        val hasMoreOlder: Boolean = false,
        val pinnedMessage: PinnedMessage? = null,
        val error: String = ""
    )

    data class PinMessageResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val messageId: Long = 0L,
        val error: String = ""
    )

    data class PinnedMessagesResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val pinnedMessages: List<PinnedMessage> = emptyList(),
        val messages: List<Message> = emptyList(),
        val error: String = ""
    )

    data class PinnedMessage(
        val id: Long,
        val author: String,
        val text: String
    )

    enum class NotificationMode(val wireValue: String) {
        ALL("all"),
        MENTIONS_ONLY("mentions"),
        MUTED("muted");

        companion object {
            fun fromWire(value: String?, enabledFallback: Boolean = true): NotificationMode {
                // Input is trimmed and lowercased, so " Mentions " maps to MENTIONS_ONLY; a null,
                // blank or unknown value falls back to ALL when enabledFallback is true, otherwise
                // MUTED.
                return when (value?.trim()?.lowercase(Locale.US)) {
                    null -> if (enabledFallback) ALL else MUTED

                    "all" -> ALL

                    "mentions", "mentions_only", "mention" -> MENTIONS_ONLY

                    "muted", "none", "off" -> MUTED
                    else -> if (enabledFallback) ALL else MUTED
                }
            }
        }
    }

    private data class OwnerGuard(
        val ownerAppUserId: Long,
        val appToken: String
    ) {
        // True while the signed-in user and auth token still match the ones this guard was made for.
        val isCurrent: Boolean
            get() {
                // A non-positive owner id never counts as current, whoever is signed in.
                if (ownerAppUserId <= 0L) return false
                val signedIn = ApiClient.cachedUser()
                // Only the live token is trimmed here; appToken is compared as stored, so it must
                // be kept trimmed or the guard never matches.
                return signedIn != null &&
                    signedIn.id == ownerAppUserId &&
                    ApiClient.currentAuthToken().trim() == appToken
            }
    }

}
