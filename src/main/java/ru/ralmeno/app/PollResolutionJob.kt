package ru.ralmeno.app

/**
 * Resolves the poll attached to a message and caches it by poll id, the key its cards read. Message
 * ids are counted apart from poll ids, so a message id in that map could stand for another poll.
 */
internal class PollResolutionJob(
    private val messageId: Long,
    private val ownerAtStart: Long,
    private val activity: GrindChatShellActivity,
) {
    suspend fun run() {
        runCatching {
            val response = ChatNativeApiClient.fetchPoll(messageId = messageId, expectedOwnerAppUserId = ownerAtStart)
            val poll = response.poll
            if (response.ok && poll != null) {
                activity.resolvedPollMemoryCache[poll.id] = poll
                activity.applyPollUpdate(poll)
            }
        }
        // Reached on every outcome because failures are swallowed above.
        activity.pendingPollResolutionIds.remove(messageId)
    }
}
