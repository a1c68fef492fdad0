/*
 * Decides whether a failed outgoing text send is retried and how long to wait before the next try.
 * Only codes in retryableErrors are retried, and only below MAX_RETRY_ATTEMPTS. rate_limited
 * ignores that cap and always waits a fixed 65 seconds. Every other code backs off by doubling
 * from a base set by its class, and the result is capped at 120 seconds.
 */
package ru.ralmeno.app

object ChatOutgoingTextRetryPolicy {
    const val MAX_RETRY_ATTEMPTS: Int = 5
    const val RATE_LIMIT_RETRY_DELAY_MS: Long = 65_000L

    private const val DEFAULT_RETRY_DELAY_MS: Long = 5_000L
    private const val CONTRACT_RETRY_BASE_DELAY_MS: Long = 10_000L
    private const val SERVER_RETRY_BASE_DELAY_MS: Long = 15_000L
    private const val MAX_TRANSIENT_RETRY_DELAY_MS: Long = 120_000L

    private val retryableErrors = setOf(
        "network_error",
        "network_timeout",
        "rate_limited",
        "server_error",
        "empty_response",
        "invalid_json",
        "empty_token_response",
        "invalid_token_json",
        "chat_token_error",
    )

    /**
     * This returns the same set that isRetryable checks against.
     */
    fun legacyFailedErrors(): Set<String> = retryableErrors

    fun isRetryable(error: String, attemptCount: Int = 1): Boolean {
        val normalized = normalize(error)
        if (normalized !in retryableErrors) return false
        // With the default of 5 attempts, attempt 5 or later stops retrying every code except
        // rate_limited.
        return attemptCount < MAX_RETRY_ATTEMPTS || normalized == "rate_limited"
    }

    fun retryDelayMs(error: String, attemptCount: Int): Long {
        val normalized = normalize(error)
        if (normalized == "rate_limited") return RATE_LIMIT_RETRY_DELAY_MS
        val base = when (normalized) {
            "server_error" -> SERVER_RETRY_BASE_DELAY_MS
            "invalid_json",
            "empty_response",
            "invalid_token_json",
            "empty_token_response",
            "chat_token_error" -> CONTRACT_RETRY_BASE_DELAY_MS
            else -> DEFAULT_RETRY_DELAY_MS
        }
        // Counts below 1 are treated as 1, and the exponent stops at 3. For server_error this
        // gives 15, 30, 60 and then 120 seconds from attempt 4 on. For the default base it gives 5
        // up to 40 seconds.
        val exponent = (attemptCount.coerceAtLeast(1) - 1).coerceAtMost(3)
        return (base * (1L shl exponent)).coerceAtMost(MAX_TRANSIENT_RETRY_DELAY_MS)
    }

    private fun normalize(error: String): String = error.trim().lowercase()
}
