/*
 * Keeps a persisted queue of per-owner delete requests for permanent photo messages and sends them
 * to the server one at a time. enqueue writes a record to the store with retries, then calls
 * schedule. schedule starts a wake job, which calls drainNext, which runs processNext in a request
 * job. The delay that processNext returns goes back into schedule. The mutable fields are the
 * shared state between these steps, and after release every entry point returns early.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Доставляет удаление постоянного фото-сообщения на сервер через persisted-очередь.
 *
 * Сеть вызывается только когда транспорт доступен и [canAttemptTransport] это разрешает.
 */
class ChatPermanentPhotoDeleteCoordinator(
    context: Context,
    private val scope: CoroutineScope,
    private val currentOwnerAppUserId: () -> Long,
    private val canAttemptTransport: () -> Boolean,
    private val onConfirmed: (messageId: Long) -> Unit,
) {
    private val store = ChatPermanentPhotoDeleteStore(context.applicationContext)
    private var requestJob: Job? = null
    private var wakeJob: Job? = null
    /**
     * Set when schedule is called while a request is in flight. After that request ends, the flag
     * forces an immediate drain in place of the computed delay.
     */
    private var rescheduleRequested: Boolean = false
    private var transportAvailable: Boolean = true
    private var released: Boolean = false

    fun start() {
        if (released) return
        transportAvailable = canAttemptTransport()
        schedule(0L)
    }

    fun setTransportAvailable(available: Boolean) {
        if (released) return
        transportAvailable = available
        // Losing transport cancels only a pending wake. A request already in flight keeps running,
        // and processNext's checks stop the next one.
        if (available) schedule(0L) else wakeJob?.cancel()
    }

    fun enqueue(messageId: Long) {
        if (released || messageId <= 0L) return
        val ownerId = currentOwnerAppUserId()
        if (ownerId <= 0L) return
        val operation = ChatPermanentPhotoDeleteStore.Pending(
            ownerAppUserId = ownerId,
            messageId = messageId,
            createdAtMs = System.currentTimeMillis().coerceAtLeast(1L),
        )
        // UNDISPATCHED runs the coroutine in the caller until its first suspension, so the write
        // starts without waiting for a dispatch.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Запись в очередь доводится до конца даже при отмене scope.
            val persisted = withContext(NonCancellable) {
                persistWithRetry { store.enqueue(operation) }
            }
            if (!released && persisted) {
                schedule(0L)
            }
        }
    }

    fun release() {
        if (released) return
        released = true
        requestJob?.cancel()
        wakeJob?.cancel()
        requestJob = null
        wakeJob = null
    }

    private fun schedule(delayMs: Long) {
        if (released || !transportAvailable || !canAttemptTransport()) return
        // Calls made while a request runs are merged into one follow-up drain.
        if (requestJob?.isActive == true) {
            rescheduleRequested = true
            return
        }
        wakeJob?.cancel()
        wakeJob = scope.launch {
            if (delayMs > 0L) delay(delayMs)
            // Cleared before draining, so a schedule call made from drainNext's completion can
            // start a fresh wake job.
            wakeJob = null
            drainNext()
        }
    }

    private fun drainNext() {
        if (released || !transportAvailable || !canAttemptTransport()) return
        if (requestJob?.isActive == true) return
        requestJob = scope.launch {
            val nextDelay = try {
                processNext()
            } catch (cancelled: CancellationException) {
                // The job reference is cleared on cancellation too, so a later schedule is not
                // blocked by a stale request job.
                requestJob = null
                throw cancelled
            } catch (_: Throwable) {
                // Ошибка обработки не роняет coordinator; повтор через STORE_RETRY_MS.
                STORE_RETRY_MS
            }
            requestJob = null
            // A pending wake request beats nextDelay. A null nextDelay means nothing is queued for
            // this owner, so no wake is scheduled.
            val wakeRequested = rescheduleRequested
            rescheduleRequested = false
            if (!released && wakeRequested) {
                schedule(0L)
            } else if (!released && nextDelay != null) {
                schedule(nextDelay)
            }
        }
    }

    private suspend fun processNext(): Long? {
        val ownerId = currentOwnerAppUserId()
        if (ownerId <= 0L) return null
        val now = System.currentTimeMillis()
        // When nothing is due yet, the method sleeps until the store's next wake time, but for at
        // least MIN_WAKE_MS. For example, a wakeAt 100 ms ahead gives 250 ms.
        val pending = store.next(ownerId, now)
            ?: return store.nextWakeAt(ownerId)?.let { wakeAt ->
                (wakeAt - now).coerceAtLeast(MIN_WAKE_MS)
            }
        // Checked again after the store read, because transport or release may have changed during
        // the suspension.
        if (released || !transportAvailable || !canAttemptTransport()) return null
        val result = try {
            ChatNativeApiClient.deleteMessage(
                messageId = pending.messageId,
                expectedOwnerAppUserId = pending.ownerAppUserId,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            // Request exceptions become a failed result, so they follow the normal backoff path.
            ChatNativeApiClient.DeleteMessageResult(
                ok = false,
                error = "request_exception",
            )
        }
        // After release, the store is left untouched and no callback fires.
        if (released) return null
        if (result.permanentMediaDeleted) {
            store.remove(pending.ownerAppUserId, pending.messageId)
            onConfirmed(pending.messageId)
            // Zero triggers an immediate drain of the next queued item.
            return 0L
        }
        if (result.error in TERMINAL_ERRORS) {
            // Команда больше не применима: запись удаляется без повторов.
            store.remove(pending.ownerAppUserId, pending.messageId)
            return 0L
        }
        // For example, attempt 2 waits 10 s. The record stores the absolute retry time, so
        // store.next skips it until then.
        val delayMs = retryDelayMs(pending.attempt)
        store.markFailure(pending, System.currentTimeMillis() + delayMs)
        return delayMs
    }

    private suspend fun persistWithRetry(block: suspend () -> Boolean): Boolean {
        repeat(PERSIST_RETRY_COUNT) { retry ->
            if (retry > 0) delay(PERSIST_RETRY_DELAY_MS * retry)
            try {
                return block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                // Ошибка записи: повтор после паузы.
            }
        }
        // When all three writes fail, enqueue does not schedule, and the operation is lost.
        return false
    }

    /**
     * Negative attempts are treated as 0. Attempts of 6 or more are capped at one hour.
     */
    private fun retryDelayMs(attempt: Int): Long = when (attempt.coerceAtLeast(0)) {
        0 -> 1_000L
        1 -> 3_000L
        2 -> 10_000L
        3 -> 30_000L
        4 -> 120_000L
        5 -> 600_000L
        else -> 3_600_000L
    }

    private companion object {
        const val MIN_WAKE_MS = 250L
        const val PERSIST_RETRY_COUNT = 3
        const val PERSIST_RETRY_DELAY_MS = 75L
        const val STORE_RETRY_MS = 1_000L

        // Ошибки, после которых команда не повторяется; остальные повторяются с растущей задержкой.
        val TERMINAL_ERRORS: Set<String> = setOf("permanent_media_delete_not_applicable")
    }
}
