/*
 * Trims a target's cached messages to at most maxMessages in one write transaction and reports the
 * before, after and deleted counts. Past the limit it reads a cutoff id, deletes older messages,
 * rereads the bounds and reconciles the target state with them before committing.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.pruneTargetMessagesRecord(
    target: ChatLocalCacheTarget,
    maxMessages: Int
): ChatLocalCachePruneResult? {
    if (!target.validate() || maxMessages <= 0) return null
    val db = database.writableDatabase
    db.beginTransaction()
    return try {
        val before = db.readActualMessageBoundsLocked(target)
        // Within the limit, commit unchanged: 40 messages with max 50 deletes nothing.
        if (before.count <= maxMessages) {
            db.setTransactionSuccessful()
            return ChatLocalCachePruneResult(
                target = target,
                maxMessages = maxMessages,
                beforeCount = before.count,
                afterCount = before.count,
                deletedCount = 0
            )
        }

        val oldestKept = db.readRetentionCutoffMessageIdLocked(target, maxMessages)
        // A non-positive cutoff deletes nothing.
        if (oldestKept <= 0L) {
            db.setTransactionSuccessful()
            return ChatLocalCachePruneResult(
                target = target,
                maxMessages = maxMessages,
                beforeCount = before.count,
                afterCount = before.count,
                deletedCount = 0
            )
        }

        val removed = db.deleteMessagesOlderThanLocked(target, oldestKept)
        // Bounds are reread rather than computed from removed, so afterCount reflects the table.
        val after = db.readActualMessageBoundsLocked(target)
        db.reconcileTargetStateAfterPruneLocked(target, after)
        db.setTransactionSuccessful()
        ChatLocalCachePruneResult(
            target = target,
            maxMessages = maxMessages,
            beforeCount = before.count,
            afterCount = after.count,
            deletedCount = removed
        )
    } finally {
        db.endTransaction()
    }
}
