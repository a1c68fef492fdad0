/*
 * Thresholds read by classify; any negative value makes it return UNKNOWN.
 */
package ru.ralmeno.app

data class ChatCachedConversationFreshnessPolicy(
    val freshWindowMs: Long,
    val futureClockSkewToleranceMs: Long,
)
