/*
 * Runs one prefetch for a pending load and records the outcome in the coordinator's failure
 * tracking and optional diagnostics. finish then clears the job reference, drops a retired request
 * that has no prepare job, and schedules another update. The launched reference must already hold
 * the job when finish runs.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private class PrefetchLaunchBlock(
    private val prefetch: suspend () -> Boolean,
    private val coordinator: ChatViewportMediaLoadCoordinator,
    private val request: ChatViewportMediaLoadCoordinator.PendingLoad,
    private val launched: Ref.ObjectRef<Job?>,
) {
    suspend fun run(scope: CoroutineScope) {
        // The flag stops a second diagnostics result from being recorded when a step after the
        // first record throws.
        var prefetchResultRecorded = false
        try {
            val prefetched = prefetch()
            // Checks for cancellation after the suspend call, so a cancelled job records no result
            // and goes to finish through the rethrow below.
            currentCoroutineContext().ensureActive()
            coordinator.staticMediaRecyclerDiagnostics?.recordPrefetchResult(prefetched)
            prefetchResultRecorded = true
            if (prefetched) {
                request.prefetchComplete = true
                coordinator.resetPrefetchFailure(request)
            } else {
                coordinator.recordPrefetchFailure(request)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled, and finish still runs.
            throw e
        } catch (_: Throwable) {
            coordinator.recordPrefetchFailure(request)
            if (!prefetchResultRecorded) {
                coordinator.staticMediaRecyclerDiagnostics?.recordPrefetchResult(false)
            }
        } finally {
            finish()
        }
    }

    private fun finish() {
        val launchedJob = launched.element
            ?: throw UninitializedPropertyAccessException("lateinit property launched has not been initialized")
        // Clears prefetchJob only while it is still this job, so a newer prefetch launched for the
        // same request is left in place.
        if (request.prefetchJob == launchedJob) request.prefetchJob = null
        // A retired request is dropped once no prepare work is left for it.
        if (request.retired && request.prepareJob == null) coordinator.pending.remove(request.anchor)
        coordinator.recordDiagnosticSnapshot()
        coordinator.scheduleUpdate()
    }
}
