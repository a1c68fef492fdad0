package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.pruneTargetMessagesRecord(
    target: ChatLocalCacheTarget,
    maxMessages: Int
): ChatLocalCachePruneResult? {
    if (!target.validate() || maxMessages <= 0) return null
    val db = database.writableDatabase
    db.beginTransaction()
    return try {
        val before = readActualMessageBoundsLocked(db, target)
        // The target is already within the limit, so commit and report nothing removed.
        if (before.count <= maxMessages) {
            db.setTransactionSuccessful()
            return ChatLocalCachePruneResult(
                target = target,
                keptLatestCount = maxMessages,
                beforeMessageCount = before.count,
                afterMessageCount = before.count,
                removedMessageCount = 0
            )
        }

        val oldestKept = readRetentionCutoffMessageIdLocked(db, target, maxMessages)
        // A cutoff of zero or less means none was found, so every message is kept.
        if (oldestKept <= 0L) {
            db.setTransactionSuccessful()
            return ChatLocalCachePruneResult(
                target = target,
                keptLatestCount = maxMessages,
                beforeMessageCount = before.count,
                afterMessageCount = before.count,
                removedMessageCount = 0
            )
        }

        val removed = deleteMessagesOlderThanLocked(db, target, oldestKept)
        // Bounds are read again after the delete so the target state is reconciled against the
        // rows that remain.
        val after = readActualMessageBoundsLocked(db, target)
        reconcileTargetStateAfterPruneLocked(db, target, after)
        db.setTransactionSuccessful()
        ChatLocalCachePruneResult(
            target = target,
            keptLatestCount = maxMessages,
            beforeMessageCount = before.count,
            afterMessageCount = after.count,
            removedMessageCount = removed
        )
    } finally {
        db.endTransaction()
    }
}
