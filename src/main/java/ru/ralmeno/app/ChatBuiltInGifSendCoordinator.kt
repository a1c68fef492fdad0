/*
 * Queues a built-in library GIF for sending to a chat and reports the outcome through a callback,
 * one request at a time. Each enqueue cancels the previous job and bumps a shared token. The
 * launched coroutine validates the request, writes it through ChatOutgoingQueueManager and
 * rechecks the signed-in user. It delivers Queued or Failed only if its token is still current.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatBuiltInGifSendCoordinator(
    private val scope: CoroutineScope,
    private val outgoingQueueManager: ChatOutgoingQueueManager,
    private val networkMonitor: ChatNetworkMonitor
) {
    data class Request(
        val ownerAppUserId: Long,
        val targetType: String,
        val roomId: Long,
        val roomChatId: Long,
        val directUserId: Long,
        val replyToMessageId: Long,
        val createdAt: Long,
        val item: ChatGifLibraryItem
    )

    sealed interface Result {
        data class Queued(
            val item: ChatOutgoingQueueItem,
            val onlineAtEnqueue: Boolean
        ) : Result
        data class Failed(val error: String) : Result
    }

    private var job: Job? = null
    private var requestToken = 0L
    /**
     * Id of the library item being queued, or null when nothing is in flight or the id is not
     * positive; cleared on completion or cancel().
     */
    var activeMediaId: Long? = null
        private set

    val isActive: Boolean
        get() = job?.isActive == true

    fun enqueue(
        request: Request,
        onComplete: (Result) -> Unit
    ) {
        // The earlier media id is not cleared here because it is overwritten just below.
        cancelInternal(clearActiveMedia = false)
        val token = ++requestToken
        // An id of 0 or below gives null, so item.id = 0 leaves activeMediaId null.
        val mediaId = request.item.id.takeIf { it > 0L }
        activeMediaId = mediaId
        // Connectivity is sampled once before launching, and that value goes both to the queue
        // write and into Queued.
        val onlineAtEnqueue = networkMonitor.canAttemptTransport()
        if (!onlineAtEnqueue) {
            networkMonitor.reportTransportFailure("built_in_gif_send")
        }

        job = scope.launch {
            val result = runCatching {
                val validationError = validate(request)
                if (validationError != null) {
                    return@runCatching Result.Failed(validationError)
                }
                val item = outgoingQueueManager.enqueueBuiltInGif(
                    ownerAppUserId = request.ownerAppUserId,
                    targetType = request.targetType,
                    roomId = request.roomId,
                    roomChatId = request.roomChatId,
                    directUserId = request.directUserId,
                    replyToMessageId = request.replyToMessageId,
                    createdAt = request.createdAt,
                    online = onlineAtEnqueue,
                    item = request.item
                )
                // The user is checked again after the suspending write. A mismatch reports
                // owner_changed even though the item was already enqueued.
                val currentUserId = ApiClient.cachedUser()?.id ?: 0
                if (currentUserId != request.ownerAppUserId) {
                    return@runCatching Result.Failed("owner_changed")
                }
                Result.Queued(item = item, onlineAtEnqueue = onlineAtEnqueue)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // Any other error maps to the exception's non-blank code, otherwise to
                // queue_write_failed.
                val code = (error as? ChatOutgoingMediaQueueException)?.code
                Result.Failed(code?.takeIf { it.isNotBlank() } ?: "queue_write_failed")
            }
            // A newer enqueue or cancel has superseded this request.
            if (token != requestToken) return@launch
            job = null
            activeMediaId = null
            onComplete(result)
        }
    }

    fun cancel() {
        cancelInternal(clearActiveMedia = true)
    }

    private fun cancelInternal(clearActiveMedia: Boolean) {
        // Bumping the token makes a coroutine that finishes despite job cancellation drop its
        // result instead of calling onComplete.
        requestToken++
        job?.cancel()
        job = null
        if (clearActiveMedia) {
            activeMediaId = null
        }
    }

    private fun validate(request: Request): String? {
        val currentUserId = ApiClient.cachedUser()?.id ?: 0
        // A missing cached user counts as id 0, so owner 42 with nobody signed in returns
        // owner_changed.
        if (request.ownerAppUserId <= 0 || currentUserId != request.ownerAppUserId) {
            return "owner_changed"
        }
        if (request.item.id <= 0) {
            return "queue_library_media_payload_invalid"
        }
        if (ChatOutgoingLibraryMediaPayload.fromLibraryItem(request.item) == null) {
            return "queue_library_media_payload_invalid"
        }
        return null
    }
}
