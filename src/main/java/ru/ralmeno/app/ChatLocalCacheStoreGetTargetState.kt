/*
 * Reads a target's cached state row, giving null when the target fails validation.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.getTargetStateRecord(target: ChatLocalCacheTarget): ChatCachedTargetState? {
    if (!target.validate()) return null
    return database.readableDatabase.readTargetStateLocked(target)
}
