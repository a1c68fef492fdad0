/*
 * Checks for a message tombstone under a target; invalid targets or non-positive message ids
 * answer false.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.hasTombstoneRecord(target: ChatLocalCacheTarget, messageId: Long): Boolean {
    if (!target.validate() || messageId <= 0L) return false
    return database.readableDatabase.hasTombstoneLocked(target, messageId)
}
