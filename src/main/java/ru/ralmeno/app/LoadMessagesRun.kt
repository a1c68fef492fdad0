/*
 * Runs one message load for a chat target. Initial mode hands all the work to the single-commit
 * path. Other modes fetch the messages and drop the result if a newer request token has replaced
 * this one. On failure they stay silent when messages are already shown and show an error
 * otherwise. On success they render, handle any pending push highlight and write the snapshot to
 * the local cache.
 */
package ru.ralmeno.app

import android.util.Log
import java.util.concurrent.CancellationException
import ru.ralmeno.app.ChatNativeApiClient.Room
import ru.ralmeno.app.ChatNativeApiClient.RoomChat
import ru.ralmeno.app.GrindChatShellActivity.MessageRenderMode

internal suspend fun GrindChatShellActivity.runLoadMessages(
    mode: MessageRenderMode,
    effectiveRoom: Room,
    chat: RoomChat,
    target: ChatTarget,
    cacheTarget: ChatLocalCacheTarget,
    ownerToken: Long,
    requestToken: Long,
    navigationToken: Long
) {
    try {
        if (mode == MessageRenderMode.INITIAL) {
            loadInitialMessagesSingleCommit(
                effectiveRoom = effectiveRoom,
                chat = chat,
                target = target,
                cacheTarget = cacheTarget,
                ownerToken = ownerToken,
                requestToken = requestToken,
                navigationToken = navigationToken
            )
            return
        }

        val loadResult = loadMessagesForTarget(target)
        // A newer load has started, so this result is stale and is discarded without touching the
        // UI.
        if (requestToken != loadMessagesRequestToken) return

        if (!loadResult.ok) {
            if (handleTerminalActiveTargetFailure(effectiveRoom, chat, target, loadResult.error, "message_refresh", mode == MessageRenderMode.INITIAL)) return
            // A background refresh that fails while messages are on screen keeps them and only
            // logs the error.
            if (mode != MessageRenderMode.INITIAL && hasVisibleMessages(effectiveRoom, chat)) {
                Log.w("GrindChatShellActivity", "Silent message refresh failed: ${loadResult.error}")
                return
            }
            showMessagesError(effectiveRoom, chat, loadResult.error)
            return
        }

        loadQueuedOutgoingMessagesForTarget(target)
        showMessages(
            effectiveRoom,
            chat,
            loadResult.messages,
            loadResult.hasMoreOlder,
            mode,
            loadResult.pinnedMessage
        )
        handlePendingPushHighlight(effectiveRoom, chat)
        // The current wall-clock time is stored as the sync time of this cached snapshot.
        writeLatestSnapshotToLocalCacheSafely(
            target = cacheTarget,
            result = loadResult,
            syncedAt = System.currentTimeMillis()
        )
    } catch (t: Throwable) {
        // Cancellation is rethrown so that it stops the coroutine instead of being shown as a load
        // error.
        if (t is CancellationException) throw t
        if (mode == MessageRenderMode.INITIAL) {
            // Initial loads check the navigation token, owner and target as well as the request
            // token before reporting anything.
            if (!isInitialLoadStillCurrent(requestToken, navigationToken, ownerToken, target)) return
        } else if (requestToken != loadMessagesRequestToken) {
            return
        }
        Log.e("GrindChatShellActivity", "Native exception while loading messages", t)
        // An error replaces the screen only for initial loads or when no messages are visible.
        if (mode == MessageRenderMode.INITIAL || !hasVisibleMessages(effectiveRoom, chat)) {
            val detail = "native_exception:${t.javaClass.simpleName}"
            showMessagesError(effectiveRoom, chat, detail)
        }
    }
}
