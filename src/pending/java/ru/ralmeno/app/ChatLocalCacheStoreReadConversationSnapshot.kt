package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.readConversationSnapshotRecord(
    target: ChatLocalCacheTarget,
    limit: Int
): ChatCachedConversationSnapshot? {
    if (!target.validate()) return null
    val db = database.readableDatabase
    // Messages and state are read from one handle without a transaction.
    val messages = queryMessagesLocked(
        db = db,
        target = target,
        beforeMessageId = null,
        limit = limit.coerceAtLeast(1)
    )
    val state = readTargetStateLocked(db, target)
    return ChatCachedConversationSnapshot(
        target = target,
        messages = messages.toList(),
        state = state,
        integrity = classifySnapshotIntegrity(messages, state)
    )
}
