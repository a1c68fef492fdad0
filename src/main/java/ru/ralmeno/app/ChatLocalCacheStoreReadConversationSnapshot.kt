package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.readConversationSnapshotRecord(
    target: ChatLocalCacheTarget,
    limit: Int
): ChatCachedConversationSnapshot? {
    if (!target.validate()) return null
    val db = database.readableDatabase
    // Messages and state are read from one handle without a transaction.
    val messages = db.queryMessagesLocked(
        target = target,
        beforeMessageId = null,
        limit = limit.coerceAtLeast(1)
    )
    val state = db.readTargetStateLocked(target)
    return ChatCachedConversationSnapshot(
        target = target,
        messages = messages.toList(),
        targetState = state,
        integrity = classifySnapshotIntegrity(messages, state)
    )
}
