/*
 * Default freshness policy: cached conversations stay fresh for five minutes, and timestamps up to
 * two minutes ahead are tolerated.
 */
package ru.ralmeno.app

const val DEFAULT_CHAT_CACHE_FRESH_WINDOW_MS = 300_000L

const val DEFAULT_CHAT_CACHE_FUTURE_CLOCK_SKEW_TOLERANCE_MS = 120_000L

val DEFAULT_CHAT_CACHE_FRESHNESS_POLICY = ChatCachedConversationFreshnessPolicy(
    freshWindowMs = DEFAULT_CHAT_CACHE_FRESH_WINDOW_MS,
    futureClockSkewToleranceMs = DEFAULT_CHAT_CACHE_FUTURE_CLOCK_SKEW_TOLERANCE_MS,
)
