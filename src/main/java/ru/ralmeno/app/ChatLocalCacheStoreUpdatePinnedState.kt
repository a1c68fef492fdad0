/*
 * Replaces the pin fields of an existing target state row in one write transaction; it returns
 * false for invalid input or a missing row.
 */
package ru.ralmeno.app

import android.database.sqlite.SQLiteException

internal suspend fun ChatLocalCacheStore.updatePinnedStateRecord(
    target: ChatLocalCacheTarget,
    pinnedMessageId: Long,
    cacheUpdatedAt: Long,
    pinnedAuthor: String,
    pinnedText: String
): Boolean {
    // Id 0 means no pin; negative ids and non-positive timestamps are rejected.
    if (!target.validate() || pinnedMessageId < 0L || cacheUpdatedAt <= 0L) return false
    // A cleared pin (id 0) must not carry author or text.
    if (pinnedMessageId == 0L && (pinnedAuthor.isNotEmpty() || pinnedText.isNotEmpty())) return false
    val db = database.writableDatabase
    db.beginTransaction()
    return try {
        val existing = db.readTargetStateLocked(target) ?: return false
        // The timestamp keeps the larger value, e.g. existing 500 and new 300 keeps 500.
        val next = existing.copy(
            pinnedMessageId = pinnedMessageId,
            pinnedAuthor = pinnedAuthor,
            pinnedText = pinnedText,
            cacheUpdatedAt = maxOf(existing.cacheUpdatedAt, cacheUpdatedAt),
        )
        // Throwing skips setTransactionSuccessful, so finally rolls the transaction back.
        if (!db.upsertTargetStateLocked(next)) throw SQLiteException("Failed to update cached pinned message state")
        db.setTransactionSuccessful()
        true
    } finally {
        db.endTransaction()
    }
}
