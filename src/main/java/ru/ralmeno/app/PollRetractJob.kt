/*
 * Calls retractVote with the owner captured at start; an ok reply carrying a poll is applied,
 * while a not-ok reply shows its error text or a fixed fallback when blank.
 */
package ru.ralmeno.app

/** Retracts the current user's vote in a poll and applies the updated poll. */
internal class PollRetractJob(
    private val pollId: Long,
    private val ownerAtStart: Long,
    private val activity: GrindChatShellActivity,
) {
    suspend fun run() {
        runCatching {
            val response = ChatNativeApiClient.retractVote(pollId, ownerAtStart)
            val poll = response.poll
            if (response.ok && poll != null) {
                activity.applyPollUpdate(poll)
            } else if (!response.ok) {
                activity.showMessageActionUnavailable(response.error.ifBlank { "Не удалось отозвать голос" })
            }
        }.onFailure {
            activity.showMessageActionUnavailable("Ошибка сети")
        }
    }
}
