/*
 * Reads a target's message page and its state in one transaction, then classifies how well the two
 * agree for the snapshot.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.readConversationSnapshotRecord(
    target: ChatLocalCacheTarget,
    limit: Int
): ChatCachedConversationSnapshot? {
    if (!target.validate()) return null
    val db = database.readableDatabase
    // Messages and state are read from one handle within one transaction.
    db.beginTransaction()
    val (messages, state) = try {
        db.queryMessagesLocked(
            target = target,
            beforeMessageId = null,
            limit = limit.coerceAtLeast(1)
        ) to db.readTargetStateLocked(target)
    } finally {
        // Only reads run inside, so ending without setTransactionSuccessful discards no changes.
        db.endTransaction()
    }
    return ChatCachedConversationSnapshot(
        target = target,
        messages = messages.toList(),
        targetState = state,
        integrity = classifySnapshotIntegrity(messages, state)
    )
}
