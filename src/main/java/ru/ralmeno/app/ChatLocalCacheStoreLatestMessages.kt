/*
 * Reads a target's cached messages with no before-id bound; invalid targets give an empty list,
 * and a limit below one becomes one.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.latestMessageRecords(target: ChatLocalCacheTarget, limit: Int): List<ChatCachedMessageRecord> {
    if (!target.validate()) return emptyList()
    return database.readableDatabase.queryMessagesLocked(
        target = target,
        beforeMessageId = null,
        limit = limit.coerceAtLeast(1)
    )
}
