/*
 * Upserts cached messages for one chat target in a single transaction. If a state row already
 * exists for the target, it then widens that row's newest and oldest loaded message ids and its
 * cache timestamp to cover the new records. Returns the count reported by upsertMessagesLocked.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatLocalCacheStore.upsertMessages(
    target: ChatLocalCacheTarget,
    records: List<ChatCachedMessageRecord>,
): Int = withContext(Dispatchers.IO) {
    // An invalid target or an empty list returns 0 without opening the database.
    if (!target.validate() || records.isEmpty()) return@withContext 0
    val db = database.writableDatabase
    db.beginTransaction()
    try {
        val affected = db.upsertMessagesLocked(target, records)
        val previous = db.readTargetStateLocked(target)
        if (previous != null && records.isNotEmpty()) {
            // Only positive ids count. For a stored range 50..100 and new ids 0, 40 and 120, maxId
            // is 120 and minId is 40, which gives 40..120. If no id is positive, maxId stays 0 and
            // the state is left alone.
            val maxId = records.map { it.messageId }.filter { it > 0L }.maxOrNull() ?: 0L
            val minId = records.map { it.messageId }.filter { it > 0L }.minOrNull() ?: 0L
            // Widen the stored loaded-message range so it also covers the new records.
            if (maxId > 0L) {
                val merged = previous.copy(
                    newestLoadedMessageId = maxOf(previous.newestLoadedMessageId, maxId),
                    oldestLoadedMessageId = when {
                        // An oldest id of zero or below counts as unset, so minId replaces it
                        // instead of going through minOf.
                        previous.oldestLoadedMessageId <= 0L -> minId
                        else -> minOf(previous.oldestLoadedMessageId, minId)
                    },
                    cacheUpdatedAt = maxOf(
                        previous.cacheUpdatedAt,
                        records.maxOfOrNull { it.cacheUpdatedAt } ?: previous.cacheUpdatedAt,
                    ),
                )
                if (merged != previous) db.upsertTargetStateLocked(merged)
            }
        }
        db.setTransactionSuccessful()
        affected
    } finally {
        db.endTransaction()
    }
}
