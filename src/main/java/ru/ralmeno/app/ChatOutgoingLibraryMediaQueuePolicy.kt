/*
 * Sorts outgoing library media queue errors into terminal and retryable and supplies the retry
 * delay, reusing the GIF library and media queue policies.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatOutgoingLibraryMediaQueuePolicy {
    const val ERROR_PAYLOAD_INVALID = "queue_library_media_payload_invalid"

    /**
     * Listed codes are terminal even when isRetryable accepts them. Any other code is terminal
     * exactly when it is not retryable, so unknown codes stop the item.
     */
    fun isTerminal(error: String): Boolean = when (error.trim().lowercase(Locale.US)) {
        "bad_room_id",
        "bad_room_chat_id",
        "bad_client_message_id",
        "forbidden",
        "media_required",
        "media_unavailable",
        "unsupported_payload",
        "client_message_id_conflict",
        ERROR_PAYLOAD_INVALID -> true
        else -> !isRetryable(error)
    }

    fun isRetryable(error: String): Boolean {
        val normalized = error.trim().lowercase(Locale.US)
        return ChatGifLibraryPolicy.isRetryable(normalized) ||
            normalized == "auth_required" ||
            normalized == "owner_changed" ||
            normalized == "chat_token_network_error" ||
            normalized.endsWith("_network_error")
    }

    fun retryDelayMs(attemptCount: Int): Long = ChatOutgoingMediaQueuePolicy.retryDelayMs(attemptCount)
}
