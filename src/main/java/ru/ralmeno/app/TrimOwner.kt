/*
 * Under the cache lock, ensures the owner's entries are loaded and then trims them; non-positive
 * ids return at once.
 */
package ru.ralmeno.app

internal suspend fun trimOwner(
    cache: ChatMessageMediaDiskCache,
    ownerAppUserId: Long,
) {
    if (ownerAppUserId <= 0L) return
    synchronized(cache.lock) {
        cache.ensureLoadedLocked(ownerAppUserId)
        cache.trimLocked(ownerAppUserId, true)
    }
}
