/*
 * Sorts queue error codes into retryable and terminal ones, and computes an exponential backoff
 * delay for retries.
 */
package ru.ralmeno.app

import java.util.Locale

object ChatOutgoingMediaQueuePolicy {
    const val ERROR_FILE_MISSING = "queue_media_file_missing"
    const val ERROR_FILE_CHANGED = "queue_media_file_changed"
    const val ERROR_PAYLOAD_INVALID = "queue_media_payload_invalid"
    const val ERROR_STORAGE_UNAVAILABLE = "queue_media_storage_unavailable"
    const val ERROR_QUEUE_LIMIT_REACHED = "queue_media_limit_reached"

    fun isRetryable(error: String?): Boolean {
        // Null or blank errors are not retryable, so isTerminal treats them as terminal.
        if (error.isNullOrBlank()) return false
        return when (val normalized = error.trim().lowercase(Locale.ROOT)) {
            "network_error", "network_timeout", "chat_token_network_error", "empty_response", "invalid_json", "server_error", "owner_changed", "rate_limited", "media_rate_limited", "storage_quota_exceeded", "insufficient_storage" -> true
            else -> normalized.endsWith("_network_error")
        }
    }

    fun isTerminal(error: String?): Boolean = !isRetryable(error)

    /**
     * Attempts of 1 or less count as 1. Attempt 1 gives 5000 ms and attempt 3 gives 20000 ms. From
     * attempt 7 on, the result is 5000 shl 6 = 320000 ms, which is capped at 300000 ms.
     */
    fun retryDelayMs(attemptCount: Int): Long {
        val exponent = (attemptCount.coerceAtLeast(1) - 1).coerceAtMost(6)
        return (BASE_DELAY_MS shl exponent).coerceAtMost(MAX_DELAY_MS)
    }

    private const val BASE_DELAY_MS = 5_000L
    private const val MAX_DELAY_MS = 5 * 60 * 1_000L
}
