/*
 * Carries the chosen state and both timestamps; ageMs and futureClockSkewMs stay null unless
 * classify computed them.
 */
package ru.ralmeno.app

data class ChatCachedConversationFreshnessResult(
    val state: ChatCachedConversationFreshnessState,
    val latestSnapshotAt: Long,
    val evaluatedAtEpochMs: Long,
    val ageMs: Long?,
    val futureClockSkewMs: Long?,
)
