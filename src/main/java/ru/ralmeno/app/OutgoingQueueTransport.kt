/*
 * Sends one queued outgoing item to the server and turns the reply into a
 * ChatOutgoingTransportResult. Before anything is sent, send checks that the item still belongs to
 * the activity's current cache owner, then branches on payloadType. Text goes through
 * ChatNativeApiClient. Image media is resolved by the activity's outgoingQueueManager and uploaded
 * while progress is shown in the composer. Library and sticker items are resolved to a
 * mediaLibraryId and sent by their own clients. Each branch decides retryability with its own
 * policy, so the caller can tell transient failures from permanent ones.
 */
package ru.ralmeno.app

internal class OutgoingQueueTransport(
    private val activity: GrindChatShellActivity
) : ChatOutgoingTransport {
    override suspend fun send(item: ChatOutgoingQueueItem): ChatOutgoingTransportResult {
        // An owner id of zero or below, or an owner other than the current cache owner, gives a
        // failure with owner_changed that is marked retryable rather than permanent, and no
        // request is made.
        if (item.ownerAppUserId <= 0L || activity.currentLocalCacheOwnerAppUserId() != item.ownerAppUserId) {
            return ChatOutgoingTransportResult(false, 0L, null, true, "owner_changed")
        }
        // Payload types other than the four handled here fall to else and fail without retry as
        // unsupported_payload.
        return when (item.payloadType) {
            "text" -> {
                // Reply ids of zero or below mean there is no reply and become null.
                val replyToMessageId = item.replyToMessageId.takeIf { it > 0L }
                // Built from the owner id and the local id, so each attempt for the same queue
                // item passes the same inputs.
                val clientMessageId = ChatOutgoingIdentity.clientMessageId(item.ownerAppUserId, item.localId)
                val result = ChatNativeApiClient.sendMessage(
                    item.roomId,
                    item.roomChatId,
                    item.text,
                    replyToMessageId,
                    item.mentionUserIds,
                    clientMessageId,
                    item.ownerAppUserId
                )
                if (result.ok) {
                    ChatOutgoingTransportResult(true, result.messageId, result.message, false, "")
                } else {
                    // The failure is retryable if the activity sees a network error, or if the
                    // text policy accepts the error for attemptCount + 1, which is the number of
                    // the attempt now being made.
                    ChatOutgoingTransportResult(
                        ok = false,
                        retryable = activity.isSendNetworkError(result.error) || ChatOutgoingTextRetryPolicy.isRetryable(result.error, item.attemptCount + 1),
                        error = result.error
                    )
                }
            }
            "image" -> {
                val resolved = activity.outgoingQueueManager.resolveMedia(item)
                val source = resolved.source
                val payload = resolved.payload
                // Resolution fails when ok is false or when source or payload is missing; such a
                // failure is not retryable, and a blank error is replaced by
                // queue_media_payload_invalid.
                if (!resolved.ok || source == null || payload == null) {
                    ChatOutgoingTransportResult(false, 0L, null, false, resolved.error.ifBlank { "queue_media_payload_invalid" })
                } else {
                    // The client message id here comes from the resolved payload, unlike the other
                    // branches, which derive it from the owner and local ids.
                    val request = ChatMediaUploadApiClient.Request(
                        ownerAppUserId = item.ownerAppUserId,
                        roomId = item.roomId,
                        roomChatId = item.roomChatId,
                        message = item.text,
                        replyToMessageId = item.replyToMessageId.takeIf { it > 0L },
                        mentionUserIds = item.mentionUserIds,
                        clientMessageId = payload.clientMessageId,
                        source = source,
                        presentation = payload.presentation
                    )
                    // Progress callbacks post to the UI thread, and each update is skipped if the
                    // activity is finishing or destroyed by the time it runs.
                    val result = ChatMediaUploadApiClient.upload(request, ChatMediaUploadApiClient.UploadControl()) { percent ->
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                activity.composerAttachmentHandle?.updateProgress(percent)
                            }
                        }
                    }
                    if (result.ok) {
                        ChatOutgoingTransportResult(true, result.messageId, result.message, false, "")
                    } else {
                        ChatOutgoingTransportResult(
                            ok = false,
                            retryable = ChatOutgoingMediaQueuePolicy.isRetryable(result.error),
                            error = result.error
                        )
                    }
                }
            }
            "library_media" -> {
                val payload = activity.outgoingQueueManager.resolveLibraryMedia(item)
                // A library payload that cannot be resolved is a permanent failure, and nothing is
                // sent.
                if (payload == null) {
                    ChatOutgoingTransportResult(false, 0L, null, false, "queue_library_media_payload_invalid")
                } else {
                    val replyToMessageId = item.replyToMessageId.takeIf { it > 0L }
                    val clientMessageId = ChatOutgoingIdentity.clientMessageId(item.ownerAppUserId, item.localId)
                    val result = ChatGifLibraryApiClient.send(
                        ChatGifLibraryApiClient.SendRequest(
                            ownerAppUserId = item.ownerAppUserId,
                            roomId = item.roomId,
                            roomChatId = item.roomChatId,
                            mediaLibraryId = payload.mediaLibraryId,
                            replyToMessageId = replyToMessageId,
                            clientMessageId = clientMessageId
                        )
                    )
                    if (result.ok) {
                        ChatOutgoingTransportResult(true, result.messageId, result.message, false, "")
                    } else {
                        // Library send failures are judged by their own retry policy, separate
                        // from the text and image rules.
                        ChatOutgoingTransportResult(
                            ok = false,
                            retryable = ChatOutgoingLibraryMediaQueuePolicy.isRetryable(result.error),
                            error = result.error
                        )
                    }
                }
            }
            "sticker_library" -> {
                val payload = activity.outgoingQueueManager.resolveStickerLibrary(item)
                // A sticker payload that cannot be resolved is likewise permanent and is never
                // retried.
                if (payload == null) {
                    ChatOutgoingTransportResult(false, 0L, null, false, "queue_sticker_library_payload_invalid")
                } else {
                    val replyToMessageId = item.replyToMessageId.takeIf { it > 0L }
                    val clientMessageId = ChatOutgoingIdentity.clientMessageId(item.ownerAppUserId, item.localId)
                    val result = ChatStickerLibraryApiClient.send(
                        ChatStickerLibraryApiClient.SendRequest(
                            ownerAppUserId = item.ownerAppUserId,
                            roomId = item.roomId,
                            roomChatId = item.roomChatId,
                            mediaLibraryId = payload.mediaLibraryId,
                            replyToMessageId = replyToMessageId,
                            clientMessageId = clientMessageId
                        )
                    )
                    if (result.ok) {
                        ChatOutgoingTransportResult(true, result.messageId, result.message, false, "")
                    } else {
                        ChatOutgoingTransportResult(
                            ok = false,
                            retryable = ChatOutgoingStickerLibraryQueuePolicy.isRetryable(result.error),
                            error = result.error
                        )
                    }
                }
            }
            else -> ChatOutgoingTransportResult(false, retryable = false, error = "unsupported_payload")
        }
    }
}
