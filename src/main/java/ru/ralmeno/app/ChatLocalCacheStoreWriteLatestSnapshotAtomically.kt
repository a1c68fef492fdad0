/*
 * Writes the newest page fetched from the server for a target. Messages are upserted and the
 * target state is rebuilt by buildLatestState inside one transaction, so both land or neither
 * does. The state row and its integrity are read before the upsert, while message bounds are read
 * after it, so the bounds already include the new rows.
 */
package ru.ralmeno.app

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatLocalCacheStore.writeLatestSnapshotAtomically(
    target: ChatLocalCacheTarget,
    serverSeenAt: Long,
    cacheUpdatedAt: Long,
    records: List<ChatCachedMessageRecord>,
    hasMoreOlder: Boolean,
    pinnedMessageId: Long,
    pinnedMessageSenderName: String,
    pinnedMessageContent: String,
): ChatLocalCacheAtomicWriteResult = withContext(Dispatchers.IO) {
    // An invalid target or non-positive timestamps return a zero result without touching the
    // database.
    if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
        return@withContext ChatLocalCacheAtomicWriteResult(
            writtenMessages = 0,
            targetStateWritten = false,
        )
    }
    // Records for another target or without a positive id are dropped before writing.
    val cleanRecords = records.filter { it.matchesTarget(target) && it.messageId > 0L }
    val db = database.writableDatabase
    db.beginTransaction()
    try {
        val previous = db.readTargetStateLocked(target)
        val existingIntegrity = db.readTargetIntegrityLocked(target, previous)
        val affected = db.upsertMessagesLocked(target, cleanRecords)
        val previousBounds = db.readActualMessageBoundsLocked(target)
        val updatedState = buildLatestState(
            target = target,
            records = cleanRecords,
            existing = previous,
            existingIntegrity = existingIntegrity,
            actualBounds = previousBounds,
            serverSeenAt = serverSeenAt,
            cacheUpdatedAt = cacheUpdatedAt,
            hasMoreOlder = hasMoreOlder,
            pinnedMessageId = pinnedMessageId,
            pinnedMessageSenderName = pinnedMessageSenderName,
            pinnedMessageContent = pinnedMessageContent,
        )
        val stateWritten = db.upsertTargetStateLocked(updatedState)
        // Throwing here skips setTransactionSuccessful, so endTransaction rolls back the message
        // upsert as well.
        if (!stateWritten) throw SQLiteException("Failed to write atomic chat cache target state")
        db.setTransactionSuccessful()
        // targetStateWritten can only be true here, since a false write threw above.
        ChatLocalCacheAtomicWriteResult(
            writtenMessages = affected,
            targetStateWritten = stateWritten,
        )
    } finally {
        db.endTransaction()
    }
}
