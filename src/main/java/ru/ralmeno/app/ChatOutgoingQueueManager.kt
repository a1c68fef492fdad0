/*
 * Keeps a per-owner local queue of outgoing chat messages on top of a row store and a media file
 * store. Each enqueue path validates its input, gives the row a fresh local id, sets it QUEUED or
 * WAITING_NETWORK from the online flag and upserts it. Image rows have their file persisted before
 * the row is written, and the file is removed again if the write fails. ensureReady creates the
 * store and, for a positive owner, recovers retryable text rows, prunes old failed rows and marks
 * rows whose media no longer checks out as FAILED. Sending goes row by row through sendOne, which
 * refuses rows of another owner before the transport is asked.
 */
package ru.ralmeno.app

import android.content.Context
import androidx.annotation.VisibleForTesting

/**
 * Local outgoing queue for chat messages: offline enqueue, persisted media for queued rows
 * and owner-scoped delivery through the configured transport.
 */
class ChatOutgoingQueueManager @VisibleForTesting internal constructor(
    context: Context,
    private val transport: ChatOutgoingTransport?,
    private val store: ChatOutgoingQueueStore,
    private val mediaFileStore: ChatOutgoingMediaFileStore
) {
    /**
     * Only localMediaPreviewUrl uses this, to build previews for library payloads.
     */
    private val appContext = context.applicationContext

    /**
     * Uses the shared store instance but creates a new media file store for each manager.
     */
    internal constructor(context: Context, transport: ChatOutgoingTransport? = null) : this(
        context = context,
        transport = transport,
        store = ChatOutgoingQueueStore.getInstance(context),
        mediaFileStore = ChatOutgoingMediaFileStore(context)
    )

    /**
     * With the default owner 0, or any non-positive owner, only the store is created and no
     * maintenance runs.
     */
    suspend fun ensureReady(ownerAppUserId: Long = 0L) {
        store.ensureCreated()
        if (ownerAppUserId <= 0L) return
        // One clock reading is shared by text recovery and the retention cutoff, so both see the
        // same time.
        val startedAt = System.currentTimeMillis()
        store.recoverRetryableFailedText(ownerAppUserId = ownerAppUserId, nowMs = startedAt)
        // For example, startedAt 1,000,000,000 minus 604,800,000 gives a cutoff of 395,200,000; if
        // the clock is below the retention span the cutoff goes negative and is clamped to 1.
        val cutoff = startedAt - FAILED_RETENTION_MS
        store.deleteFailedOlderThan(
            ownerAppUserId = ownerAppUserId,
            cutoffCreatedAt = cutoff.coerceAtLeast(1L)
        )
        // Reconciliation runs last and may mark surviving media rows FAILED.
        reconcileOwnerMedia(ownerAppUserId = ownerAppUserId)
    }

    /**
     * Stores a caller-built row unchanged except for the owner check, and returns whatever upsert
     * returns.
     */
    suspend fun enqueue(item: ChatOutgoingQueueItem): Long {
        require(item.ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        return store.upsert(item)
    }

    suspend fun enqueueText(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        text: String,
        replyToMessageId: Long,
        mentionUserIds: List<Long> = emptyList(),
        createdAt: Long,
        online: Boolean
    ): ChatOutgoingQueueItem {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        // Each call gets a new local id, so sending the same text twice yields two separate rows.
        val localId = ChatOutgoingIdentity.newLocalId()
        // Drops non-positive ids, keeps the first occurrence of duplicates and caps the list at
        // 20; for example [5, 0, 5, 7] becomes [5, 7].
        val normalizedMentionIds = mentionUserIds
            .filter { it > 0L }
            .distinct()
            .take(20)
        // The text is stored both as the payload and as the display text; unlike the library and
        // sticker paths, lastError stays empty when the row starts offline.
        val item = ChatOutgoingQueueItem(
            ownerAppUserId = ownerAppUserId,
            localId = localId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            payloadType = "text",
            payloadData = text,
            text = text,
            replyToMessageId = replyToMessageId,
            mentionUserIds = normalizedMentionIds,
            status = if (online) ChatOutgoingQueueStatus.QUEUED else ChatOutgoingQueueStatus.WAITING_NETWORK,
            attemptCount = 0,
            lastError = "",
            nextRetryAt = 0L,
            createdAt = createdAt,
            serverMessageId = 0L
        )
        // Returns the built row rather than the value from upsert.
        store.upsert(item)
        return item
    }

    /**
     * Durably queues a media item that was already selected from the owner-scoped personal
     * library. This method never inspects or consumes the active composer attachment draft.
     */
    @VisibleForTesting
    internal suspend fun enqueueLibraryMedia(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        replyToMessageId: Long,
        createdAt: Long,
        online: Boolean,
        source: ChatPersonalMediaSendSource
    ): ChatOutgoingQueueItem {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        // The owner mismatch is checked before any payload is built, so nothing is stored for a
        // source of another owner.
        if (source.ownerAppUserId != ownerAppUserId) {
            throw ChatOutgoingMediaQueueException("owner_changed")
        }
        val payloadData = ChatOutgoingLibraryMediaPayload
            .fromSource(source)
            ?: throw ChatOutgoingMediaQueueException("queue_library_media_payload_invalid")
        return enqueueLibraryMediaPayload(
            ownerAppUserId = ownerAppUserId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            replyToMessageId = replyToMessageId,
            createdAt = createdAt,
            online = online,
            payload = payloadData
        )
    }

    /** Queues the selected bundled GIF as a library media item. */
    @VisibleForTesting
    internal suspend fun enqueueBuiltInGif(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        replyToMessageId: Long,
        createdAt: Long,
        online: Boolean,
        item: ChatGifLibraryItem
    ): ChatOutgoingQueueItem {
        // The owner is not checked here; enqueueLibraryMediaPayload performs that check.
        val payloadData = ChatOutgoingLibraryMediaPayload.fromLibraryItem(item)
            ?: throw ChatOutgoingMediaQueueException("queue_library_media_payload_invalid")
        return enqueueLibraryMediaPayload(
            ownerAppUserId = ownerAppUserId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            replyToMessageId = replyToMessageId,
            createdAt = createdAt,
            online = online,
            payload = payloadData
        )
    }

    /**
     * Stickers build their own row with type "sticker_library" and no mentions; the only payload
     * check is that fromLibraryItem returns non-null.
     */
    @VisibleForTesting
    internal suspend fun enqueueBuiltInSticker(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        replyToMessageId: Long,
        createdAt: Long,
        online: Boolean,
        item: ChatStickerLibraryItem
    ): ChatOutgoingQueueItem {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        val payloadData = ChatOutgoingStickerLibraryPayload.fromLibraryItem(item)
            ?: throw ChatOutgoingMediaQueueException("queue_sticker_library_payload_invalid")
        val localId = ChatOutgoingIdentity.newLocalId()
        val queueItem = ChatOutgoingQueueItem(
            ownerAppUserId = ownerAppUserId,
            localId = localId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            payloadType = "sticker_library",
            payloadData = payloadData.encode(),
            text = "",
            replyToMessageId = replyToMessageId,
            status = if (online) ChatOutgoingQueueStatus.QUEUED else ChatOutgoingQueueStatus.WAITING_NETWORK,
            attemptCount = 0,
            lastError = if (online) "" else "network_error",
            nextRetryAt = 0L,
            createdAt = createdAt,
            serverMessageId = 0L
        )
        store.upsert(queueItem)
        return queueItem
    }

    /**
     * Shared by library media and built-in GIFs, which differ only in how the payload is obtained.
     */
    private suspend fun enqueueLibraryMediaPayload(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        replyToMessageId: Long,
        createdAt: Long,
        online: Boolean,
        payload: ChatOutgoingLibraryMediaPayload
    ): ChatOutgoingQueueItem {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        // A payload that was built but is not structurally valid is rejected before a local id is
        // taken.
        if (!payload.isStructurallyValid()) {
            throw ChatOutgoingMediaQueueException("queue_library_media_payload_invalid")
        }
        val localId = ChatOutgoingIdentity.newLocalId()
        val item = ChatOutgoingQueueItem(
            ownerAppUserId = ownerAppUserId,
            localId = localId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            payloadType = "library_media",
            payloadData = payload.encode(),
            text = "",
            replyToMessageId = replyToMessageId,
            status = if (online) ChatOutgoingQueueStatus.QUEUED else ChatOutgoingQueueStatus.WAITING_NETWORK,
            attemptCount = 0,
            lastError = if (online) "" else "network_error",
            nextRetryAt = 0L,
            createdAt = createdAt,
            serverMessageId = 0L
        )
        store.upsert(item)
        return item
    }

    /**
     * Image rows need a draft whose fingerprint matches the given one; the file is copied into
     * owner storage before the row exists.
     */
    @VisibleForTesting
    internal suspend fun enqueueImage(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long,
        text: String,
        replyToMessageId: Long,
        mentionUserIds: List<Long> = emptyList(),
        createdAt: Long,
        online: Boolean,
        draft: ChatAttachmentDraft,
        clientMessageId: String,
        payloadFingerprint: String,
        presentation: String = "image",
        lastError: String = "",
        nextRetryAt: Long = 0L
    ): ChatOutgoingQueueItem {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        val localId = ChatOutgoingIdentity.newLocalId()
        val normalizedMentionIds = mentionUserIds.filter { it > 0L }.distinct().take(20)
        // The fingerprint is recomputed from the normalized mentions, with a non-positive reply id
        // passed as null.
        val expectedFingerprint = ChatAttachmentPolicy.payloadFingerprint(
            text = text,
            replyToMessageId = replyToMessageId.takeIf { it > 0L },
            mentionUserIds = normalizedMentionIds,
            sha256 = draft.sha256,
            sizeBytes = draft.sizeBytes,
            mimeType = draft.mimeType,
            presentation = presentation
        )
        // The comparison ignores case, and a mismatch throws before any file is written.
        if (!expectedFingerprint.equals(payloadFingerprint, ignoreCase = true)) {
            throw ChatOutgoingMediaQueueException("queue_media_payload_invalid")
        }
        // A malformed client message id is replaced by one derived from the owner and local id.
        val safeClientMessageId = clientMessageId.takeIf {
            // Accepts 16 to 64 characters starting with a letter or digit; for example "abc" fails
            // and the derived id is used.
            it.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}"))
        } ?: ChatOutgoingIdentity.clientMessageId(ownerAppUserId, localId)
        // The file is persisted first, so a newly written row never points at media that was not
        // stored.
        val persisted = mediaFileStore.persistFromDraft(
            ownerAppUserId = ownerAppUserId,
            draft = draft,
            clientMessageId = safeClientMessageId,
            payloadFingerprint = payloadFingerprint,
            presentation = presentation
        )
        // When persistence yields no payload, its error code is thrown, or
        // "queue_media_storage_unavailable" if that code is blank.
        val payload = persisted.payload ?: throw ChatOutgoingMediaQueueException(
            persisted.error.takeIf { it.isNotBlank() } ?: "queue_media_storage_unavailable"
        )
        // Unlike the other paths, lastError and nextRetryAt come from the caller.
        val item = ChatOutgoingQueueItem(
            ownerAppUserId = ownerAppUserId,
            localId = localId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId,
            directUserId = directUserId,
            payloadType = "image",
            payloadData = payload.encode(),
            text = text,
            replyToMessageId = replyToMessageId,
            mentionUserIds = normalizedMentionIds,
            status = if (online) ChatOutgoingQueueStatus.QUEUED else ChatOutgoingQueueStatus.WAITING_NETWORK,
            attemptCount = 0,
            lastError = lastError,
            nextRetryAt = nextRetryAt,
            createdAt = createdAt,
            serverMessageId = 0L
        )
        // If the upsert throws, including on cancellation, the persisted file is deleted and the
        // same throwable is rethrown, so no orphan file is left.
        try {
            store.upsert(item)
            return item
        } catch (throwable: Throwable) {
            mediaFileStore.deleteForItem(item)
            throw throwable
        }
    }

    /**
     * Passes the owner, time, limit and excluded target keys straight to the store.
     */
    suspend fun pendingReady(
        ownerAppUserId: Long,
        nowMs: Long = System.currentTimeMillis(),
        limit: Int = 20,
        excludedTargetKeys: Set<String> = emptySet()
    ): List<ChatOutgoingQueueItem> =
        store.pendingReady(ownerAppUserId, nowMs, limit, excludedTargetKeys)

    suspend fun itemsForTarget(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long
    ): List<ChatOutgoingQueueItem> =
        store.itemsForTarget(ownerAppUserId, targetType, roomId, roomChatId, directUserId)

    suspend fun markStatus(
        ownerAppUserId: Long,
        localId: Long,
        status: ChatOutgoingQueueStatus,
        lastError: String = "",
        nextRetryAt: Long = 0L
    ) {
        store.markStatus(ownerAppUserId, localId, status, lastError, nextRetryAt)
    }

    /**
     * Returns the store's answer on whether this call won the claim on the row.
     */
    suspend fun claimForSending(
        ownerAppUserId: Long,
        localId: Long,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean = store.claimForSending(ownerAppUserId, localId, nowMs)

    /**
     * The defaults are evaluated at call time, so the row becomes retryable 5000 ms after the call
     * unless another time is given.
     */
    suspend fun recoverInterruptedSending(
        ownerAppUserId: Long,
        localId: Long,
        error: String = ChatOutgoingQueueDrainPolicy.interruptedClaimError(),
        nextRetryAt: Long = System.currentTimeMillis() + 5000L
    ): Boolean = store.recoverSendingClaim(ownerAppUserId, localId, error, nextRetryAt)

    suspend fun delete(ownerAppUserId: Long, localId: Long) {
        store.delete(ownerAppUserId, localId)
    }

    @VisibleForTesting
    internal suspend fun resolveMedia(
        item: ChatOutgoingQueueItem
    ): ChatOutgoingMediaResolveResult = mediaFileStore.resolve(item)

    /**
     * Returns null for another payload type, a non-positive owner or a payload that does not
     * decode.
     */
    @VisibleForTesting
    internal fun resolveLibraryMedia(
        item: ChatOutgoingQueueItem
    ): ChatOutgoingLibraryMediaPayload? {
        if (item.payloadType != "library_media") return null
        if (item.ownerAppUserId <= 0L) return null
        return ChatOutgoingLibraryMediaPayload.decode(item.payloadData)
    }

    @VisibleForTesting
    internal fun resolveStickerLibrary(
        item: ChatOutgoingQueueItem
    ): ChatOutgoingStickerLibraryPayload? {
        if (item.payloadType != "sticker_library") return null
        if (item.ownerAppUserId <= 0L) return null
        return ChatOutgoingStickerLibraryPayload.decode(item.payloadData)
    }

    /** Local preview URL for a queued row; empty when a library payload has no safe preview. */
    @VisibleForTesting
    internal fun localMediaPreviewUrl(item: ChatOutgoingQueueItem): String {
        // Library previews need the app context and the owner; sticker previews need neither; all
        // other types go to the media file store.
        if (item.payloadType == "library_media") {
            return resolveLibraryMedia(item)
                ?.safePreviewUrl(appContext, item.ownerAppUserId)
                .orEmpty()
        }
        if (item.payloadType == "sticker_library") {
            return resolveStickerLibrary(item)
                ?.safePreviewUrl()
                .orEmpty()
        }
        return mediaFileStore.localPreviewUrl(item)
    }

    @VisibleForTesting
    internal suspend fun deleteAndCleanup(item: ChatOutgoingQueueItem) {
        // The row is removed before its files, so a failure while deleting files leaves no row
        // pointing at them.
        store.delete(item.ownerAppUserId, item.localId)
        mediaFileStore.deleteForItem(item)
    }

    @VisibleForTesting
    internal suspend fun reconcileOwnerMedia(
        ownerAppUserId: Long
    ): ChatOutgoingMediaReconcileResult {
        // A non-positive owner gets an empty result with a count of 0 and touches nothing.
        if (ownerAppUserId <= 0L) {
            return ChatOutgoingMediaReconcileResult(emptyList(), 0)
        }
        val items = store.itemsForOwner(ownerAppUserId)
        val result = mediaFileStore.reconcile(
            ownerAppUserId = ownerAppUserId,
            items = items
        )
        if (result.invalidLocalIds.isEmpty()) return result
        // Indexes the snapshot read above; an invalid id missing from it gets null and is reported
        // as "queue_media_payload_invalid".
        val byLocalId = items.associateBy { it.localId }
        result.invalidLocalIds.forEach { localId ->
            val error = resolveReconcileErrorCode(byLocalId[localId])
            store.markStatus(
                ownerAppUserId = ownerAppUserId,
                localId = localId,
                status = ChatOutgoingQueueStatus.FAILED,
                lastError = error,
                nextRetryAt = 0L
            )
        }
        return result
    }

    private fun resolveReconcileErrorCode(item: ChatOutgoingQueueItem?): String {
        // A payload that decodes and is structurally valid means the file is gone, so
        // "queue_media_file_missing" is used; otherwise the payload itself is blamed.
        if (item == null) return "queue_media_payload_invalid"
        val media = ChatOutgoingMediaPayload.decode(item.payloadData)
        return if (media?.isStructurallyValid() == true) {
            "queue_media_file_missing"
        } else {
            "queue_media_payload_invalid"
        }
    }

    /**
     * A failed row gets nextRetryAt 0, the same as rows failed during reconciliation.
     */
    suspend fun markFailed(item: ChatOutgoingQueueItem, error: String) {
        store.markStatus(
            ownerAppUserId = item.ownerAppUserId,
            localId = item.localId,
            status = ChatOutgoingQueueStatus.FAILED,
            lastError = error,
            nextRetryAt = 0L
        )
    }

    /**
     * Sends one stored row only for its exact owner; rows of another owner are refused
     * with "owner_changed".
     */
    internal suspend fun sendOne(
        ownerAppUserId: Long,
        item: ChatOutgoingQueueItem
    ): ChatOutgoingTransportResult {
        // A non-positive owner or any mismatch returns "owner_changed" marked retryable, without
        // calling the transport.
        if (ownerAppUserId <= 0L || item.ownerAppUserId != ownerAppUserId) {
            return ChatOutgoingTransportResult(
                ok = false,
                retryable = true,
                error = "owner_changed"
            )
        }
        // Without a transport the result is "transport_not_configured" and is not retryable.
        return transport?.send(item)
            ?: ChatOutgoingTransportResult(ok = false, retryable = false, error = "transport_not_configured")
    }

    private companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        const val FAILED_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
