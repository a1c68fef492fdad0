/*
 * Reads a page of a target's cached messages bounded by a before-id, paging past the unbounded
 * latest read.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.messageRecordsBefore(
    target: ChatLocalCacheTarget,
    beforeMessageId: Long,
    limit: Int
): List<ChatCachedMessageRecord> {
    // Non-positive before-ids give an empty list.
    if (!target.validate() || beforeMessageId <= 0L) return emptyList()
    return database.readableDatabase.queryMessagesLocked(
        target = target,
        beforeMessageId = beforeMessageId,
        limit = limit.coerceAtLeast(1)
    )
}
