/*
 * Waits for a text message's write-ahead entry to be durably stored in the outgoing queue, then
 * reflects it in the chat and starts sending. After the await, it returns if the local cache owner
 * has changed. Otherwise, in the still-active chat, it retires the composer text, reply preview
 * and mentions, and adds an optimistic row keyed by the queue item's local id. It drains the queue
 * only when the device was online at enqueue and still is. Failures are logged and reported
 * according to whether the durable commit had finished, and the finally block releases the busy
 * state even on early return.
 */
package ru.ralmeno.app

import android.util.Log
import android.widget.EditText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.job
import kotlin.coroutines.coroutineContext

internal suspend fun GrindChatShellActivity.enqueueTextMessageDurablyCoroutine(
    durableEnqueue: Deferred<ChatOutgoingQueueItem>,
    ownerAppUserId: Long,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
    targetAtStart: ChatTarget,
    input: EditText,
    composerTextAtEnqueue: String,
    replyId: Long,
    reply: ChatNativeApiClient.Message?,
    onlineAtEnqueue: Boolean,
) {
    // This flag separates a failed write-ahead from a failure after the message was already
    // stored, which picks the log and user message.
    var committed = false
    try {
        val queuedItem = durableEnqueue.await()
        committed = true
        outgoingQueueDebugLog(
            "text write-ahead committed localId=${queuedItem.localId} status=${queuedItem.status}",
        )

        if (currentLocalCacheOwnerAppUserId() != ownerAppUserId) return
        // The UI is only touched while the chat that queued the message is still active.
        if (isStillActiveTarget(room, chat, targetAtStart)) {
            val currentInput = composerInput ?: input
            // Reply and mention state is cleared only when the composer text actually changed.
            val composerTextChanged = retireDurablyCommittedComposerText(
                currentInput,
                composerTextAtEnqueue,
            )
            if (composerTextChanged) {
                // A pending reply id of 0 or less counts as 0, so with replyId 0 and no pending
                // reply the check matches.
                val pendingReplyId = pendingReplyMessage?.id?.takeIf { it > 0L } ?: 0L
                if (pendingReplyId == replyId || pendingRecreationReplyMessageId == replyId) {
                    pendingReplyMessage = null
                    pendingRecreationReplyMessageId = 0L
                    hideReplyPreviewInPlace()
                }
                mentionComposerController.clear()
                claimImeBottomForActiveComposer()
            }

            // A local id already present is skipped, so one queued item never gets two optimistic
            // rows.
            if (pendingOutgoingMessages.containsKey(queuedItem.localId)) {
                outgoingQueueDebugLog("duplicate local_id skipped localId=${queuedItem.localId}")
            } else {
                val optimisticMessage = buildOptimisticOutgoingMessage(queuedItem, reply)
                pendingOutgoingMessages[queuedItem.localId] = GrindChatShellActivity.PendingOutgoingMessage(
                    optimisticMessage,
                    queuedItem.serverMessageId,
                )
                outgoingQueueDebugLog(
                    "optimistic row created after durable commit localId=${queuedItem.localId}",
                )
                val mergedMessages = mergePendingOutgoingMessages(currentMessages)
                // If the row cannot be appended in place, the merged list is accepted as the
                // current snapshot instead.
                if (!appendPendingOutgoingMessageInPlace(room, chat, queuedItem.localId, mergedMessages)) {
                    acceptMessageSnapshotWithoutRebuild(mergedMessages)
                }
            }
        }
        if (onlineAtEnqueue && chatNetworkMonitor.isOnline()) {
            drainOutgoingQueueIfPossible("text_queued_online")
        }
    } catch (throwable: Throwable) {
        // Cancellation propagates rather than being reported as a queue failure.
        if (throwable is CancellationException) throw throwable
        Log.w(
            "GrindChatShellActivity",
            if (committed) "Durable outgoing text processing failed" else "Outgoing text write-ahead failed",
            throwable,
        )
        if (isStillActiveTarget(room, chat, targetAtStart)) {
            showMessageActionUnavailable(
                if (committed) {
                    "Сообщение сохранено и будет отправлено позже"
                } else {
                    "Не удалось сохранить сообщение в очередь"
                },
            )
        }
    } finally {
        // Only the send job that still owns the busy state clears it.
        if (sendJob === coroutineContext.job) {
            setSendingMessageState(false)
        }
    }
}
