/*
 * Runs a request's prepare task, which returns a commit action or null on failure. The commit then
 * runs at once, is deferred into the coordinator's deferredCommits keyed by anchor, or is dropped
 * when the request is retired. finish clears the job reference, removes the request from pending
 * once its work is settled, and schedules another update.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private class PrepareLaunchBlock(
    private val request: ChatViewportMediaLoadCoordinator.PendingLoad,
    private val coordinator: ChatViewportMediaLoadCoordinator,
    private val launched: Ref.ObjectRef<Job?>,
) {
    suspend fun run(scope: CoroutineScope) {
        // reachedCommitPoint and commitExecuted feed finish. A non-null commit that was neither
        // run nor deferred still lets the request be removed.
        var reachedCommitPoint = false
        var commitExecuted = false
        var prepareResultRecorded = false
        try {
            val commit = request.task()
            // A cancelled job stops here, before it records any result or runs any commit.
            currentCoroutineContext().ensureActive()
            if (commit == null) {
                coordinator.recordPrepareFailure(request)
                coordinator.staticMediaRecyclerDiagnostics?.recordPrepareResult(false)
                prepareResultRecorded = true
            } else {
                reachedCommitPoint = true
                coordinator.resetPrepareFailure(request)
                coordinator.staticMediaRecyclerDiagnostics?.recordPrepareResult(true)
                prepareResultRecorded = true
                if (request.retired) {
                    coordinator.staticMediaRecyclerDiagnostics?.recordCommitDropped()
                } else {
                    // Commits wait while the anchor is detached, the screen is paused,
                    // or the viewport is moving and this request may not commit during motion.
                    val canCommitNow =
                        request.anchor.isAttachedToWindow &&
                            coordinator.resumed &&
                            !(
                                coordinator.viewportMotionActive &&
                                    (!request.commitDuringMotion || request.zone == ChatMediaPrefetchPolicy.Zone.FAR)
                            )
                    if (canCommitNow) {
                        // runCatching keeps a throwing commit from counting as a prepare failure,
                        // because success was already recorded.
                        runCatching { commit() }
                        commitExecuted = true
                        coordinator.staticMediaRecyclerDiagnostics?.recordCommitImmediate()
                    } else if (coordinator.recyclerView != null || request.anchor.isAttachedToWindow) {
                        coordinator.deferredCommits[request.anchor] = commit
                        coordinator.staticMediaRecyclerDiagnostics?.recordCommitDeferred()
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            coordinator.recordPrepareFailure(request)
            if (!prepareResultRecorded) {
                coordinator.staticMediaRecyclerDiagnostics?.recordPrepareResult(false)
            }
        } finally {
            finish(commitExecuted, reachedCommitPoint)
        }
    }

    private fun finish(commitExecuted: Boolean, reachedCommitPoint: Boolean) {
        val launchedJob = launched.element
            ?: throw UninitializedPropertyAccessException("lateinit property launched has not been initialized")
        if (request.prepareJob == launchedJob) request.prepareJob = null
        val hasDeferredCommit = coordinator.deferredCommits.containsKey(request.anchor)
        // Example: a deferred commit has commitExecuted false and hasDeferredCommit true. It keeps
        // the request pending unless the request is retired with no prefetch job left.
        if (commitExecuted || (reachedCommitPoint && !hasDeferredCommit) ||
            (request.retired && request.prefetchJob == null)
        ) {
            coordinator.pending.remove(request.anchor)
        }
        coordinator.recordDiagnosticSnapshot()
        coordinator.scheduleUpdate()
    }
}
