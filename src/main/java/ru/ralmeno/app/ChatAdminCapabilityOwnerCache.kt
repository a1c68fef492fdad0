package ru.ralmeno.app

/**
 * Owner-aware кеш chat admin capability.
 * Capability допускается только для owner UID, совпавшего с текущим UID
 * в момент ответа и в момент чтения.
 */
internal class ChatAdminCapabilityOwnerCache {
    data class Snapshot(
        val ownerAppUserId: Long,
        val canManageMessages: Boolean,
        val requestSequence: Long,
    )

    private val lock = Any()
    @Volatile
    private var snapshot: Snapshot = EMPTY
    @Volatile
    private var invalidationSequenceFloor: Long = 0L

    /** Возвращает capability только если owner в кеше совпал с текущим owner. */
    fun canManageMessages(expectedOwnerAppUserId: Long, currentOwnerAppUserId: Long): Boolean {
        if (expectedOwnerAppUserId <= 0L || currentOwnerAppUserId != expectedOwnerAppUserId) return false
        val current = snapshot
        return current.ownerAppUserId == expectedOwnerAppUserId && current.canManageMessages
    }

    /**
     * Пишет ответ только для owner, который оставался текущим до и после записи.
     * Ответ с sequence не выше floor инвалидации отвергается.
     */
    fun updateIfCurrent(
        expectedOwnerAppUserId: Long,
        canManageMessages: Boolean,
        requestSequence: Long,
        currentOwnerAppUserId: () -> Long,
    ): Boolean {
        if (expectedOwnerAppUserId <= 0L || requestSequence <= 0L) return false
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) return false

        val next = Snapshot(expectedOwnerAppUserId, canManageMessages, requestSequence)
        var acceptedSnapshot = next
        synchronized(lock) {
            // Checked again under the lock so the owner cannot switch between the first check and
            // the commit.
            if (currentOwnerAppUserId() != expectedOwnerAppUserId) return false
            // Коммит ответа и инвалидация сериализованы по floor/snapshot под общим lock.
            if (requestSequence <= invalidationSequenceFloor) return false
            val current = snapshot
            if (current.ownerAppUserId == expectedOwnerAppUserId) {
                when {
                    requestSequence < current.requestSequence -> return false
                    requestSequence == current.requestSequence -> {
                        // Тот же sequence с другим значением отвергается; существующий snapshot остаётся.
                        if (current.canManageMessages != canManageMessages) return false
                        // An identical repeat keeps the existing snapshot and still reports
                        // success through the final equality check.
                        acceptedSnapshot = current
                    }
                    else -> snapshot = next
                }
            } else {
                snapshot = next
            }
        }
        // The owner may change during or just after the commit; roll back only our own write and
        // leave any newer snapshot untouched.
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            synchronized(lock) {
                if (snapshot == acceptedSnapshot) snapshot = EMPTY
            }
            return false
        }
        // False if clearOwner or a newer response replaced the snapshot after the lock was
        // released.
        return snapshot == acceptedSnapshot
    }

    /** Инвалидирует только указанный owner; snapshot другого owner не очищается. */
    fun clearOwner(ownerAppUserId: Long, invalidationSequence: Long) {
        if (ownerAppUserId <= 0L || invalidationSequence <= 0L) return
        synchronized(lock) {
            // The floor only rises, so an invalidation arriving out of order cannot readmit older
            // responses.
            if (invalidationSequence > invalidationSequenceFloor) {
                invalidationSequenceFloor = invalidationSequence
            }
            if (snapshot.ownerAppUserId == ownerAppUserId) snapshot = EMPTY
        }
    }

    fun snapshotForTest(): Snapshot = snapshot

    fun invalidationSequenceFloorForTest(): Long = invalidationSequenceFloor

    private companion object {
        /**
         * Owner 0 never passes the positive-owner checks, so EMPTY grants nothing.
         */
        val EMPTY = Snapshot(
            ownerAppUserId = 0L,
            canManageMessages = false,
            requestSequence = 0L,
        )
    }
}
