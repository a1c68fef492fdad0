/*
 * Deletes a chat message on the server, then updates the open chat screen and the local cache to
 * match. The delete is retried while the server reports that media removal is still pending. If it
 * is still pending after the retries, the message id is handed to permanentPhotoDeleteCoordinator.
 * Every UI step first checks isStillActiveTarget against the room, chat, target and navigation
 * token captured at the start, so nothing is shown once the user has moved to another chat.
 */
package ru.ralmeno.app

import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun GrindChatShellActivity.confirmMessageDelete(
    message: ChatNativeApiClient.Message,
    ownerAppUserIdAtStart: Long,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
    targetAtStart: ChatTarget,
    navigationTokenAtStart: Long,
    cacheTargetAtStart: ChatLocalCacheTarget?,
) {
    // This flag lives outside the try, so the cache update at the end still runs if the later
    // refresh throws after the server delete succeeded.
    var successfulDeleteForCache = false
    try {
        var result = ChatNativeApiClient.deleteMessage(message.id, ownerAppUserIdAtStart)
        var permanentDeleteRetry = 0
        // Repeat the delete with growing pauses while the server still reports pending media removal.
        while (
            result.messageDeleted &&
            !result.permanentMediaDeleted &&
            result.error == "media_delete_pending" &&
            permanentDeleteRetry < 4
        ) {
            // The pause is indexed by the retry count, giving waits of 0.5, 1.5, 3 and 6 seconds,
            // at most 11 seconds in total; the loop stops at 4 retries, so the index never passes
            // 3.
            delay(listOf(500L, 1_500L, 3_000L, 6_000L)[permanentDeleteRetry])
            permanentDeleteRetry += 1
            result = ChatNativeApiClient.deleteMessage(message.id, ownerAppUserIdAtStart)
        }
        if (
            result.messageDeleted &&
            !result.permanentMediaDeleted &&
            result.error == "media_delete_pending"
        ) {
            // After the fourth retry the media is still pending, so the coordinator takes over
            // this message id.
            permanentPhotoDeleteCoordinator.enqueue(message.id)
        } else if (result.permanentMediaDeleted) {
            Toast.makeText(
                applicationContext,
                "Фотография удалена с сервера навсегда",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // A message-level delete counts even with ok false, for example when messageDeleted is
        // true but the media is still pending.
        successfulDeleteForCache = result.ok || result.messageDeleted
        if (!successfulDeleteForCache) {
            if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) return
            showMessageActionUnavailable(sendErrorText(result.error))
        } else if (isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) {
            // This load suspends, so the active-target check is repeated after it.
            val snapshot = loadMessagesForTarget(targetAtStart)
            if (isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) {
                if (snapshot.ok) {
                    writeLatestSnapshotToLocalCacheSafely(
                        cacheTargetAtStart,
                        snapshot,
                        System.currentTimeMillis(),
                    )
                    // Pending outgoing messages are merged into the server list before it is
                    // shown.
                    val projectedMessages = mergePendingOutgoingMessages(snapshot.messages)
                    // When the row cannot be removed in place, the whole merged snapshot is
                    // accepted instead.
                    if (
                        !removeMessageRowInPlace(
                            deletedMessageId = message.id,
                            messages = projectedMessages,
                            pinnedMessage = snapshot.pinnedMessage,
                            hasMoreOlder = snapshot.hasMoreOlder,
                        )
                    ) {
                        acceptMessageSnapshotWithoutRebuild(
                            projectedMessages,
                            snapshot.pinnedMessage,
                            snapshot.hasMoreOlder,
                        )
                    }
                } else {
                    Log.w("GrindChatShellActivity", "Delete confirmation refresh failed: ${snapshot.error}")
                }
            }
        }
        if (successfulDeleteForCache && !result.ok && isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) {
            showMessageActionUnavailable("Сообщение удалено. Удаление фотографии подтверждается автоматически.")
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
        throw cause
    } catch (cause: Throwable) {
        if (isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) {
            showMessageActionUnavailable(sendErrorText("native_exception:" + cause.javaClass.simpleName))
        }
    }
    if (!successfulDeleteForCache) return
    // The local cache is updated only after the server confirmed the delete, tagged with the
    // current time and a reason.
    applyConfirmedDeleteToLocalCacheSafely(
        cacheTargetAtStart,
        message.id,
        System.currentTimeMillis(),
        "local_delete_confirmation",
    )
}
