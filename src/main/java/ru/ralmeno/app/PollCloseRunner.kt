package ru.ralmeno.app

class PollCloseRunner(
    private val activity: GrindChatShellActivity,
    private val pollId: Long,
    private val ownerAtStart: Long
) {
    /**
     * Closes the poll as the owner captured at start. A successful reply without a poll leaves the
     * screen unchanged.
     */
    suspend fun run() {
        try {
            val result = ChatNativeApiClient.closePoll(pollId, ownerAtStart)
            if (result.ok && result.poll != null) activity.applyPollUpdate(result.poll)
            else if (!result.ok) activity.showMessageActionUnavailable(result.error.ifBlank { "Не удалось завершить опрос" })
        } catch (e: Throwable) {
            // Any failure while closing or applying the poll is reported as a network error
            activity.showMessageActionUnavailable("Ошибка сети")
        }
    }
}
