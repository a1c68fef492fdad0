/*
 * Fixed limits for draining the outgoing queue, plus helpers that clamp a schedule delay and build
 * the error text for a claim that was interrupted.
 */
package ru.ralmeno.app

internal object ChatOutgoingQueueDrainPolicy {
    const val COALESCED_RETRY_DELAY_MS = 1_000L
    const val INTERRUPTED_CLAIM_RETRY_DELAY_MS = 5_000L
    const val MAX_SCHEDULE_DELAY_MS = 5 * 60 * 1_000L
    const val BATCH_SIZE = 20
    const val MAX_BATCHES_PER_PASS = 8

    /**
     * Clamps the delay to between 1 and 300 seconds, so 0 becomes 1000 and 600000 becomes 300000.
     */
    fun boundedScheduleDelayMs(delayMs: Long): Long {
        return delayMs.coerceIn(COALESCED_RETRY_DELAY_MS, MAX_SCHEDULE_DELAY_MS)
    }

    /**
     * With no cause, or a blank class name, the text has no suffix. An IOException gives
     * "interrupted_before_confirmation:IOException".
     */
    fun interruptedClaimError(cause: Throwable? = null): String {
        val causeName = cause?.javaClass?.simpleName?.takeIf { it.isNotBlank() }
        return if (causeName == null) {
            "interrupted_before_confirmation"
        } else {
            "interrupted_before_confirmation:$causeName"
        }
    }
}
