/*
 * Schedules background work that loads chat media for views near a single scrolling viewport,
 * which is either a ScrollView or a RecyclerView, and runs each result on the main thread. Callers
 * enqueue one request per anchor view. On each posted update, every pending anchor is placed into
 * a zone relative to the viewport on screen, ranked, and used to start prefetch and prepare
 * coroutines within per-phase limits. A prepare returns a commit lambda, which runs at once or
 * waits in deferredCommits until the viewport is resumed and still. All state is touched from
 * posted runnables and coroutine bodies, so the scope is assumed to run on the same thread as the
 * views.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns chat-media prefetch and prepare work for one [ScrollView] or timeline
 * [RecyclerView] viewport. Requests are keyed by their anchor [View]; anchors
 * near or inside the viewport (see [ChatMediaPrefetchPolicy.Zone]) are launched
 * with bounded concurrency, ordered by zone and distance. Prepared results are
 * committed immediately or deferred until the viewport stops moving.
 */
class ChatViewportMediaLoadCoordinator(
    private val scope: CoroutineScope,
    internal val staticMediaRecyclerDiagnostics: ChatStaticMediaRecyclerDiagnostics? = null
) {
    /**
     * True while prepares for requests that opted out of preparing during motion are still held.
     * In RecyclerView mode it becomes true when motion starts and is cleared only by the 120 ms
     * grace runnable after motion stops.
     */
    private var animatedPrepareIdleGraceActive = false
    private var animatedPrepareIdleGraceScheduled = false
    /**
     * Remembers the view the grace runnable was posted on, so it can be removed even after the
     * bound viewport changes.
     */
    private var animatedPrepareIdleGraceViewport: View? = null
    private var commitFlushScheduled = false
    internal var recyclerView: RecyclerView? = null
    /**
     * Uptime at which the posted retry wake fires. Zero means none is scheduled.
     */
    private var retryWakeAtMs = 0L
    private var retryWakeScheduled = false
    /**
     * The view updateRunnable was posted on. Cancelling uses this view rather than the current
     * viewport, because the two can differ after a rebind.
     */
    private var scheduledViewport: View? = null
    private var scrollView: ScrollView? = null
    private var updateScheduled = false
    internal var viewportMotionActive = false
    private var viewportPositionCommitCount = 0L
    /**
     * Keyed by anchor view identity. Requests stay here after their jobs finish until their result
     * is committed or dropped, so an entry may have no running job.
     */
    internal val pending = LinkedHashMap<View, PendingLoad>()
    /**
     * Prepared results that could not be committed yet, keyed by anchor. At most one per anchor,
     * since a later result or a new enqueue replaces it.
     */
    internal val deferredCommits = LinkedHashMap<View, () -> Unit>()
    /**
     * Reused buffer for getLocationOnScreen, so bounds checks during updates allocate nothing.
     */
    private val location = IntArray(2)
    internal var resumed = true

    private val updateRunnable = Runnable {
        // Flags are cleared before updateNow so that scheduleUpdate calls made during the update
        // can post a new pass.
        updateScheduled = false
        scheduledViewport = null
        updateNow()
    }

    private val commitFlushRunnable = Runnable {
        commitFlushScheduled = false
        flushDeferredCommits()
    }

    private val retryWakeRunnable = Runnable {
        retryWakeScheduled = false
        retryWakeAtMs = 0L
        scheduleUpdate()
    }

    private val animatedPrepareIdleGraceRunnable = Runnable {
        animatedPrepareIdleGraceScheduled = false
        animatedPrepareIdleGraceViewport = null
        // If motion restarted or the recycler was unbound, grace stays active. It is re-armed by
        // the next motion stop or reset by a rebind.
        if (viewportMotionActive || recyclerView == null) return@Runnable
        animatedPrepareIdleGraceActive = false
        // Resets the once-per-episode diagnostic flag so a later hold is recorded again.
        pending.values.forEach { it.idleGracePrepareHoldRecorded = false }
        scheduleUpdate()
    }

    fun bindScrollView(scroll: ScrollView?) {
        // Rebinding the same ScrollView only reschedules work. Otherwise every posted callback is
        // removed from the old viewport before the fields change, since the cancel helpers look up
        // the viewport that is currently bound.
        if (scrollView === scroll && recyclerView == null) {
            scheduleUpdate()
            scheduleCommitFlush()
            return
        }
        cancelScheduledUpdate()
        cancelScheduledCommitFlush()
        cancelRetryWake()
        cancelAnimatedPrepareIdleGrace()
        recyclerView = null
        scrollView = scroll
        animatedPrepareIdleGraceActive = false
        scheduleUpdate()
        scheduleCommitFlush()
    }

    fun bindRecyclerView(recycler: RecyclerView?) {
        // Same recycler already bound: only reschedule. A real rebind also clears motion state,
        // because motion reports refer to the old view.
        if (recyclerView === recycler && scrollView == null) {
            scheduleUpdate()
            scheduleCommitFlush()
            return
        }
        cancelScheduledUpdate()
        cancelScheduledCommitFlush()
        cancelRetryWake()
        cancelAnimatedPrepareIdleGrace()
        scrollView = null
        recyclerView = recycler
        viewportMotionActive = false
        animatedPrepareIdleGraceActive = false
        scheduleUpdate()
        scheduleCommitFlush()
    }

    fun enqueue(anchor: View, task: suspend () -> (() -> Unit)) {
        // Shorthand for a request with no prefetch phase, whose commit waits for the viewport to
        // stop and whose prepare may run during motion.
        enqueue(anchor, null, false, true, task)
    }

    fun enqueue(
        anchor: View,
        prefetchTask: (suspend () -> Boolean)?,
        commitDuringMotion: Boolean,
        prepareDuringMotion: Boolean = true,
        task: suspend () -> (() -> Unit)
    ) {
        // Replacing a request cancels its running jobs and drops any commit it already prepared.
        // The new entry starts with zero failure counts and no backoff.
        val replaced = pending.remove(anchor)
        replaced?.let(::cancelRequest)
        deferredCommits.remove(anchor)
        pending[anchor] = PendingLoad(
            anchor,
            prefetchTask,
            task,
            commitDuringMotion,
            prepareDuringMotion
        )
        staticMediaRecyclerDiagnostics?.recordCoordinatorEnqueue(replaced != null)
        recordDiagnosticSnapshot()
        scheduleUpdate()
    }

    fun retireSubtree(root: View) {
        // Matches anchors that are root itself or sit below it by following parent links up to a
        // non-View parent.
        val matches = pending.values.filter { isDescendantOrSelf(it.anchor, root) }
        for (request in matches) {
            // Retired requests are never launched again. updateNow or the finishing prepare
            // coroutine removes them from pending later.
            request.retired = true
            if (deferredCommits.remove(request.anchor) != null) {
                staticMediaRecyclerDiagnostics?.recordCommitDropped()
            }
            // Requests with running jobs are removed once those jobs finish.
            if (request.prefetchJob == null && request.prepareJob == null) {
                pending.remove(request.anchor)
            }
        }
        staticMediaRecyclerDiagnostics?.recordCoordinatorRetire(matches.size)
        recordDiagnosticSnapshot()
    }

    fun setViewportMotionActive(active: Boolean) {
        // Repeated reports of the same state are ignored, so the hold-diagnostic flags below reset
        // only on real transitions.
        if (viewportMotionActive == active) return
        viewportMotionActive = active
        if (active) {
            cancelAnimatedPrepareIdleGrace()
            if (recyclerView != null) {
                // Grace is switched on as soon as motion starts, so held prepares stay held after
                // motion ends until the grace timer clears it.
                animatedPrepareIdleGraceActive = true
                pending.values.forEach { it.idleGracePrepareHoldRecorded = false }
            }
        } else {
            pending.values.forEach { it.motionPrepareHoldRecorded = false }
            armAnimatedPrepareIdleGrace()
        }
        scheduleUpdate()
        if (!active) {
            // Commits are only flushed while the viewport is still, so the flush is requested only
            // when motion stops.
            scheduleCommitFlush()
        }
    }

    fun onViewportPositionCommitted(scroll: ScrollView?) {
        // Ignored while paused or when the report comes from a view that is not the bound
        // viewport.
        if (!resumed || scroll == null || scrollView !== scroll) return
        onViewportPositionCommittedInternal()
    }

    fun onRecyclerViewportPositionCommitted(recycler: RecyclerView?) {
        if (!resumed || recycler == null || recyclerView !== recycler) return
        onViewportPositionCommittedInternal()
    }

    private fun onViewportPositionCommittedInternal() {
        viewportPositionCommitCount += 1L
        // Cancelling first defeats the coalescing in scheduleUpdate, so a new animation-frame post
        // is made after each position commit.
        cancelScheduledUpdate()
        scheduleUpdate()
        scheduleCommitFlush()
    }

    fun scheduleUpdate() {
        if (!resumed) return
        val viewport = activeViewport() ?: return
        // Updates are coalesced: a pass already posted on this viewport covers the request. A pass
        // posted on a different view is cancelled and reposted on the current one.
        if (updateScheduled && scheduledViewport === viewport) {
            scheduleCommitFlush()
            return
        }
        cancelScheduledUpdate()
        updateScheduled = true
        scheduledViewport = viewport
        viewport.postOnAnimation(updateRunnable)
        scheduleCommitFlush()
    }

    fun onResume() {
        resumed = true
        scheduleCommitFlush()
        scheduleUpdate()
    }

    fun onPause() {
        // Jobs are cancelled but requests and deferred commits are kept. onResume then runs an
        // update that relaunches them, since cancelJobs nulls both job fields.
        resumed = false
        cancelScheduledUpdate()
        cancelScheduledCommitFlush()
        cancelRetryWake()
        cancelAnimatedPrepareIdleGrace()
        // Keeps prepares held across the pause only if a recycler was moving when it happened.
        animatedPrepareIdleGraceActive = viewportMotionActive && recyclerView != null
        pending.values.forEach(::cancelJobs)
    }

    fun clear() {
        cancelScheduledUpdate()
        cancelScheduledCommitFlush()
        cancelRetryWake()
        cancelAnimatedPrepareIdleGrace()
        // Unlike retireSubtree, clear drops every request and prepared commit outright after
        // cancelling their jobs.
        pending.values.forEach(::cancelRequest)
        pending.clear()
        deferredCommits.clear()
        scrollView = null
        recyclerView = null
        viewportMotionActive = false
        animatedPrepareIdleGraceActive = false
        viewportPositionCommitCount = 0L
        recordDiagnosticSnapshot()
    }

    internal fun pendingCountForTest(): Int = pending.size

    internal fun deferredCommitCountForTest(): Int = deferredCommits.size

    internal fun viewportMotionActiveForTest(): Boolean = viewportMotionActive

    internal fun animatedPrepareIdleGraceActiveForTest(): Boolean = animatedPrepareIdleGraceActive

    internal fun animatedPrepareIdleGraceScheduledForTest(): Boolean = animatedPrepareIdleGraceScheduled

    internal fun activePrefetchCountForTest(): Int = pending.values.count { it.prefetchJob != null }

    internal fun activePrepareCountForTest(): Int = pending.values.count { it.prepareJob != null }

    internal fun viewportPositionCommitCountForTest(): Long = viewportPositionCommitCount

    private fun updateNow() {
        if (!resumed) return
        val viewportView = activeViewport() ?: return
        // A hidden, detached or zero-sized viewport, or one with no visible rect, skips the pass
        // without rescheduling. The next scheduleUpdate call retries it.
        if (!viewportView.isAttachedToWindow || !viewportView.isShown ||
            viewportView.width <= 0 || viewportView.height <= 0
        ) {
            return
        }
        val viewport = Rect()
        if (!viewportView.getGlobalVisibleRect(viewport)) return
        val bounds = Rect()
        val candidates = ArrayList<Candidate>()
        val toRemove = ArrayList<View>()
        val now = SystemClock.uptimeMillis()
        // Tracks the soonest future backoff deadline among near requests, so one delayed wake can
        // resume them.
        var earliestRetryAt = Long.MAX_VALUE
        // Iterates over a copy. Removals are collected in toRemove and applied after the loop.
        for (request in pending.values.toList()) {
            if (request.retired) {
                // Retired requests with a running job wait for it to finish. launchPrepare removes
                // them itself, and a finished prefetch leaves them here for a later pass.
                if (request.prefetchJob == null && request.prepareJob == null) {
                    toRemove.add(request.anchor)
                }
            } else if (request.anchor.isAttachedToWindow) {
                request.wasAttached = true
                // Anchors that are hidden or zero-sized keep their previous zone and are skipped
                // for this pass.
                if (copyBoundsOnScreen(request.anchor, bounds)) {
                    val zone = ChatMediaPrefetchPolicy.zone(bounds, viewport)
                    request.zone = zone
                    // FAR anchors never become candidates, so their work is not started. Jobs that
                    // are already running continue.
                    if (zone != ChatMediaPrefetchPolicy.Zone.FAR) {
                        val distance = ChatMediaPrefetchPolicy.verticalDistancePx(bounds, viewport)
                        candidates.add(Candidate(request, zone, distance))
                        if (!request.prefetchComplete && request.prefetchNextAttemptAtMs > now) {
                            earliestRetryAt = minOf(earliestRetryAt, request.prefetchNextAttemptAtMs)
                        }
                        if (ChatMediaPrefetchPolicy.shouldPrepare(zone) && request.prepareNextAttemptAtMs > now) {
                            earliestRetryAt = minOf(earliestRetryAt, request.prepareNextAttemptAtMs)
                        }
                    }
                }
            } else if (request.wasAttached && recyclerView == null) {
                // Detached scroll-view anchors are gone for good; recycled rows may come back.
                toRemove.add(request.anchor)
            }
        }
        for (anchor in toRemove) {
            val removed = pending.remove(anchor)
            // In RecyclerView mode only retired, job-free requests reach here, so there is nothing
            // to cancel.
            if (recyclerView == null && removed != null) {
                cancelRequest(removed)
            }
            deferredCommits.remove(anchor)
        }
        // Candidates are ordered by the Zone enum's declaration order, then by the nearest
        // vertical distance. For example, two anchors in the same zone at 300 px and 40 px run in
        // the order 40, then 300.
        candidates.sortWith(compareBy<Candidate> { it.zone }.thenBy { it.distancePx })
        // Running jobs of all pending requests count against the limits, including retired or
        // out-of-range ones. If the limit is 2 and one prefetch is running, at most one more
        // starts this pass.
        var activePrefetch = pending.values.count { it.prefetchJob != null }
        var activePrepare = pending.values.count { it.prepareJob != null }
        val prefetchLimit = ChatMediaPrefetchPolicy.maxConcurrentPrefetch(viewportMotionActive)
        val prepareLimit = ChatMediaPrefetchPolicy.maxConcurrentPrepare(viewportMotionActive)
        candidates.forEachIndexed { index, candidate ->
            val request = candidate.request
            // During motion, eligibility depends on the zone only. When idle, the candidate's rank
            // in the sorted list is also passed in.
            val zonePrepareEligible = if (viewportMotionActive) {
                ChatMediaPrefetchPolicy.shouldPrepare(candidate.zone)
            } else {
                ChatMediaPrefetchPolicy.shouldPrepare(candidate.zone, index)
            }
            // A prepare is held while the viewport moves or grace is still active, but only for
            // requests created with prepareDuringMotion false.
            val animatedPrepareAdmissionHeld = viewportMotionActive || animatedPrepareIdleGraceActive
            val motionPrepareHeld = animatedPrepareAdmissionHeld &&
                !request.prepareDuringMotion &&
                zonePrepareEligible &&
                request.prepareJob == null &&
                !deferredCommits.containsKey(request.anchor)
            if (motionPrepareHeld) {
                // Each hold is reported once per motion or grace episode. The flags are reset when
                // those states change.
                if (viewportMotionActive && !request.motionPrepareHoldRecorded) {
                    request.motionPrepareHoldRecorded = true
                    staticMediaRecyclerDiagnostics?.recordAnimatedMotionPrepareHold()
                } else if (!viewportMotionActive && animatedPrepareIdleGraceActive &&
                    !request.idleGracePrepareHoldRecorded
                ) {
                    request.idleGracePrepareHoldRecorded = true
                    staticMediaRecyclerDiagnostics?.recordAnimatedIdleGracePrepareHold()
                }
            }
            val prepareEligible = zonePrepareEligible &&
                (!animatedPrepareAdmissionHeld || request.prepareDuringMotion)
            // Held requests do not add their backoff deadline here. They are re-evaluated once the
            // grace runnable schedules an update.
            if (prepareEligible && request.prepareNextAttemptAtMs > now) {
                earliestRetryAt = minOf(earliestRetryAt, request.prepareNextAttemptAtMs)
            }
            if (ChatMediaPrefetchPolicy.shouldPrefetch(candidate.zone, index)) {
                if (ChatMediaLoadPhasePolicy.shouldLaunchPrefetch(
                        request.prefetchComplete,
                        request.prefetchJob != null,
                        request.prepareJob != null,
                        request.prefetchNextAttemptAtMs <= now
                    ) && activePrefetch < prefetchLimit
                ) {
                    launchPrefetch(request)
                    activePrefetch++
                }
            }
            // Only in RecyclerView mode does a waiting commit mark the request as already
            // prepared, so the phase policy can skip a second prepare for it.
            val preparedCommitPending = recyclerView != null && deferredCommits.containsKey(request.anchor)
            if (prepareEligible && request.prepareJob == null && request.prepareNextAttemptAtMs <= now &&
                preparedCommitPending && !request.preparedCommitDedupRecorded
            ) {
                request.preparedCommitDedupRecorded = true
                staticMediaRecyclerDiagnostics?.recordPreparedCommitDedup()
            }
            if (ChatMediaLoadPhasePolicy.shouldLaunchPrepare(
                    prepareEligible,
                    request.prepareJob != null,
                    request.prepareNextAttemptAtMs <= now,
                    preparedCommitPending
                ) && activePrepare < prepareLimit
            ) {
                launchPrepare(request)
                activePrepare++
            }
        }
        if (earliestRetryAt != Long.MAX_VALUE) {
            // Example: at uptime 10_050 with the earliest deadline at 10_400, a wake is posted 350
            // ms later.
            scheduleRetryWake(earliestRetryAt - now)
        }
    }

    private fun launchPrefetch(request: PendingLoad) {
        if (request.retired) return
        // With no prefetch task, the phase is marked done and another pass is requested instead of
        // launching.
        val prefetch = request.prefetchTask ?: run {
            request.prefetchComplete = true
            scheduleUpdate()
            return
        }
        staticMediaRecyclerDiagnostics?.recordPrefetchLaunch()
        lateinit var launched: Job
        // LAZY start makes sure prefetchJob is assigned before the body can run. Otherwise, with
        // an immediate dispatcher, the identity check below could read the lateinit before it is
        // set, or compare against a field that is not yet set.
        launched = scope.launch(start = CoroutineStart.LAZY) {
            val success = try {
                prefetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                false
            }
            // A cancelled or replaced job no longer matches the field, so its result is discarded.
            if (request.prefetchJob !== launched) return@launch
            request.prefetchJob = null
            if (success) {
                request.prefetchComplete = true
                resetPrefetchFailure(request)
            } else {
                recordPrefetchFailure(request)
            }
            recordDiagnosticSnapshot()
            scheduleUpdate()
        }
        request.prefetchJob = launched
        recordDiagnosticSnapshot()
        launched.start()
    }

    private fun launchPrepare(request: PendingLoad) {
        if (request.retired) return
        staticMediaRecyclerDiagnostics?.recordPrepareLaunch()
        lateinit var launched: Job
        launched = scope.launch(start = CoroutineStart.LAZY) {
            val commit = try {
                request.task()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // Same stale-job guard as for prefetch. A request cancelled by onPause or replaced by
            // enqueue ignores this result.
            if (request.prepareJob !== launched) return@launch
            request.prepareJob = null
            // A request retired while preparing drops its result here, because no pass removed it
            // earlier.
            if (request.retired) {
                pending.remove(request.anchor)
                staticMediaRecyclerDiagnostics?.recordCommitDropped()
                recordDiagnosticSnapshot()
                return@launch
            }
            if (commit == null) {
                recordPrepareFailure(request)
                recordDiagnosticSnapshot()
                scheduleUpdate()
                return@launch
            }
            resetPrepareFailure(request)
            // Commits immediately only if resumed, attached, and either allowed during motion or
            // the viewport is still. Otherwise the result waits for a flush.
            if (resumed && (request.commitDuringMotion || !viewportMotionActive) &&
                request.anchor.isAttachedToWindow
            ) {
                // Exceptions from the commit are swallowed, and the request is removed either way.
                runCatching { commit() }
                pending.remove(request.anchor)
            } else {
                deferredCommits[request.anchor] = commit
            }
            recordDiagnosticSnapshot()
            scheduleUpdate()
        }
        request.prepareJob = launched
        recordDiagnosticSnapshot()
        launched.start()
    }

    internal fun recordPrefetchFailure(request: PendingLoad) {
        request.prefetchFailedAttempts = (request.prefetchFailedAttempts + 1).coerceAtMost(Int.MAX_VALUE)
        // The retry delay is derived from the failure count. The next attempt time is stored on
        // the request, and a wake is scheduled so the retry happens without further scrolling.
        val delay = ChatMediaPrefetchPolicy.prefetchRetryDelayMs(request.prefetchFailedAttempts)
        request.prefetchNextAttemptAtMs = SystemClock.uptimeMillis() + delay
        scheduleRetryWake(delay)
    }

    internal fun resetPrefetchFailure(request: PendingLoad) {
        request.prefetchFailedAttempts = 0
        // Zero deadline means immediately eligible, because callers compare it with the current
        // uptime.
        request.prefetchNextAttemptAtMs = 0L
    }

    internal fun recordPrepareFailure(request: PendingLoad) {
        request.prepareFailedAttempts = (request.prepareFailedAttempts + 1).coerceAtMost(Int.MAX_VALUE)
        val delay = ChatMediaPrefetchPolicy.prepareRetryDelayMs(request.prepareFailedAttempts)
        request.prepareNextAttemptAtMs = SystemClock.uptimeMillis() + delay
        scheduleRetryWake(delay)
    }

    internal fun resetPrepareFailure(request: PendingLoad) {
        request.prepareFailedAttempts = 0
        request.prepareNextAttemptAtMs = 0L
    }

    private fun scheduleCommitFlush() {
        // Posts at most one flush per animation frame, and only while resumed, still and holding
        // deferred commits.
        if (!resumed || viewportMotionActive || deferredCommits.isEmpty()) return
        val viewport = activeViewport() ?: return
        if (commitFlushScheduled) return
        commitFlushScheduled = true
        viewport.postOnAnimation(commitFlushRunnable)
    }

    private fun flushDeferredCommits() {
        if (!resumed || viewportMotionActive || deferredCommits.isEmpty()) return
        // The map is copied and cleared first so commits can re-enter the coordinator. State is
        // re-checked per entry because a commit may pause or start motion, in which case the
        // remaining entries are put back.
        val commits = deferredCommits.entries.toList()
        deferredCommits.clear()
        for ((anchor, commit) in commits) {
            if (!resumed || viewportMotionActive) {
                deferredCommits[anchor] = commit
                continue
            }
            val request = pending[anchor]
            // A retired request's commit is dropped even if its anchor is attached.
            if (request != null && request.retired) {
                pending.remove(anchor)
                staticMediaRecyclerDiagnostics?.recordCommitDropped()
                continue
            }
            if (anchor.isAttachedToWindow) {
                runCatching { commit() }
                pending.remove(anchor)
                staticMediaRecyclerDiagnostics?.recordCommitFlushed()
                continue
            }
            // A detached recycler row may be reattached later, so its commit is kept.
            if (recyclerView != null && request != null) {
                deferredCommits[anchor] = commit
                continue
            }
            // A commit whose anchor is detached, and either is in ScrollView mode or has no
            // pending request, is discarded for good.
            pending.remove(anchor)
            staticMediaRecyclerDiagnostics?.recordCommitDropped()
        }
        recordDiagnosticSnapshot()
    }

    private fun copyBoundsOnScreen(view: View, outBounds: Rect): Boolean {
        // Hidden or zero-sized views return false, so they are neither classified nor counted as
        // candidates.
        if (!view.isShown || view.width <= 0 || view.height <= 0) return false
        view.getLocationOnScreen(location)
        outBounds.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return true
    }

    private fun cancelJobs(request: PendingLoad) {
        request.prefetchJob?.cancel()
        request.prefetchJob = null
        request.prepareJob?.cancel()
        request.prepareJob = null
    }

    private fun cancelRequest(request: PendingLoad) {
        cancelJobs(request)
    }

    private fun scheduleRetryWake(delayMs: Long) {
        val viewport = activeViewport() ?: return
        // Delays of zero or below are raised to 1 ms, so a deadline that has already passed still
        // wakes on the next loop turn.
        val delay = delayMs.coerceAtLeast(1L)
        val targetAt = SystemClock.uptimeMillis() + delay
        // An already scheduled wake that fires no later than the new target covers it.
        if (retryWakeScheduled && retryWakeAtMs in 1L..targetAt) return
        if (retryWakeScheduled) {
            viewport.removeCallbacks(retryWakeRunnable)
        }
        retryWakeScheduled = true
        retryWakeAtMs = targetAt
        viewport.postDelayed(retryWakeRunnable, delay)
    }

    private fun cancelRetryWake() {
        activeViewport()?.removeCallbacks(retryWakeRunnable)
        retryWakeScheduled = false
        retryWakeAtMs = 0L
    }

    private fun armAnimatedPrepareIdleGrace() {
        // Arms only in RecyclerView mode, only when motion set grace active, and never twice.
        if (recyclerView == null || !animatedPrepareIdleGraceActive || animatedPrepareIdleGraceScheduled) return
        val viewport = recyclerView ?: return
        animatedPrepareIdleGraceScheduled = true
        animatedPrepareIdleGraceViewport = viewport
        // Held prepares stay held for a short grace period after motion stops.
        viewport.postDelayed(animatedPrepareIdleGraceRunnable, 120L)
    }

    private fun cancelAnimatedPrepareIdleGrace() {
        if (animatedPrepareIdleGraceScheduled) {
            animatedPrepareIdleGraceViewport?.removeCallbacks(animatedPrepareIdleGraceRunnable)
        }
        animatedPrepareIdleGraceScheduled = false
        animatedPrepareIdleGraceViewport = null
    }

    private fun cancelScheduledUpdate() {
        scheduledViewport?.removeCallbacks(updateRunnable)
        updateScheduled = false
        scheduledViewport = null
    }

    private fun cancelScheduledCommitFlush() {
        activeViewport()?.removeCallbacks(commitFlushRunnable)
        commitFlushScheduled = false
    }

    /**
     * Reports the number of pending requests, waiting commits, running prefetches and running
     * prepares after each state change, if diagnostics were supplied.
     */
    internal fun recordDiagnosticSnapshot() {
        val diagnostics = staticMediaRecyclerDiagnostics ?: return
        diagnostics.recordCoordinatorSnapshot(
            pending.size,
            deferredCommits.size,
            pending.values.count { it.prefetchJob != null },
            pending.values.count { it.prepareJob != null }
        )
    }

    /**
     * A bound RecyclerView takes precedence. The bind methods keep only one of the two non-null
     * anyway.
     */
    private fun activeViewport(): View? = recyclerView ?: scrollView

    private fun isDescendantOrSelf(view: View, root: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === root) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * One ranked entry for a single update pass, holding the zone and vertical pixel distance
     * computed for that pass.
     */
    internal data class Candidate(
        val request: PendingLoad,
        val zone: ChatMediaPrefetchPolicy.Zone,
        val distancePx: Int
    )

    /**
     * Mutable state for one anchor, shared by updateNow, the launch methods and the coroutines.
     * prefetchComplete starts true when there is no prefetch task, and the failure counts and
     * attempt times drive backoff for each phase separately.
     */
    internal data class PendingLoad(
        val anchor: View,
        val prefetchTask: (suspend () -> Boolean)?,
        val task: suspend () -> (() -> Unit),
        val commitDuringMotion: Boolean,
        val prepareDuringMotion: Boolean,
        var prefetchJob: Job? = null,
        var prepareJob: Job? = null,
        var prefetchComplete: Boolean = prefetchTask == null,
        var wasAttached: Boolean = false,
        var zone: ChatMediaPrefetchPolicy.Zone = ChatMediaPrefetchPolicy.Zone.FAR,
        var prefetchFailedAttempts: Int = 0,
        var prefetchNextAttemptAtMs: Long = 0L,
        var prepareFailedAttempts: Int = 0,
        var prepareNextAttemptAtMs: Long = 0L,
        var preparedCommitDedupRecorded: Boolean = false,
        var motionPrepareHoldRecorded: Boolean = false,
        var idleGracePrepareHoldRecorded: Boolean = false,
        var retired: Boolean = false
    )
}
