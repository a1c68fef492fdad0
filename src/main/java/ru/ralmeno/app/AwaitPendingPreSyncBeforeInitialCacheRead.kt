/*
 * Suspends on ChatGlobalMessageNotifier's active-section pre-sync await for the starting owner and
 * cache target, returning its result.
 */
package ru.ralmeno.app

private suspend fun awaitPendingPreSyncBeforeInitialCacheRead(
    ownerAtStart: Long,
    cacheTargetAtStart: ChatLocalCacheTarget
): ChatActiveSectionPreSyncAwaitResult {
    return ChatGlobalMessageNotifier.awaitActiveSectionPreSyncForOpen(
        appUserId = ownerAtStart,
        target = cacheTargetAtStart
    )
}
