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
    // Non-positive timestamps reject the whole page.
    if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
        return@withContext ChatLocalCacheAtomicWriteResult(
            insertedOrUpdatedRows = 0,
            stateWritten = false,
        )
    }
    // Same filtering as the latest snapshot, so an empty page still updates the state.
    val cleanRecords = records.filter { matchesTarget(it, target) && it.messageId > 0L }
    val db = database.writableDatabase
    db.beginTransaction()
    try {
        val previous = readTargetStateLocked(db, target)
        // Read before the upsert, while bounds are read after it and include this page.
        val existingIntegrity = readTargetIntegrityLocked(db, target, previous)
        val affected = upsertMessagesLocked(db, target, cleanRecords, replaceContent = true)
        val previousBounds = readActualMessageBoundsLocked(db, target)
        val updatedState = buildOlderState(
            target = target,
            records = cleanRecords,
            previous = previous,
            existingIntegrity = existingIntegrity,
            previousBounds = previousBounds,
            cacheUpdatedAt = cacheUpdatedAt,
            hasMoreOlder = hasMoreOlder,
        )
        val stateWritten = upsertTargetStateLocked(db, updatedState)
        // Throwing here rolls back the page's message rows too.
        if (!stateWritten) throw SQLiteException("Failed to write atomic chat cache target state")
        db.setTransactionSuccessful()
        ChatLocalCacheAtomicWriteResult(
            insertedOrUpdatedRows = affected,
            stateWritten = stateWritten,
        )
    } finally {
        db.endTransaction()
    }
}
