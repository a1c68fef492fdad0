/*
 * Stores an older page of history for a target, using the same transactional sequence as the
 * latest-snapshot write. State is built by buildOlderState, which receives no serverSeenAt or
 * pinned-message data, so serverSeenAt is only checked to be positive.
 */
package ru.ralmeno.app

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatLocalCacheStore.writeOlderPageAtomically(
    target: ChatLocalCacheTarget,
    serverSeenAt: Long,
    cacheUpdatedAt: Long,
    records: List<ChatCachedMessageRecord>,
    hasMoreOlder: Boolean,
): ChatLocalCacheAtomicWriteResult = withContext(Dispatchers.IO) {
    // An invalid target or non-positive timestamps yield a zero result and no write.
    if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
        return@withContext ChatLocalCacheAtomicWriteResult(
            writtenMessages = 0,
            targetStateWritten = false,
        )
    }
    // Only records that match the target and have positive ids reach the database.
    val cleanRecords = records.filter { it.matchesTarget(target) && it.messageId > 0L }
    val db = database.writableDatabase
    db.beginTransaction()
    try {
        val previous = db.readTargetStateLocked(target)
        val existingIntegrity = db.readTargetIntegrityLocked(target, previous)
        val affected = db.upsertMessagesLocked(target, cleanRecords)
        // Bounds are read after the upsert, so they include the page just written.
        val previousBounds = db.readActualMessageBoundsLocked(target)
        val updatedState = buildOlderState(
            target = target,
            records = cleanRecords,
            existing = previous,
            existingIntegrity = existingIntegrity,
            actualBounds = previousBounds,
            cacheUpdatedAt = cacheUpdatedAt,
            hasMoreOlder = hasMoreOlder,
        )
        val stateWritten = db.upsertTargetStateLocked(updatedState)
        // A failed state write throws, which rolls back the page's messages with it.
        if (!stateWritten) throw SQLiteException("Failed to write atomic chat cache target state")
        db.setTransactionSuccessful()
        ChatLocalCacheAtomicWriteResult(
            writtenMessages = affected,
            targetStateWritten = stateWritten,
        )
    } finally {
        db.endTransaction()
    }
}
