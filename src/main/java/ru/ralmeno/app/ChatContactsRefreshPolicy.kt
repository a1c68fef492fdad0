/*
 * Refresh is needed when forced, when any input is zero or negative, or when the age falls outside
 * 0 until maxAgeMs.
 */
package ru.ralmeno.app

object ChatContactsRefreshPolicy {
    fun shouldRefresh(
        cacheUpdatedAt: Long,
        nowMs: Long,
        maxAgeMs: Long,
        force: Boolean
    ): Boolean {
        if (force) return true
        if (cacheUpdatedAt <= 0L || nowMs <= 0L || maxAgeMs <= 0L) return true
        val age = nowMs - cacheUpdatedAt
        return age !in 0 until maxAgeMs
    }
}
