/*
 * Removes all cached state for one owner: maps, verified keys and in-flight jobs are dropped under
 * the cache lock, then the captured jobs are cancelled and the owner's directory deleted.
 */
package ru.ralmeno.app

internal suspend fun clearOwner(
    cache: ChatMessageMediaDiskCache,
    ownerAppUserId: Long,
) {
    if (ownerAppUserId <= 0L) return
    ChatMessageMediaDiskCache.invalidateOwner(ownerAppUserId)
    val jobs = synchronized(cache.lock) {
        cache.entriesByOwner.remove(ownerAppUserId)
        cache.loadedOwnerGenerations.remove(ownerAppUserId)
        cache.lastIndexWriteAtByOwner.remove(ownerAppUserId)
        cache.verifiedContent.removeAll { it.startsWith("$ownerAppUserId:") }
        val prefix = "$ownerAppUserId:"
        val cancelled = cache.inFlight.filterKeys { it.startsWith(prefix) }.values.toList()
        cache.inFlight.keys.removeAll { it.startsWith(prefix) }
        cancelled
    }
    // Jobs are cancelled after the lock is released, from the list captured inside it.
    jobs.forEach { it.cancel() }
    cache.safeOwnerDirectory(ownerAppUserId, false)?.deleteRecursively()
}
