/*
 * Decides whether cached data is stale: when forced, when any input is non-positive, or when the
 * age is negative or at least maxAgeMs.
 */
package ru.ralmeno.app

object ChatDirectoryRefreshPolicy {
    fun shouldRefresh(
        cacheUpdatedAt: Long,
        nowMs: Long,
        maxAgeMs: Long,
        force: Boolean,
    ): Boolean {
        if (force) return true
        if (cacheUpdatedAt <= 0L || nowMs <= 0L || maxAgeMs <= 0L) return true
        val age = nowMs - cacheUpdatedAt
        // A negative age is treated as stale. For example, cacheUpdatedAt 1000 and nowMs 500 give
        // age -500, so this returns true.
        return age < 0L || age >= maxAgeMs
    }
}
