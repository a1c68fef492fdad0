/*
 * Coordinates sending one built-in library sticker at a time. enqueue validates the request,
 * writes it to the outgoing queue in a coroutine on the given scope, and reports Queued or Failed
 * through onComplete. A shared requestToken is bumped by every enqueue and cancel. Only the latest
 * request may clear the job and active media id and deliver its callback, and superseded ones end
 * silently. Reachability is sampled once at enqueue time and passed to both the queue write and
 * the result.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChatBuiltInStickerSendCoordinator(
    private val scope: CoroutineScope,
    private val outgoingQueueManager: ChatOutgoingQueueManager,
    private val networkMonitor: ChatNetworkMonitor,
) {
    data class Request(
        val ownerAppUserId: Long,
        val targetType: String,
        val roomId: Long,
        val roomChatId: Long,
        val directUserId: Long,
        val replyToMessageId: Long,
        val createdAt: Long,
        val item: ChatStickerLibraryItem,
    )

    sealed interface Result {
        data class Queued(
            val item: ChatOutgoingQueueItem,
            val onlineAtEnqueue: Boolean,
        ) : Result

        data class Failed(val error: String) : Result
    }

    private var job: Job? = null
    private var activeMediaId: Long? = null
    /**
     * Each enqueue raises this twice, once in cancelInternal and once explicitly, and each cancel
     * raises it once; a launched job compares its captured value against it.
     */
    private var requestToken: Long = 0L

    fun getActiveMediaId(): Long? = activeMediaId

    fun isActive(): Boolean = job?.isActive == true

    fun enqueue(
        request: Request,
        onComplete: (Result) -> Unit,
    ) {
        // clearActive is false because activeMediaId is overwritten just below.
        cancelInternal(clearActive = false)
        val token = ++requestToken
        // A non-positive id stores null; validate later rejects such an item with
        // queue_sticker_library_payload_invalid.
        activeMediaId = request.item.id.takeIf { it > 0L }
        // Connectivity changes after this point do not alter the online flag given to the queue or
        // reported in Queued.
        val onlineAtEnqueue = networkMonitor.canAttemptTransport()
        if (!onlineAtEnqueue) {
            networkMonitor.reportTransportFailure("built_in_sticker_send")
        }
        job = scope.launch {
            val result = runCatching {
                validate(request)?.let { error ->
                    return@runCatching Result.Failed(error)
                }
                val queued = outgoingQueueManager.enqueueBuiltInSticker(
                    ownerAppUserId = request.ownerAppUserId,
                    targetType = request.targetType,
                    roomId = request.roomId,
                    roomChatId = request.roomChatId,
                    directUserId = request.directUserId,
                    replyToMessageId = request.replyToMessageId,
                    createdAt = request.createdAt,
                    online = onlineAtEnqueue,
                    item = request.item,
                )
                // The owner is checked again after the write, so a user switch during it yields
                // owner_changed even though the item is already queued.
                if (ApiClient.cachedUser()?.id != request.ownerAppUserId) {
                    return@runCatching Result.Failed("owner_changed")
                }
                Result.Queued(queued, onlineAtEnqueue)
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown above, so a cancelled job never calls onComplete; other
                // errors use the queue exception's code when non-blank, else queue_write_failed.
                Result.Failed((throwable as? ChatOutgoingMediaQueueException)?.code?.takeIf { it.isNotBlank() } ?: "queue_write_failed")
            }
            // A newer enqueue or cancel superseded this request; drop its result.
            if (token != requestToken) {
                return@launch
            }
            job = null
            activeMediaId = null
            onComplete(result)
        }
    }

    fun cancel() {
        cancelInternal(clearActive = true)
    }

    private fun cancelInternal(clearActive: Boolean) {
        requestToken += 1L
        job?.cancel()
        job = null
        if (clearActive) activeMediaId = null
    }

    private fun validate(request: Request): String? {
        // A non-positive owner id fails here even if it matched the cached user.
        if (request.ownerAppUserId <= 0L || ApiClient.cachedUser()?.id != request.ownerAppUserId) {
            return "owner_changed"
        }
        if (request.item.id <= 0L || ChatOutgoingStickerLibraryPayload.fromLibraryItem(request.item) == null) {
            return "queue_sticker_library_payload_invalid"
        }
        return null
    }
}
