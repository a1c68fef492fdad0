/*
 * Computes polling delays for the open chat, for unread polling and for full reconciles. Each uses
 * a short base while transport is unhealthy and a longer one while it is healthy. Every delay gets
 * a stable jitter of 0 to 10 percent, taken from a hash of a per-kind salt and the user and room
 * ids. The same inputs therefore always give the same delay, while different rooms or users spread
 * out. canKeepScheduledPoll decides whether an already scheduled poll still fits a newly desired
 * delay.
 */
package ru.ralmeno.app

import kotlin.ranges.coerceAtLeast

internal object ChatPollingCadencePolicy {
    private const val BASIS_POINTS = 10_000L
    private const val MAX_JITTER_BASIS_POINTS = 1_000L

    private const val ACTIVE_CHAT_HEALTHY_BASE_MS = 30_000L
    private const val ACTIVE_CHAT_UNHEALTHY_BASE_MS = 4_500L
    private const val UNREAD_HEALTHY_BASE_MS = 180_000L
    private const val UNREAD_UNHEALTHY_BASE_MS = 30_000L
    private const val FULL_RECONCILE_HEALTHY_BASE_MS = 5 * 60_000L
    private const val FULL_RECONCILE_UNHEALTHY_BASE_MS = 2 * 60_000L

    private const val ACTIVE_CHAT_SALT = 68972967L
    private const val UNREAD_SALT = 89824941L
    private const val FULL_RECONCILE_SALT = 2126561566L

    fun activeChatPollDelayMs(
        transportHealthy: Boolean,
        ownerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): Long = withStableJitter(
        baseMs = if (transportHealthy) ACTIVE_CHAT_HEALTHY_BASE_MS else ACTIVE_CHAT_UNHEALTHY_BASE_MS,
        keys = *longArrayOf(ACTIVE_CHAT_SALT, ownerAppUserId, roomId, roomChatId)
    )

    fun unreadPollDelayMs(transportHealthy: Boolean, ownerAppUserId: Long): Long = withStableJitter(
        baseMs = if (transportHealthy) UNREAD_HEALTHY_BASE_MS else UNREAD_UNHEALTHY_BASE_MS,
        keys = *longArrayOf(UNREAD_SALT, ownerAppUserId)
    )

    fun activeFullReconcileIntervalMs(
        transportHealthy: Boolean,
        ownerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): Long = withStableJitter(
        baseMs = if (transportHealthy) FULL_RECONCILE_HEALTHY_BASE_MS else FULL_RECONCILE_UNHEALTHY_BASE_MS,
        keys = *longArrayOf(FULL_RECONCILE_SALT, ownerAppUserId, roomId, roomChatId)
    )

    /**
     * Keeps the poll when it is not overdue beyond the grace period and not later than the desired
     * delay plus grace. With now 1000, deadline 5000, desired 4500 and grace 200 it keeps the
     * poll, but a desired delay of 3000 fails because 4000 exceeds 3200. A zero or negative
     * deadline or delay means there is no usable schedule.
     */
    fun canKeepScheduledPoll(
        nowElapsedMs: Long,
        deadlineElapsedMs: Long,
        desiredDelayMs: Long,
        deadlineGraceMs: Long
    ): Boolean {
        if (deadlineElapsedMs <= 0L || desiredDelayMs <= 0L) return false
        // A negative grace is treated as zero, so it can never tighten either bound.
        val graceMs = deadlineGraceMs.coerceAtLeast(0L)
        return nowElapsedMs <= deadlineElapsedMs + graceMs &&
            deadlineElapsedMs - nowElapsedMs <= desiredDelayMs + graceMs
    }

    /**
     * Exposes the raw 0..1000 bucket so tests can check the jitter without a base delay.
     */
    internal fun jitterBasisPointsForTest(vararg keys: Long): Long = stableBucket(*keys)

    private fun withStableJitter(baseMs: Long, vararg keys: Long): Long {
        if (baseMs <= 0L) return 0L
        val offsetBasisPoints = stableBucket(*keys)
        // With base 30000 and bucket 500 this yields 30000 + 1500 = 31500. The bucket tops out at
        // 1000, so the result is at most the base plus 10 percent, and integer division rounds
        // down.
        return baseMs + baseMs * offsetBasisPoints / BASIS_POINTS
    }

    // FNV-style hash of the keys, folded into a 0..1000 basis-point bucket.
    private fun stableBucket(vararg keys: Long): Long {
        var value = -3750763034362895579L
        for (key in keys) {
            value = value xor key
            value *= 0x100000001b3L
            value = value xor (value ushr 32)
        }
        // Masking the sign bit keeps the remainder non-negative, and modulo 1001 maps it into
        // 0..1000 inclusive.
        return (value and Long.MAX_VALUE) % (MAX_JITTER_BASIS_POINTS + 1L)
    }
}
