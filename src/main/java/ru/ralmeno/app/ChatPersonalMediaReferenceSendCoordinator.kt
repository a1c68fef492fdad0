/*
 * Remembers one pending send of a personal media library item so that repeated prepare calls with
 * the same arguments return the same client message id, letting a retry be recognised as the same
 * message. All access to the single pending field is synchronised on the instance. A prepare with
 * different arguments replaces the remembered send, and clearIfMatches or clear drops it once the
 * send is finished.
 */
package ru.ralmeno.app

class ChatPersonalMediaReferenceSendCoordinator {
    data class Pending(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val mediaLibraryId: Long,
        val replyToMessageId: Long?,
        val fingerprint: String,
        val clientMessageId: String,
    )

    private var pending: Pending? = null

    @Synchronized
    fun prepare(
        ownerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        mediaLibraryId: Long,
        replyToMessageId: Long?,
    ): Pending {
        val fingerprint = ChatGifLibraryPolicy.sendFingerprint(mediaLibraryId, replyToMessageId)
        // Reuse requires every field to match; any difference builds a fresh Pending that
        // overwrites the old one.
        pending?.takeIf {
            it.ownerAppUserId == ownerAppUserId &&
                it.roomId == roomId &&
                it.roomChatId == roomChatId &&
                it.mediaLibraryId == mediaLibraryId &&
                it.replyToMessageId == replyToMessageId &&
                fingerprint == it.fingerprint
        }?.let { return it }
        // A new local id is drawn only on a miss, so a reused Pending keeps its original client
        // message id.
        val nextLocalId = ChatOutgoingIdentity.newLocalId()
        return Pending(
            ownerAppUserId = ownerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            mediaLibraryId = mediaLibraryId,
            replyToMessageId = replyToMessageId,
            fingerprint = fingerprint,
            clientMessageId = ChatOutgoingIdentity.clientMessageId(ownerAppUserId, nextLocalId),
        ).also { pending = it }
    }

    @Synchronized
    fun clearIfMatches(value: Pending) {
        // Data class equality means a caller holding a Pending from an earlier prepare cannot
        // clear a newer one.
        if (pending == value) pending = null
    }

    @Synchronized
    fun clear() {
        pending = null
    }

    @Synchronized
    internal fun pendingForTest(): Pending? = pending
}
