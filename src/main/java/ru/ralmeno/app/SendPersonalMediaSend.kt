/*
 * Sends one item from the user's personal media library to the active chat, either by library
 * reference or by importing it as an attachment draft and handing that to the regular media send.
 * A local source is resolved first, and both before changing any UI and again after the IO-thread
 * import the code checks that the import token, cache owner and chat target still match the values
 * captured at start, abandoning the send if any changed. When transport can be attempted, an
 * optimistic local message is shown before the import. After that, each failure path removes it,
 * clears the sending marker and sending state, and the import-failure path also restores the
 * pending reply. Cancellation runs the same cleanup and is rethrown.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.sendPersonalMediaSend(
        ownerAtStart: Long,
        item: ChatPersonalMediaItem,
        importToken: Long,
        room: ChatNativeApiClient.Room,
        chat: ChatNativeApiClient.RoomChat,
        targetAtStart: ChatTarget,
    ) {
        // A null source is only acted on after the staleness check below, so a stale request never
        // shows the unavailable message.
        val localFirstSource = ChatPersonalMediaSendSourceResolver.resolve(
            ownerAppUserId = ownerAtStart,
            item = item,
            store = chatPersonalMediaLibraryStore,
        )
        // Stale request: a newer import token, a different cache owner or a switched chat target
        // ends this send silently, before any state has been touched.
        if (
            importToken != personalMediaImportRequestToken ||
            currentLocalCacheOwnerAppUserId() != ownerAtStart ||
            !isStillActiveTarget(room, chat, targetAtStart)
        ) {
            return
        }
        if (localFirstSource == null) {
            showMessageActionUnavailable("Локальный файл больше недоступен")
            return
        }
        // Items sendable by library reference skip the draft import entirely and finish here.
        if (item.canSendByLibraryReference) {
            sendPersonalMediaByLibraryReference(room, chat, item, ownerAtStart, targetAtStart, localFirstSource)
            return
        }
        val input = composerInput ?: return
        val replyTarget = pendingReplyMessage
        // Reply id falls back in order: the pending reply's id if positive, then the recreation
        // reply id if positive, else 0 for no reply; e.g. no pending reply and recreation id 42
        // gives 42.
        val replyMessageId = replyTarget?.id?.takeIf { it > 0L }
            ?: pendingRecreationReplyMessageId.takeIf { it > 0L }
            ?: 0L
        // An optimistic message is added only when transport can be attempted; 0 marks that none
        // was added and is passed unchanged to the later removal and send calls.
        val optimisticMessageId = if (chatNetworkMonitor.canAttemptTransport()) {
            appendLocalFirstPersonalMediaMessage(
                room = room,
                chat = chat,
                source = localFirstSource,
                text = "",
                replyTarget = replyTarget,
                replyMessageId = replyMessageId,
            )
        } else {
            0L
        }
        // Records which library item is in flight, in the GIF slot or the sticker slot depending
        // on its kind.
        if (item.kind == ChatPersonalMediaKind.GIF) {
            gifLibrarySendingMediaId = item.id
        } else {
            stickerLibrarySendingMediaId = item.id
        }
        // The reply is consumed up front so the composer clears; the failure paths put it back
        // only if no newer reply has been set in the meantime.
        pendingReplyMessage = null
        pendingRecreationReplyMessageId = 0L
        if (replyTarget != null) {
            hideReplyPreviewInPlace()
        }
        claimImeBottomForActiveComposer()
        setSendingMessageState(true)
        updateMediaSendSurfaceInPlaceIfVisible(
            expectedRoom = room,
            expectedChat = chat,
            target = targetAtStart,
            tab = mediaPanelTab(item.kind),
        )
        try {
            // The import suspends on the IO dispatcher, so activity state may change meanwhile;
            // that is why the token, owner and target are checked again right after.
            val imported = withContext(Dispatchers.IO) {
                chatAttachmentDraftStore.importPersonalMedia(ownerAtStart, item, chatPersonalMediaLibraryStore)
            }
            if (
                importToken != personalMediaImportRequestToken ||
                currentLocalCacheOwnerAppUserId() != ownerAtStart ||
                !isStillActiveTarget(room, chat, targetAtStart)
            ) {
                // When the request went stale during import, the draft is deleted and the
                // optimistic message and sending state are reverted, but the reply is not restored
                // here.
                chatAttachmentDraftStore.delete(imported.draft)
                removeLocalFirstPersonalMediaMessage(
                    expectedRoom = room,
                    expectedChat = chat,
                    target = targetAtStart,
                    optimisticMessageId = optimisticMessageId,
                )
                clearPersonalMediaSending(item)
                setSendingMessageState(false)
                return
            }
            val draft = imported.draft
            // Failed or empty import: undo the optimistic state, restore the reply preview and
            // media surface, then show an error text built from the import's error.
            if (!imported.ok || draft == null) {
                removeLocalFirstPersonalMediaMessage(
                    expectedRoom = room,
                    expectedChat = chat,
                    target = targetAtStart,
                    optimisticMessageId = optimisticMessageId,
                )
                clearPersonalMediaSending(item)
                setSendingMessageState(false)
                if (pendingReplyMessage == null) {
                    pendingReplyMessage = replyTarget
                }
                if (pendingRecreationReplyMessageId <= 0L && replyMessageId > 0L) {
                    pendingRecreationReplyMessageId = replyMessageId
                }
                replyTarget?.let(::showReplyPreviewInPlace)
                updateMediaSendSurfaceInPlaceIfVisible(
                    expectedRoom = room,
                    expectedChat = chat,
                    target = targetAtStart,
                    tab = mediaPanelTab(item.kind),
                )
                showMessageActionUnavailable(personalMediaLocalErrorText(imported.error))
                return
            }
            // On success the draft becomes the selected attachment and sendMediaMessage takes
            // over, reusing the same optimistic id, local source and reply id.
            selectedChatAttachment = draft
            closeEmojiPanelWithoutKeyboard(true)
            clearPersonalMediaSending(item)
            // Failing to mark the item as used does not block the send; cancellation still propagates.
            try {
                chatPersonalMediaLibraryStore.markUsed(ownerAtStart, item)
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Throwable) {
            }
            sendMediaMessage(
                room = room,
                chat = chat,
                input = input,
                attachment = draft,
                text = "",
                replyTarget = replyTarget,
                initialPresentation = item.presentation,
                skipQuickRetryGrace = false,
                localFirstSource = localFirstSource,
                optimisticMessageId = optimisticMessageId,
                hasLocalFirstMarker = true,
                replyMessageId = replyMessageId,
            )
        } catch (error: CancellationException) {
            // Cancellation cleanup matches the failure path, but the reply and media surface are
            // restored only if the chat target is still active; the exception is rethrown so
            // cancellation keeps propagating.
            removeLocalFirstPersonalMediaMessage(
                expectedRoom = room,
                expectedChat = chat,
                target = targetAtStart,
                optimisticMessageId = optimisticMessageId,
            )
            clearPersonalMediaSending(item)
            setSendingMessageState(false)
            if (isStillActiveTarget(room, chat, targetAtStart)) {
                if (pendingReplyMessage == null) {
                    pendingReplyMessage = replyTarget
                }
                if (pendingRecreationReplyMessageId <= 0L && replyMessageId > 0L) {
                    pendingRecreationReplyMessageId = replyMessageId
                }
                replyTarget?.let(::showReplyPreviewInPlace)
                updateMediaSendSurfaceInPlaceIfVisible(
                    expectedRoom = room,
                    expectedChat = chat,
                    target = targetAtStart,
                    tab = mediaPanelTab(item.kind),
                )
            }
            throw error
        }
    }
