/*
 * Issues negative local ids for unsent messages and formats them into client message ids. The last
 * issued id is shared process-wide, so two calls in a row never return the same value.
 */
package ru.ralmeno.app

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

object ChatOutgoingIdentity {
    private val secureRandom = SecureRandom()
    private val lastIssued = AtomicLong(0L)

    internal fun newLocalId(entropy: Long = secureRandom.nextLong()): Long {
        val positive = entropy and Long.MAX_VALUE
        // The entropy is masked to non-negative and negated, so 0 becomes -1 and the result always
        // falls between -Long.MAX_VALUE and -1.
        val base = -(positive.coerceAtLeast(1L))
        while (true) {
            val previous = lastIssued.get()
            // If the base repeats the last id, the next id is one lower. From Long.MIN_VALUE it
            // wraps to -1. A failed compareAndSet means another caller won, so the loop retries.
            val candidate = when {
                base != previous -> base
                previous > Long.MIN_VALUE -> previous - 1L
                else -> -1L
            }
            if (lastIssued.compareAndSet(previous, candidate)) {
                return candidate
            }
        }
    }

    /** Builds "android-<owner>-<16-digit hex magnitude of the local id>". */
    internal fun clientMessageId(ownerAppUserId: Long, localId: Long): String {
        require(ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        require(localId < 0L) { "localId must be negative" }
        // abs(Long.MIN_VALUE) would stay negative, so that id is clamped to Long.MAX_VALUE.
        val magnitude = if (localId == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(localId)
        val localHex = magnitude.toString(16).padStart(16, '0')
        return "android-$ownerAppUserId-$localHex"
    }
}
