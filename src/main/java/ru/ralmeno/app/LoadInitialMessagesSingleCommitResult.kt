/*
 * Resolves the network state, waiting at most 3.5 seconds, and hands it to the initial open
 * coordinator along with the owner, cache target and anchor message; the coordinator's result is
 * returned unchanged.
 */
package ru.ralmeno.app

internal suspend fun GrindChatShellActivity.loadInitialMessagesSingleCommitResult(
    unreadResume: ChatUnreadResumePolicy.Decision,
    ownerAtStart: Long,
    cacheTarget: ChatLocalCacheTarget,
    aroundMessageId: Long
): ChatInitialMessageOpenCoordinator.Result {
    val networkSnapshot = chatNetworkMonitor.resolveForInitialOpen(
        timeoutMs = 3_500L
    )
    return initialMessageOpenCoordinator.open(
        ChatInitialMessageOpenCoordinator.Request(
            ownerAppUserId = ownerAtStart,
            target = cacheTarget,
            networkState = networkSnapshot.state,
            aroundMessageId = aroundMessageId,
            resumeUnreadMessageId = unreadResume.firstUnreadMessageId
                .takeIf { unreadResume.enabled },
            networkReason = networkSnapshot.reason
        )
    )
}
