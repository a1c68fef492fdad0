/*
 * Two modes a target sync reports: deltas only, or rebased.
 */
package ru.ralmeno.app

internal enum class ChatLocalCacheTargetSyncMode {
    DELTA_ONLY,
    REBASED,
}
