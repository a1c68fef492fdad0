/*
 * Hands outgoing chat texts to a ChatOutgoingQueueManager on a background coroutine scope and
 * returns a Deferred that completes with the queued item. The companion keeps one process-wide
 * instance, so all callers share the same queue manager and scope. Because enqueue starts
 * UNDISPATCHED, the queue call runs in the caller's thread up to its first suspension point.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

internal class ChatOutgoingTextWriteAheadCoordinator private constructor(context: Context) {
    data class Request(
      val ownerAppUserId: Long,
      val targetType: String,
      val roomId: Long,
      val roomChatId: Long,
      val directUserId: Long,
      val text: String,
      val replyToMessageId: Long,
      val mentionUserIds: List<Long>,
      val createdAt: Long,
      val onlineAtEnqueue: Boolean,
    )

    private val queueManager = ChatOutgoingQueueManager(context.applicationContext)
    /**
     * With SupervisorJob, one failed enqueue does not cancel the scope or other pending enqueues;
     * its exception stays in that Deferred and is rethrown on await.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal fun enqueue(request: Request): Deferred<ChatOutgoingQueueItem?> =
      scope.async(start = CoroutineStart.UNDISPATCHED) {
        queueManager.enqueueText(
          ownerAppUserId = request.ownerAppUserId,
          targetType = request.targetType,
          roomId = request.roomId,
          roomChatId = request.roomChatId,
          directUserId = request.directUserId,
          text = request.text,
          replyToMessageId = request.replyToMessageId,
          mentionUserIds = request.mentionUserIds,
          createdAt = request.createdAt,
          online = request.onlineAtEnqueue,
        )
      }

    companion object {
        @Volatile private var instance: ChatOutgoingTextWriteAheadCoordinator? = null

        /**
         * Double-checked locking over the volatile field builds the instance once; the context
         * passed on later calls is ignored.
         */
        internal fun get(context: Context): ChatOutgoingTextWriteAheadCoordinator =
          instance ?: synchronized(this) {
              instance ?: ChatOutgoingTextWriteAheadCoordinator(context.applicationContext).also {
                  instance = it
              }
          }
    }
}
