/*
 * Sends one reaction toggle for a message to the server, then brings the shown chat in line with
 * the outcome. After each suspension it checks that the same room, chat, target and navigation
 * token are still active, and drops the result if they are not. On failure or an exception it
 * restores the previous messages and pinned message and shows an error. On success it refreshes
 * the target and writes the confirmed message to the local cache. The finally block clears the job
 * entry and may replay a key queued for the same message.
 */
package ru.ralmeno.app

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * The AtStart parameters hold the state from when the request began, so later checks compare
 * against it; previousMessages and previousPinnedMessage are the snapshot used for rollback.
 */
internal suspend fun GrindChatShellActivity.toggleMessageReactionRequest(
    message: ChatNativeApiClient.Message,
    cleanKey: String,
    ownerAppUserIdAtStart: Long,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
    targetAtStart: ChatTarget,
    navigationTokenAtStart: Long,
    cacheTargetAtStart: ChatLocalCacheTarget?,
    previousMessages: MutableList<ChatNativeApiClient.Message>,
    previousPinnedMessage: ChatNativeApiClient.PinnedMessage?
) {
    try {
        val result = ChatNativeApiClient.toggleReaction(
            message.id,
            cleanKey,
            ownerAppUserIdAtStart
        )
        // Navigation may have changed while the call was suspended; returning here leaves the UI
        // alone, but the finally block still runs.
        if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) return@toggleMessageReactionRequest

        if (!result.ok) {
            // Dropping the queued key on failure means nothing is replayed after the rollback.
            pendingReactionKeys.remove(message.id)
            updateMessageReactionInPlace(room, chat, message.id, previousMessages, previousPinnedMessage)
            showMessageActionUnavailable(sendErrorText(result.error))
            return@toggleMessageReactionRequest
        }

        val confirmedRefresh = loadMessagesForTarget(targetAtStart)
        if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)) return@toggleMessageReactionRequest

        if (confirmedRefresh.ok) {
            val confirmedMessages = mergeRefreshWithLoadedHistory(confirmedRefresh.messages)
            val confirmedPinnedMessage = confirmedRefresh.pinnedMessage
            val confirmedHasMoreOlder = hasMoreOlderAfterRefresh(confirmedRefresh.hasMoreOlder)
            val confirmedSignature = messageSignature(confirmedMessages, confirmedPinnedMessage)
            // The view is updated only when the signature or the older-history flag differs from
            // what is shown.
            if (
                confirmedSignature != lastMessageSignature ||
                confirmedHasMoreOlder != currentHasMoreOlder
            ) {
                currentHasMoreOlder = confirmedHasMoreOlder
                currentPinnedMessage = confirmedPinnedMessage
                val inPlace = updateMessageReactionInPlace(
                    room = room,
                    chat = chat,
                    messageId = message.id,
                    messages = confirmedMessages,
                    pinnedMessage = confirmedPinnedMessage,
                    hasMoreOlder = confirmedHasMoreOlder
                )
                // When the in-place update reports false, the full snapshot is accepted instead.
                if (!inPlace) {
                    acceptMessageSnapshotWithoutRebuild(
                        messages = confirmedMessages,
                        pinnedMessage = confirmedPinnedMessage,
                        hasMoreOlder = confirmedHasMoreOlder
                    )
                }
            }
            // A non-positive id from the server falls back to the original, e.g. 0 becomes
            // message.id.
            val confirmedMessageId = result.messageId.takeIf { it > 0L } ?: message.id
            // Only the single confirmed message is cached, looked up in the raw refresh list
            // rather than the merged one; nothing is written if it is absent.
            confirmedRefresh.messages.firstOrNull { it.id == confirmedMessageId }?.let { confirmedMessage ->
                writeConfirmedMessagesToLocalCacheSafely(
                    target = cacheTargetAtStart,
                    messages = listOf(confirmedMessage),
                    observedAtMillis = System.currentTimeMillis()
                )
            }
        } else {
            // A failed refresh is only logged, so the optimistic state stays on screen.
            Log.w("GrindChatShellActivity", "Reaction confirmation refresh failed: ${confirmedRefresh.error}")
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is caught before Throwable, so it neither rolls back nor shows an error,
        // and it is not rethrown.
        Log.d("GrindChatShellActivity", "Reaction request cancelled")
    } catch (t: Throwable) {
        // Rollback and the error message happen only if the user is still on the same target.
        if (isStillActiveTarget(
                room = room,
                chat = chat,
                target = targetAtStart,
                navigationToken = navigationTokenAtStart
            )
        ) {
            pendingReactionKeys.remove(message.id)
            updateMessageReactionInPlace(room, chat, message.id, previousMessages, previousPinnedMessage)
            showMessageActionUnavailable(sendErrorText("native_exception:${t.javaClass.simpleName}"))
        }
    } finally {
        reactionJobs.remove(message.id)
        // Replay a reaction key queued while this request was in flight
        val nextReactionKey = pendingReactionKeys.remove(message.id)
        if (!nextReactionKey.isNullOrBlank() &&
            isStillActiveTarget(
                room = room,
                chat = chat,
                target = targetAtStart,
                navigationToken = navigationTokenAtStart
            )
        ) {
            // The latest copy of the message is used when it is still listed, so the replay starts
            // from its current reactions.
            val nextMessage = currentMessages.firstOrNull { it.id == message.id } ?: message
            toggleMessageReaction(
                room = room,
                chat = chat,
                message = nextMessage,
                cleanKey = nextReactionKey
            )
        }
    }
}
