/*
 * Sends the chosen option ids to votePoll with the owner captured at start; an ok reply carrying a
 * poll is applied, a not-ok reply shows its error or a fixed fallback, and an ok reply without a
 * poll shows nothing.
 */
package ru.ralmeno.app

/** Submits a poll vote for the selected options and applies the updated poll. */
internal class PollVoteJob(
    private val pollId: Long,
    private val optionIds: List<Int>,
    private val ownerAtStart: Long,
    private val activity: GrindChatShellActivity,
) {
    suspend fun run() {
        runCatching {
            val response = ChatNativeApiClient.votePoll(pollId, optionIds, ownerAtStart)
            val poll = response.poll
            if (response.ok && poll != null) {
                activity.applyPollUpdate(poll)
            } else if (!response.ok) {
                activity.showMessageActionUnavailable(response.error.ifBlank { "Не удалось проголосовать" })
            }
        }.onFailure {
            activity.showMessageActionUnavailable("Ошибка сети")
        }
    }
}
