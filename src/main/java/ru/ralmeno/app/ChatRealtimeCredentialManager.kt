/*
 * Hands out short-lived realtime chat credentials for the signed-in user, either from a cache or
 * through a network request. `load` reads the current user id and auth token, syncs them into the
 * shared cache, and tries the cache first. Otherwise it fetches a token, re-checks the session
 * after the call, validates the result and offers it to the cache. Every fetch and every
 * invalidation draws a number from one counter. The cache uses those numbers to reject responses
 * for requests started before a session change or invalidation.
 */
package ru.ralmeno.app

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

object ChatRealtimeCredentialManager {
    private val cache = ChatRealtimeCredentialOwnerCache()
    /**
     * One counter orders requests and invalidation barriers alike, so a barrier taken during a
     * fetch always gets a higher number than that fetch.
     */
    private val requestSequence = AtomicLong(0L)

    /**
     * Returns ok only when `expectedOwnerAppUserId` is the signed-in user with a non-blank auth
     * token, and the user and token still match after the suspending fetch.
     */
    internal suspend fun load(expectedOwnerAppUserId: Long, forceRefresh: Boolean = false): ChatRealtimeCredentialLoadResult {
        val ownerBefore = currentOwnerAppUserId()
        val authTokenBefore = currentAuthSessionToken()
        // Runs before the cache read, so a switched user or token clears the old snapshot first.
        synchronizeSession(ownerBefore, authTokenBefore)
        val ownerBound = expectedOwnerAppUserId > 0L && ownerBefore == expectedOwnerAppUserId && authTokenBefore.isNotBlank()
        if (ownerBound) {
            val currentEpochSec = System.currentTimeMillis() / 1000L
            val currentElapsedMs = SystemClock.elapsedRealtime()
            val cached = cache.current(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                currentOwnerAppUserId = ownerBefore,
                currentAuthSessionToken = authTokenBefore,
                nowEpoch = currentEpochSec,
                nowElapsedMs = currentElapsedMs,
            )
            // Without `forceRefresh` any valid cached credential is reused; with it, only one that
            // does not yet need a refresh is reused.
            if (cached != null && (!forceRefresh || !cached.needsRefresh(currentEpochSec, currentElapsedMs))) {
                return ChatRealtimeCredentialLoadResult(ok = true, credential = cached)
            }
            // The number is taken before the fetch, so an `invalidateOwner` call during the
            // request raises the floor above it and the response is later refused.
            val sequence = nextSequence()
            val requestStartedAtMs = SystemClock.elapsedRealtime()
            val result = try {
                ChatNativeApiClient.realtimeToken()
            } catch (error: Throwable) {
                // Cancellation is rethrown so coroutine cancellation still propagates; any other
                // failure becomes `realtime_token_unavailable`.
                if (error is CancellationException) throw error
                return ChatRealtimeCredentialLoadResult(ok = false, credential = null, error = "realtime_token_unavailable")
            }
            // The session is read again after the suspension, because sign-out or an account
            // switch may have happened while waiting.
            val ownerAfter = currentOwnerAppUserId()
            val authTokenAfter = currentAuthSessionToken()
            synchronizeSession(ownerAfter, authTokenAfter)
            val ownerStillPinned = ownerAfter == expectedOwnerAppUserId &&
                result.ownerAppUserId == expectedOwnerAppUserId &&
                authTokenBefore == authTokenAfter
            if (!ownerStillPinned) {
                return ChatRealtimeCredentialLoadResult(ok = false, credential = null, error = "owner_changed")
            }
            // A blank server error falls back to `realtime_token_error`.
            if (!result.ok) {
                return ChatRealtimeCredentialLoadResult(
                    ok = false,
                    credential = null,
                    error = result.error.ifBlank { "realtime_token_error" },
                )
            }
            val receivedAt = System.currentTimeMillis() / 1000L
            val receivedElapsedMs = SystemClock.elapsedRealtime()
            val credential = ChatRealtimeCredential(
                ownerAppUserId = result.ownerAppUserId,
                userId = result.userId,
                token = result.token.trim(),
                issuedAtEpoch = result.issuedAtEpoch,
                expiresAtEpoch = result.expiresAtEpoch,
                ttlSeconds = result.ttlSeconds,
                roomAuthVersion = result.roomAuthVersion,
                authorizedRoomIds = result.authorizedRoomIds,
                roomAuthToken = result.roomAuthToken,
                roomAuthExpiresAtEpoch = result.roomAuthExpiresAtEpoch,
                receivedAtEpoch = receivedAt,
                // Elapsed time is anchored at the request start, not at the response.
                lifetimeAnchorElapsedMs = requestStartedAtMs,
            )
            // Lifetime is checked against the anchored request start, so a token that expired in
            // transit is refused.
            if (!credential.hasValidShape() || credential.remainingLifetimeMs(receivedAt, receivedElapsedMs) <= 0L) {
                return ChatRealtimeCredentialLoadResult(ok = false, credential = null, error = "expired_realtime_token")
            }
            // A null here means a newer request already stored a different credential, or the
            // session moved on, so the response is refused as stale.
            val accepted = cache.acceptIfCurrent(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                credential = credential,
                requestSequence = sequence,
                requestAuthSessionToken = authTokenBefore,
                currentOwnerAppUserId = ownerAfter,
                currentAuthSessionToken = authTokenAfter,
            ) ?: return ChatRealtimeCredentialLoadResult(ok = false, credential = null, error = "stale_realtime_token_response")
            return ChatRealtimeCredentialLoadResult(ok = true, credential = accepted)
        }
        // Expected id 0 or below, another signed-in user or a blank token all end up here.
        return ChatRealtimeCredentialLoadResult(ok = false, credential = null, error = "owner_changed")
    }

    /**
     * Drops the cached credential for that user and raises the sequence floor, so fetches already
     * in flight cannot store one afterwards.
     */
    internal fun invalidateOwner(ownerAppUserId: Long) {
        val currentOwner = currentOwnerAppUserId()
        cache.invalidateOwner(
            ownerAppUserId = ownerAppUserId,
            barrierSequence = nextSequence(),
            currentOwnerAppUserId = currentOwner,
        )
    }

    private fun synchronizeSession(currentOwnerAppUserId: Long, currentAuthSessionToken: String) {
        // When the session is unchanged this returns early, without spending a sequence number or
        // raising the floor.
        if (cache.isObservedSession(currentOwnerAppUserId, currentAuthSessionToken)) return
        cache.synchronizeSession(
            currentOwnerAppUserId = currentOwnerAppUserId,
            currentAuthSessionToken = currentAuthSessionToken,
            barrierSequence = nextSequence(),
        )
    }

    /**
     * Returns 0 when no user is cached; 0 never counts as a valid owner.
     */
    private fun currentOwnerAppUserId(): Long = ApiClient.cachedUser()?.id ?: 0L

    /**
     * Trimmed so spacing differences do not register as a session change.
     */
    private fun currentAuthSessionToken(): String = ApiClient.currentAuthToken().trim()

    /**
     * `incrementAndGet` wraps negative after Long.MAX_VALUE, so the check throws rather than hand
     * out a number the cache would ignore.
     */
    private fun nextSequence(): Long = requestSequence.incrementAndGet().also {
        check(it > 0L) { "realtime_credential_request_sequence_overflow" }
    }
}
