/*
 * Caches one pin-capability snapshot for a single owner, room and chat. Writes take a lock, and
 * volatile fields allow reads without it. updateIfCurrent accepts results only in non-decreasing
 * request-sequence order and only above the invalidation floor that clearOwner raises, so a
 * response whose sequence is at or below that floor cannot refill the cache. canPinMessages
 * returns true only when the stored snapshot matches the owner, room and chat exactly and grants
 * permission.
 */
package ru.ralmeno.app

internal class ChatPinCapabilityTargetCache {
    data class Snapshot(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val canPinMessages: Boolean,
        val requestSequence: Long
    )

    private val lock = Any()
    /**
     * EMPTY has owner 0, which never passes the positive-owner checks, so it reads as no
     * permission.
     */
    @Volatile private var snapshot: Snapshot = EMPTY
    /**
     * Highest invalidation sequence seen so far; updates at or below it are dropped.
     */
    @Volatile private var invalidationSequenceFloor = 0L

    internal fun canPinMessages(
        expectedOwnerAppUserId: Long,
        currentOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): Boolean {
        // Owner must be positive and still current; a roomChatId of zero is allowed.
        if (
            expectedOwnerAppUserId <= 0L ||
            currentOwnerAppUserId != expectedOwnerAppUserId ||
            roomId <= 0L ||
            roomChatId < 0L
        ) {
            return false
        }
        val current = snapshot
        return current.ownerAppUserId == expectedOwnerAppUserId &&
            current.roomId == roomId &&
            current.roomChatId == roomChatId &&
            current.canPinMessages
    }

    internal fun updateIfCurrent(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        canPinMessages: Boolean,
        requestSequence: Long,
        currentOwnerAppUserId: () -> Long
    ): Boolean {
        if (
            expectedOwnerAppUserId <= 0L ||
            roomId <= 0L ||
            roomChatId < 0L ||
            requestSequence <= 0L ||
            currentOwnerAppUserId() != expectedOwnerAppUserId
        ) {
            return false
        }
        val next = Snapshot(
            expectedOwnerAppUserId,
            roomId,
            roomChatId,
            canPinMessages,
            requestSequence
        )
        val acceptedSnapshot: Snapshot
        synchronized(lock) {
            // Rechecked under the lock, because the owner may have changed since the unlocked
            // check above.
            if (currentOwnerAppUserId() != expectedOwnerAppUserId) return false
            if (requestSequence <= invalidationSequenceFloor) return false
            val current = snapshot
            if (requestSequence < current.requestSequence) return false
            // An equal sequence is accepted only with identical data, as when request 7 is
            // delivered twice; a different payload for request 7 is refused.
            if (requestSequence == current.requestSequence) {
                if (current != next) return false
                acceptedSnapshot = current
            } else {
                snapshot = next
                acceptedSnapshot = next
            }
        }
        // The owner may switch once the lock is released. In that case the accepted snapshot is
        // removed, but only if no newer write has already replaced it.
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            synchronized(lock) {
                if (snapshot == acceptedSnapshot) snapshot = EMPTY
            }
            return false
        }
        // Reports false if a concurrent clear or a newer update replaced the snapshot in the
        // meantime.
        return snapshot == acceptedSnapshot
    }

    internal fun clearOwner(ownerAppUserId: Long, invalidationSequence: Long) {
        if (ownerAppUserId <= 0L || invalidationSequence <= 0L) return
        synchronized(lock) {
            // The floor only rises, so a smaller invalidation sequence arriving late cannot lower
            // it.
            if (invalidationSequence > invalidationSequenceFloor) {
                invalidationSequenceFloor = invalidationSequence
            }
            // The floor rises for any owner, but the snapshot is cleared only when it belongs to
            // this owner.
            if (snapshot.ownerAppUserId == ownerAppUserId) snapshot = EMPTY
        }
    }

    internal fun snapshotForTest(): Snapshot = snapshot
    internal fun invalidationSequenceFloorForTest(): Long = invalidationSequenceFloor

    private companion object {
        val EMPTY = Snapshot(0L, 0L, 0L, false, 0L)
    }
}
