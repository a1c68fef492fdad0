/*
 * Outcomes of classify; UNKNOWN covers invalid inputs and snapshots without a timestamp.
 */
package ru.ralmeno.app

enum class ChatCachedConversationFreshnessState {
    NO_CACHE,
    INCOMPLETE,
    FRESH,
    STALE,
    CLOCK_SKEW,
    UNKNOWN,
}
