package ru.ralmeno.app

/**
 * How many queued revocations one sync run tries. Bounded so a long queue cannot keep a
 * scheduled job (or logout) waiting on many network calls; the rest wait for the next run.
 */
internal object ChatFcmRevocationDrainPolicy {
    private const val MAX_ATTEMPTS_PER_RUN = 2

    fun attemptCount(pendingSize: Int): Int = pendingSize.coerceIn(0, MAX_ATTEMPTS_PER_RUN)
}
