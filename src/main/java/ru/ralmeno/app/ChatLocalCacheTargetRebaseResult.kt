/*
 * Outcome of a cache rebase: counts of deleted messages and tombstones, messages written,
 * resulting journal version and cursor, or a rejection.
 */
package ru.ralmeno.app

internal sealed class ChatLocalCacheTargetRebaseResult {
    data class Applied(
        val previousMessagesDeleted: Int,
        val previousTombstonesDeleted: Int,
        val messagesWritten: Int,
        val deleteJournalVersion: Int,
        val deleteCursor: Long,
    ) : ChatLocalCacheTargetRebaseResult()

    data class Rejected(val error: String) : ChatLocalCacheTargetRebaseResult()
}
