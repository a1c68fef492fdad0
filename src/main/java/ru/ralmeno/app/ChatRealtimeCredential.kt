/*
 * Holds one realtime chat credential: a token plus a room authorization list, both expiring
 * together. The methods turn it into timing decisions. remainingLifetimeMs is the base value, and
 * canOpenSocket, needsRefresh and nextRefreshDelayMs compare it with the thresholds in the
 * companion object. A credential that fails hasValidShape counts as having no lifetime left.
 */
package ru.ralmeno.app

import android.os.SystemClock

data class ChatRealtimeCredential(
    val ownerAppUserId: Long,
    val userId: Long,
    val token: String,
    val issuedAtEpoch: Long,
    val expiresAtEpoch: Long,
    val ttlSeconds: Long,
    val roomAuthVersion: Int,
    val authorizedRoomIds: List<Long>,
    val roomAuthToken: String,
    val roomAuthExpiresAtEpoch: Long,
    val receivedAtEpoch: Long,
    val lifetimeAnchorElapsedMs: Long
) {
    companion object {
        /**
         * Both token and roomAuthToken must be exactly 64 lowercase hex characters, so uppercase
         * hex fails the check.
         */
        private val TOKEN_PATTERN = Regex("^[a-f0-9]{64}$")
        const val REFRESH_LEAD_MS = 50_000L
        const val PROACTIVE_REFRESH_LEAD_MS = REFRESH_LEAD_MS
        const val MIN_SOCKET_LIFETIME_MS = 5_000L
        const val MIN_REFRESH_DELAY_MS = 1_000L
        const val UTC_ROLLOVER_GRACE_MS = 750L
        const val MAX_AUTHORIZED_ROOMS = 512
        const val MAX_CLOCK_SKEW_SECONDS = 300L
    }

    // Lower of the wall-clock and the monotonic (elapsed since receipt) remaining lifetime.
    internal fun remainingLifetimeMs(
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Long {
        // A malformed credential reports zero, so canOpenSocket is false and needsRefresh is true.
        if (!hasValidShape()) return 0L
        val epochRemaining = (expiresAtEpoch - nowEpoch).coerceAtLeast(0L) * 1000L
        // If the elapsed clock reads below the anchor, the negative difference is treated as no
        // time passed.
        val elapsedSinceReceive = (nowElapsedMs - lifetimeAnchorElapsedMs).coerceAtLeast(0L)
        // For example, with a ttl of 300 s, 100 s elapsed and 250 s left by the wall clock, the
        // result is 200000 ms.
        val monotonicRemaining = (ttlSeconds * 1000L - elapsedSinceReceive).coerceAtLeast(0L)
        return minOf(epochRemaining, monotonicRemaining)
    }

    internal fun canOpenSocket(
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Boolean = remainingLifetimeMs(nowEpoch, nowElapsedMs) > MIN_SOCKET_LIFETIME_MS

    internal fun needsRefresh(
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Boolean = remainingLifetimeMs(nowEpoch, nowElapsedMs) <= PROACTIVE_REFRESH_LEAD_MS

    /**
     * For example, 120000 ms remaining gives a 70000 ms delay, while 30000 ms remaining gives the
     * 1000 ms floor.
     */
    internal fun nextRefreshDelayMs(
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Long = (remainingLifetimeMs(nowEpoch, nowElapsedMs) - PROACTIVE_REFRESH_LEAD_MS)
        .coerceAtLeast(MIN_REFRESH_DELAY_MS)

    /**
     * The expiry must equal issue time plus ttl, and room auth must expire with it. Room ids must
     * be positive, unique and ascending. Receipt may precede issue by at most 300 s.
     */
    internal fun hasValidShape(): Boolean = ownerAppUserId > 0L && userId > 0L &&
        TOKEN_PATTERN.matches(token) && issuedAtEpoch >= 0L &&
        expiresAtEpoch > issuedAtEpoch && ttlSeconds > 0L &&
        expiresAtEpoch - issuedAtEpoch == ttlSeconds &&
        roomAuthVersion == 1 && TOKEN_PATTERN.matches(roomAuthToken) &&
        roomAuthExpiresAtEpoch == expiresAtEpoch &&
        authorizedRoomIds.size <= MAX_AUTHORIZED_ROOMS &&
        authorizedRoomIds.all { it > 0L } &&
        authorizedRoomIds.distinct().size == authorizedRoomIds.size &&
        authorizedRoomIds == authorizedRoomIds.sorted() &&
        receivedAtEpoch + MAX_CLOCK_SKEW_SECONDS >= issuedAtEpoch
}
