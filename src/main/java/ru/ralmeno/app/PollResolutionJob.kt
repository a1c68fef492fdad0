package ru.ralmeno.app

/** Resolves the poll attached to a message and caches it by message id and poll id. */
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
                activity.resolvedPollByMessageId[messageId] = poll
                activity.resolvedPollMemoryCache[poll.id] = poll
                activity.applyPollUpdate(poll)
            }
        }
        // Reached on every outcome because failures are swallowed above.
        activity.pendingPollResolutionIds.remove(messageId)
    }
}
