/*
 * Holds one queue item with its failure cause and retry time; run passes them to
 * recoverInterruptedSending, converting the cause through interruptedClaimError, and returns that
 * call's Boolean unchanged.
 */
package ru.ralmeno.app

internal class InterruptedClaimRecoveryJob(
    private val activity: GrindChatShellActivity,
    private val ownerAppUserId: Long,
    private val item: ChatOutgoingQueueItem,
    private val cause: Throwable,
    private val retryAt: Long,
) {
    suspend fun run(): Boolean =
        activity.outgoingQueueManager.recoverInterruptedSending(
            ownerAppUserId = ownerAppUserId,
            localId = item.localId,
            error = ChatOutgoingQueueDrainPolicy.interruptedClaimError(cause),
            nextRetryAt = retryAt,
        )
}
