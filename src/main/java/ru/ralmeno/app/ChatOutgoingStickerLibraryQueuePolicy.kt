/*
 * Classifies send errors for queued sticker-library messages and uses the media queue's retry
 * timing. isRetryable adds auth, owner-change and any code ending in _network_error to the
 * retryable set of ChatStickerLibraryPolicy. isTerminal treats its listed codes as final even when
 * they are retryable, and treats every code that is not retryable as final too.
 */
package ru.ralmeno.app

import java.util.Locale

object ChatOutgoingStickerLibraryQueuePolicy {
    const val ERROR_PAYLOAD_INVALID: String = "queue_sticker_library_payload_invalid"

    /**
     * Because the code is trimmed and lowercased, " Auth_Required " counts as retryable.
     */
    fun isRetryable(error: String): Boolean {
        val normalized = error.trim().lowercase(Locale.US)
        return ChatStickerLibraryPolicy.isRetryable(normalized) ||
            normalized == "auth_required" ||
            normalized == "owner_changed" ||
            normalized == "chat_token_network_error" ||
            normalized.endsWith("_network_error")
    }

    fun isTerminal(error: String): Boolean {
        val normalized = error.trim().lowercase(Locale.US)
        return normalized in setOf(
            "bad_client_message_id",
            "bad_room_id",
            "bad_room_chat_id",
            "client_message_id_conflict",
            "media_required",
            "media_unavailable",
            "forbidden",
            "unsupported_payload",
            ERROR_PAYLOAD_INVALID,
        ) || !isRetryable(error)
    }

    /**
     * The wait depends only on the attempt count, not on the error.
     */
    fun retryDelayMs(attemptCount: Int): Long =
        ChatOutgoingMediaQueuePolicy.retryDelayMs(attemptCount)
}
