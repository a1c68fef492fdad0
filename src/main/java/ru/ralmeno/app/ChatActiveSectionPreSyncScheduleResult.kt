/*
 * Closed set of outcomes that a scheduler request returns, which the runtime wraps in its
 * Scheduled event result; only Rejected carries data, an error code.
 */
package ru.ralmeno.app

internal sealed class ChatActiveSectionPreSyncScheduleResult {
    data object Started : ChatActiveSectionPreSyncScheduleResult()
    data object Queued : ChatActiveSectionPreSyncScheduleResult()
    data object DuplicateIgnored : ChatActiveSectionPreSyncScheduleResult()
    data object Coalesced : ChatActiveSectionPreSyncScheduleResult()
    data class Rejected(val error: String) : ChatActiveSectionPreSyncScheduleResult()
}
