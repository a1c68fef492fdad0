/*
 * Keeps at most one realtime credential, tied to the last observed user and auth token, with every
 * read and write under one lock. A session change or owner invalidation clears the snapshot. It
 * also raises `invalidationSequenceFloor`, and any response whose request number is at or below
 * that floor is refused. For the `observed` fields to match, callers need to run
 * `synchronizeSession` before `current` or `acceptIfCurrent`.
 */
package ru.ralmeno.app

class ChatRealtimeCredentialOwnerCache {
    /**
     * `requestSequence` is the number of the request that produced the credential.
     */
    data class Snapshot(
        val ownerAppUserId: Long,
        val credential: ChatRealtimeCredential,
        val requestSequence: Long,
    )

    private val lock = Any()
    private var snapshot: Snapshot? = null
    /**
     * Only ever raised, through `maxOf`.
     */
    private var invalidationSequenceFloor = 0L
    private var observedOwnerAppUserId = 0L
    private var observedAuthSessionToken = ""

    internal fun synchronizeSession(currentOwnerAppUserId: Long, currentAuthSessionToken: String, barrierSequence: Long) {
        // Zero or negative barriers are ignored; `nextSequence` never produces them.
        if (barrierSequence <= 0L) return
        synchronized(lock) {
            if (observedOwnerAppUserId != currentOwnerAppUserId || observedAuthSessionToken != currentAuthSessionToken) {
                observedOwnerAppUserId = currentOwnerAppUserId
                observedAuthSessionToken = currentAuthSessionToken
                // `maxOf` keeps the floor from moving down when barriers from different threads
                // arrive out of order.
                invalidationSequenceFloor = maxOf(invalidationSequenceFloor, barrierSequence)
                snapshot = null
            }
        }
    }

    internal fun current(
        expectedOwnerAppUserId: Long,
        currentOwnerAppUserId: Long,
        currentAuthSessionToken: String,
        nowEpoch: Long,
        nowElapsedMs: Long,
    ): ChatRealtimeCredential? = synchronized(lock) {
        val value = snapshot ?: return null
        val credential = value.credential
        // A blank observed token, as left by `invalidateOwner`, blocks cache hits until the
        // session is synced again.
        if (
            expectedOwnerAppUserId > 0L &&
            currentOwnerAppUserId == expectedOwnerAppUserId &&
            observedOwnerAppUserId == expectedOwnerAppUserId &&
            observedAuthSessionToken.isNotBlank() &&
            observedAuthSessionToken == currentAuthSessionToken &&
            value.ownerAppUserId == expectedOwnerAppUserId &&
            credential.hasValidShape() &&
            credential.remainingLifetimeMs(nowEpoch, nowElapsedMs) > 0L
        ) credential else null
    }

    internal fun acceptIfCurrent(
        expectedOwnerAppUserId: Long,
        credential: ChatRealtimeCredential,
        requestSequence: Long,
        requestAuthSessionToken: String,
        currentOwnerAppUserId: Long,
        currentAuthSessionToken: String,
    ): ChatRealtimeCredential? = synchronized(lock) {
        if (
            expectedOwnerAppUserId <= 0L ||
            requestSequence <= invalidationSequenceFloor ||
            requestAuthSessionToken.isBlank() ||
            requestAuthSessionToken != currentAuthSessionToken ||
            currentOwnerAppUserId != expectedOwnerAppUserId ||
            observedOwnerAppUserId != expectedOwnerAppUserId ||
            observedAuthSessionToken != currentAuthSessionToken ||
            credential.ownerAppUserId != expectedOwnerAppUserId ||
            !credential.hasValidShape()
        ) {
            return null
        }
        // A response whose number is older than or equal to the stored one never replaces it. If
        // the stored snapshot came from request 8, a late reply to request 7 returns the stored
        // credential only when every field matches, and null otherwise.
        val previous = snapshot
        if (previous != null && previous.ownerAppUserId == expectedOwnerAppUserId) {
            if (requestSequence < previous.requestSequence) {
                return previous.credential.takeIf { it.sameCredential(credential) }
            }
            if (requestSequence == previous.requestSequence) {
                return previous.credential.takeIf { it.sameCredential(credential) }
            }
        }
        // A newer request, or no snapshot for this owner, replaces the snapshot.
        snapshot = Snapshot(expectedOwnerAppUserId, credential, requestSequence)
        credential
    }

    internal fun invalidateOwner(ownerAppUserId: Long, barrierSequence: Long, currentOwnerAppUserId: Long) {
        if (ownerAppUserId <= 0L || barrierSequence <= 0L) return
        synchronized(lock) {
            invalidationSequenceFloor = maxOf(invalidationSequenceFloor, barrierSequence)
            if (snapshot?.ownerAppUserId == ownerAppUserId) snapshot = null
            // When the invalidated owner is no longer current, the observed session moves to the
            // current user with a blank token. The next sync then sees a mismatch and raises the
            // floor again.
            if (observedOwnerAppUserId == ownerAppUserId && currentOwnerAppUserId != ownerAppUserId) {
                observedOwnerAppUserId = currentOwnerAppUserId
                observedAuthSessionToken = ""
            }
        }
    }

    internal fun isObservedSession(ownerAppUserId: Long, authSessionToken: String): Boolean = synchronized(lock) {
        observedOwnerAppUserId == ownerAppUserId && observedAuthSessionToken == authSessionToken
    }

    internal fun snapshotForTest(): Snapshot? = synchronized(lock) { snapshot }

    internal fun invalidationSequenceFloorForTest(): Long = synchronized(lock) { invalidationSequenceFloor }

    /**
     * Leaves out `receivedAtEpoch` and `lifetimeAnchorElapsedMs`, so the same token received twice
     * still counts as equal.
     */
    private fun ChatRealtimeCredential.sameCredential(other: ChatRealtimeCredential): Boolean =
        ownerAppUserId == other.ownerAppUserId &&
            userId == other.userId &&
            token == other.token &&
            issuedAtEpoch == other.issuedAtEpoch &&
            expiresAtEpoch == other.expiresAtEpoch &&
            ttlSeconds == other.ttlSeconds &&
            roomAuthVersion == other.roomAuthVersion &&
            authorizedRoomIds == other.authorizedRoomIds &&
            roomAuthToken == other.roomAuthToken &&
            roomAuthExpiresAtEpoch == other.roomAuthExpiresAtEpoch
}
