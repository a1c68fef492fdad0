/*
 * Sends an edit for one chat message to the server, then brings the screen and the local cache in
 * line with the outcome. On an error result or a non-cancellation exception, it restores the
 * messages, pinned message, editing state and composer captured before the edit, and reopens the
 * keyboard for a retry. On success, it reloads the target's messages, merges pending outgoing
 * rows, updates the row and pinned bar in place, and records the confirmed pinned state and edited
 * message. After the try block, those records are written to the local cache under one timestamp.
 * After each suspension, the code first checks that the same room, chat, target and navigation
 * token are still active, and returns silently if not.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException

internal suspend fun GrindChatShellActivity.editMessageCoroutine(
    message: ChatNativeApiClient.Message,
    cleanText: String,
    ownerAppUserIdAtStart: Long,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
    targetAtStart: ChatTarget,
    navigationTokenAtStart: Long,
    previousMessages: List<ChatNativeApiClient.Message>,
    previousPinnedMessage: ChatNativeApiClient.PinnedMessage?,
    editCompletionImeBoundary: ChatComposerEditCompletionImeBoundary,
    previousEditingMessage: ChatNativeApiClient.Message?,
    cacheTargetAtStart: ChatLocalCacheTarget,
) {
    // These three are set only after a successful refresh, so a failed edit or failed refresh
    // writes nothing to the cache.
    var confirmedEditedMessageForCache: ChatNativeApiClient.Message? = null
    var confirmedPinnedMessageForCache: ChatNativeApiClient.PinnedMessage? = null
    // This is a separate flag because a null pinned message is itself a confirmed state (nothing
    // pinned) that must still be persisted.
    var hasConfirmedPinnedStateForCache = false

    try {
        val result = ChatNativeApiClient.editMessage(
            messageId = message.id,
            text = cleanText,
            expectedOwnerAppUserId = ownerAppUserIdAtStart,
        )
        // The edit call suspends, so if the user left this chat meanwhile there is no rollback,
        // refresh or cache write.
        if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)
        ) {
            return
        }

        // The rollback restores state before views, and restores editingMessage before
        // refreshComposerOnly, so the composer is rebuilt for the edit being retried before it
        // takes focus.
        if (!result.ok) {
            currentMessages = previousMessages
            currentPinnedMessage = previousPinnedMessage
            showMessageRowInPlace(
                room = room,
                chat = chat,
                messageId = message.id,
                messages = previousMessages,
                pinnedMessage = previousPinnedMessage,
                hasMoreOlder = currentHasMoreOlder,
            )
            updatePinnedMessageBarInPlace(room, chat, previousPinnedMessage)
            editCompletionImeBoundary.allowRetryFocus()
            editingMessage = previousEditingMessage
            refreshComposerOnly(room, chat)
            focusComposerAndShowKeyboard()
            showMessageActionUnavailable(sendErrorText(result.error))
            return
        }

        // If this refresh fails after a successful edit, the screen is left as it is and nothing
        // is cached.
        val refresh = loadMessagesForTarget(targetAtStart)
        if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)
        ) {
            return
        }
        if (refresh.ok) {
            val mergedMessages = mergePendingOutgoingMessages(refresh.messages)
            val showedInPlace = showMessageRowInPlace(
                room = room,
                chat = chat,
                messageId = message.id,
                messages = mergedMessages,
                pinnedMessage = refresh.pinnedMessage,
                hasMoreOlder = refresh.hasMoreOlder,
            )
            // When the row cannot be patched in place, the merged list and hasMoreOlder are still
            // stored as current state.
            if (!showedInPlace) {
                currentMessages = mergedMessages
                currentHasMoreOlder = refresh.hasMoreOlder
            }
            updatePinnedMessageBarInPlace(room, chat, refresh.pinnedMessage)
            confirmedPinnedMessageForCache = refresh.pinnedMessage
            hasConfirmedPinnedStateForCache = true

            // A server id of 0 or less falls back to the local id; for example, result.messageId 0
            // with message.id 42 looks up 42.
            val confirmedMessageId = result.messageId.takeIf { it > 0L } ?: message.id
            // The search covers the server list without pending rows; if the id is absent, this
            // stays null and only the pinned state is persisted.
            confirmedEditedMessageForCache = refresh.messages.firstOrNull { it.id == confirmedMessageId }
        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so that leaving the screen is not reported as a failed edit.
        if (throwable is CancellationException) {
            throw throwable
        }
        if (!isStillActiveTarget(room, chat, targetAtStart, navigationTokenAtStart)
        ) {
            return
        }
        currentMessages = previousMessages
        currentPinnedMessage = previousPinnedMessage
        showMessageRowInPlace(
            room = room,
            chat = chat,
            messageId = message.id,
            messages = previousMessages,
            pinnedMessage = previousPinnedMessage,
            hasMoreOlder = currentHasMoreOlder,
        )
        updatePinnedMessageBarInPlace(room, chat, previousPinnedMessage)
        editCompletionImeBoundary.allowRetryFocus()
        editingMessage = previousEditingMessage
        refreshComposerOnly(room, chat)
        focusComposerAndShowKeyboard()
        // The error code carries only the exception's simple class name.
        showMessageActionUnavailable(
            sendErrorText("native_exception:${throwable.javaClass.simpleName}"),
        )
        return
    }

    // One timestamp is shared by the pinned-state write and the message write.
    val confirmedCacheTimestamp = System.currentTimeMillis()
    // Pinned state is persisted before the confirmed edited row is written to the local cache.
    if (hasConfirmedPinnedStateForCache) {
        persistPinnedMessageStateBeforeCommit(
            target = cacheTargetAtStart,
            pinnedMessage = confirmedPinnedMessageForCache,
            observedAtMillis = confirmedCacheTimestamp,
        )
    }
    // Returns here when the refresh failed or the edited message was not in the refreshed list.
    val confirmedEditedMessage = confirmedEditedMessageForCache
        ?: return
    writeConfirmedMessagesToLocalCacheSafely(
        target = cacheTargetAtStart,
        messages = listOf(confirmedEditedMessage),
        observedAtMillis = confirmedCacheTimestamp,
    )
}
