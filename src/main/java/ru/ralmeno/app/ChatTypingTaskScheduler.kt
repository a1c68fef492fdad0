/*
 * Abstracts delayed posting, cancellation and the clock used for typing updates.
 */
package ru.ralmeno.app

interface ChatTypingTaskScheduler {
    fun postDelayed(runnable: Runnable, delayMs: Long)
    fun remove(runnable: Runnable)
    fun nowMs(): Long
}
