/*
 * Decides which animated ImageView drawables play, based on how much of each is visible inside a
 * bound ScrollView or RecyclerView. Views are registered directly or by walking attached recycler
 * rows, and changes post one coalesced update on the viewport's next animation frame. That update
 * drops stale views, ranks visible candidates by intersection area, caps them with a policy limit,
 * and starts or stops drawables to match. While a bound recycler reports motion, new admissions
 * are held and reported, and a delayed idle grace later releases them. Pause, resume, rebinding
 * and clear cancel pending callbacks, and listeners hear of count changes only.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView

internal class ChatAnimatedImagePlaybackManager(
    private val onStateChanged: ((registeredCount: Int, activeCount: Int) -> Unit)? = null,
    private val onRecyclerAdmissionEvent: ((event: ChatAnimatedImageRecyclerAdmissionEvent, blockedAdmissionCount: Int) -> Unit)? = null,
) {
    /**
     * Registration order is kept, so visible images with equal areas keep that order after the
     * stable descending sort in updateNow.
     */
    private val views = LinkedHashSet<ImageView>()
    /**
     * Subset of views that this class has started; updateNow rebuilds it on every pass.
     */
    private val activeViews = LinkedHashSet<ImageView>()
    /**
     * Reused buffer for getLocationOnScreen, so copyBoundsOnScreen allocates nothing per view.
     */
    private val location = IntArray(2)
    private var scrollView: ScrollView? = null
    private var recyclerView: RecyclerView? = null
    private var updateScheduled = false
    /**
     * The view the update runnable was posted to, so removeCallbacks targets the same queue.
     */
    private var scheduledViewport: View? = null
    private var resumed = true
    /**
     * Starts at -1 so the first notifyState fires even when both counts are 0.
     */
    private var lastNotifiedRegistered = -1
    private var lastNotifiedActive = -1
    /**
     * Effective motion state read by updateNow; with a recycler it stays true after the caller
     * reports idle until the grace runnable commits.
     */
    private var viewportMotionActive = false
    /**
     * Last value passed to setViewportMotionActive, used to drop repeated reports.
     */
    private var reportedViewportMotionActive = false
    private var idleGraceScheduled = false
    private var idleGraceViewport: View? = null
    /**
     * Largest number of admissions held back during the current motion, reset when motion starts.
     */
    private var motionBlockedAdmissionMax = 0
    /**
     * Set when motion ends with held admissions, so the next idle pass reports IDLE_RESUME.
     */
    private var idleResumePending = false

    fun bindScrollView(scroll: ScrollView?) {
        if (scrollView === scroll && recyclerView == null) {
            scheduleUpdate()
            return
        }
        // Pending runnables were posted on the old viewport, so they are removed before it is
        // replaced.
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        recyclerView = null
        scrollView = scroll
        reportedViewportMotionActive = false
        viewportMotionActive = false
        scheduleUpdate()
    }

    fun bindRecyclerView(recycler: RecyclerView?) {
        if (recyclerView === recycler && scrollView == null) {
            scheduleUpdate()
            return
        }
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        scrollView = null
        recyclerView = recycler
        reportedViewportMotionActive = false
        viewportMotionActive = false
        motionBlockedAdmissionMax = 0
        idleResumePending = false
        scheduleUpdate()
    }

    fun register(view: ImageView) {
        // Images without an Animatable drawable are never tracked.
        if (view.drawable !is Animatable) return
        if (!views.add(view)) {
            scheduleUpdate()
            return
        }
        // With no viewport there is no update pass to admit the view, so it plays at once, or on
        // resume when paused. Otherwise it waits, stopped, for the next pass.
        if (activeViewport() == null) {
            if (resumed) {
                start(view)
                activeViews.add(view)
            }
            notifyState()
        } else {
            // Any already-running animation is stopped so the view waits for an update pass to
            // admit it.
            stop(view)
            notifyState()
            scheduleUpdate()
        }
    }

    fun unregister(view: ImageView) {
        // Unknown views are ignored, so double unregistering is harmless.
        if (!views.remove(view)) return
        activeViews.remove(view)
        stop(view)
        notifyState()
    }

    fun onRecyclerRowAttached(root: View) {
        if (recyclerView == null) return
        // Every ImageView in the row's subtree is registered; rows seen while no recycler is bound
        // are skipped.
        visitImageViews(root, ::register)
        scheduleUpdate()
    }

    fun onRecyclerRowDetached(root: View) {
        if (recyclerView == null) return
        visitImageViews(root, ::unregister)
        scheduleUpdate()
    }

    fun setViewportMotionActive(active: Boolean) {
        // Without a recycler, motion changes apply at once, with no grace period.
        if (recyclerView == null) {
            if (viewportMotionActive == active) return
            reportedViewportMotionActive = active
            viewportMotionActive = active
            if (active) {
                motionBlockedAdmissionMax = 0
                idleResumePending = false
            } else {
                idleResumePending = motionBlockedAdmissionMax > 0
            }
            scheduleUpdate()
            return
        }
        // The recycler path compares against the reported value, because the effective value lags
        // during grace.
        if (reportedViewportMotionActive == active) return
        reportedViewportMotionActive = active
        if (active) {
            // A grace armed by the last idle report is abandoned, and the cancellation is reported
            // only if one was pending.
            cancelIdleGrace(notify = idleGraceScheduled)
            viewportMotionActive = true
            motionBlockedAdmissionMax = 0
            idleResumePending = false
            // Playing images stop as soon as motion begins instead of waiting for the next frame.
            stopAllActive()
            notifyState()
            scheduleUpdate()
        } else if (viewportMotionActive && !idleGraceScheduled) {
            val viewport = recyclerView ?: return
            idleGraceScheduled = true
            idleGraceViewport = viewport
            onRecyclerAdmissionEvent?.invoke(
                ChatAnimatedImageRecyclerAdmissionEvent.IDLE_GRACE_ARMED,
                0,
            )
            // Grace period before the recycler is treated as idle again.
            viewport.postDelayed(
                idleGraceRunnable,
                ChatAnimatedImageRecyclerPlaybackPolicy.STABLE_IDLE_GRACE_MS,
            )
        }
    }

    fun scheduleUpdate() {
        // Nothing is posted while paused or with no viewport bound.
        if (!resumed) return
        val viewport = activeViewport() ?: return
        // Repeated calls in one frame collapse into a single posted update on the same viewport.
        if (updateScheduled && scheduledViewport === viewport) return
        cancelScheduledUpdate()
        updateScheduled = true
        scheduledViewport = viewport
        viewport.postOnAnimation(updateRunnable)
    }

    fun onResume() {
        resumed = true
        // With no viewport there is no pass to rank views, so every registered view plays.
        if (activeViewport() == null) {
            views.forEach(::start)
            activeViews.addAll(views)
            notifyState()
        }
        scheduleUpdate()
    }

    fun onPause() {
        resumed = false
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        // Unless the caller still reports motion, motion is treated as ended here, because the
        // grace that would have ended it was just cancelled.
        if (!reportedViewportMotionActive) {
            viewportMotionActive = false
            idleResumePending = motionBlockedAdmissionMax > 0
        }
        stopAllActive()
        notifyState()
    }

    fun clear() {
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        views.forEach(::stop)
        views.clear()
        activeViews.clear()
        scrollView = null
        recyclerView = null
        viewportMotionActive = false
        reportedViewportMotionActive = false
        motionBlockedAdmissionMax = 0
        idleResumePending = false
        notifyState()
    }

    internal fun registeredCountForTest(): Int = views.size

    internal fun activeCountForTest(): Int = activeViews.size

    internal fun viewportMotionActiveForTest(): Boolean = viewportMotionActive

    internal fun reportedViewportMotionActiveForTest(): Boolean = reportedViewportMotionActive

    internal fun idleGraceScheduledForTest(): Boolean = idleGraceScheduled

    internal fun motionBlockedAdmissionMaxForTest(): Int = motionBlockedAdmissionMax

    internal fun idleResumePendingForTest(): Boolean = idleResumePending

    private fun visitImageViews(root: View, visitor: (ImageView) -> Unit) {
        // Depth-first walk; the visitor runs on each ImageView found at any depth.
        when (root) {
            is ImageView -> visitor(root)
            is ViewGroup -> repeat(root.childCount) { index -> visitImageViews(root.getChildAt(index), visitor) }
        }
    }

    private val updateRunnable = Runnable {
        // Flags are cleared before the pass so scheduleUpdate can post again from inside it.
        updateScheduled = false
        scheduledViewport = null
        updateNow()
    }

    private val idleGraceRunnable = Runnable {
        idleGraceScheduled = false
        idleGraceViewport = null
        // Idle is committed only if motion was not reported again and a recycler is still bound.
        if (!reportedViewportMotionActive && recyclerView != null) {
            viewportMotionActive = false
            idleResumePending = motionBlockedAdmissionMax > 0
            onRecyclerAdmissionEvent?.invoke(
                ChatAnimatedImageRecyclerAdmissionEvent.IDLE_GRACE_COMMITTED,
                0,
            )
            scheduleUpdate()
        }
    }

    private fun activeViewport(): View? = recyclerView ?: scrollView

    private fun updateNow() {
        if (!resumed) return
        val viewportView = activeViewport() ?: return
        // A viewport that is detached, hidden or not yet laid out skips the pass and keeps the
        // current playing set.
        if (!viewportView.isAttachedToWindow || !viewportView.isShown || viewportView.width <= 0 || viewportView.height <= 0) {
            return
        }
        val viewport = Rect()
        // getGlobalVisibleRect returns false when the viewport is fully clipped.
        if (!viewportView.getGlobalVisibleRect(viewport)) return
        // Stale views are removed first so they cannot take a playback slot.
        pruneDetachedOrReplaced()
        val bounds = Rect()
        val candidates = views
            .mapNotNull { image ->
                if (!copyBoundsOnScreen(image, bounds)) return@mapNotNull null
                val meaningfullyVisible =
                    ChatInlineGifViewportPolicy.isMeaningfullyVisible(
                        bounds = bounds,
                        viewport = viewport,
                        alreadyActive = image in activeViews,
                    )
                if (!meaningfullyVisible) null else {
                    val area = ChatInlineGifViewportPolicy.intersectionAreaPx(bounds, viewport)
                    if (area <= 0) null else image to area
                }
            }
            .sortedByDescending { it.second }
        val recyclerBound = recyclerView != null
        val maxActive = ChatAnimatedImageRecyclerPlaybackPolicy.maxActiveImages(
            recyclerBound = recyclerBound,
        )
        val nextActive: MutableSet<ImageView>
        // During recycler motion only images already playing keep their slots. With maxActive 2
        // and candidates A (playing), B and C, nextActive is {A}, freeSlots is 1, waiting is 2, so
        // blocked is 1.
        if (recyclerBound && viewportMotionActive) {
            nextActive = candidates
                .asSequence()
                .map { it.first }
                .filter { it in activeViews }
                .take(maxActive)
                .toMutableSet()
            val freeSlots = (maxActive - nextActive.size).coerceAtLeast(0)
            val waitingCandidates = candidates.count { it.first !in activeViews }
            val blockedAdmissions = minOf(freeSlots, waitingCandidates)
            // MOTION_HOLD fires only when the held count reaches a new high within this motion.
            if (blockedAdmissions > motionBlockedAdmissionMax) {
                motionBlockedAdmissionMax = blockedAdmissions
                onRecyclerAdmissionEvent?.invoke(
                    ChatAnimatedImageRecyclerAdmissionEvent.MOTION_HOLD,
                    blockedAdmissions,
                )
            }
        } else {
            nextActive = candidates
                .take(maxActive)
                .mapTo(mutableSetOf()) { it.first }
            // The first idle pass after a held motion reports how many images it newly admits,
            // then clears the hold.
            if (recyclerBound && idleResumePending) {
                val newlyAdmitted = nextActive.count { it !in activeViews }
                onRecyclerAdmissionEvent?.invoke(
                    ChatAnimatedImageRecyclerAdmissionEvent.IDLE_RESUME,
                    newlyAdmitted,
                )
                idleResumePending = false
                motionBlockedAdmissionMax = 0
            }
        }
        // A copy is filtered so images dropped from the set are stopped before the new set starts.
        activeViews
            .toList()
            .filter { it !in nextActive }
            .forEach(::stop)
        nextActive.forEach(::start)
        activeViews.clear()
        activeViews.addAll(nextActive)
        notifyState()
    }

    private fun pruneDetachedOrReplaced() {
        val recyclerBound = recyclerView != null
        val iterator = views.iterator()
        while (iterator.hasNext()) {
            val view = iterator.next()
            val drawableValid = view.drawable is Animatable
            // With a recycler bound, a view that still has a parent is kept even when not attached
            // to a window.
            val lifecycleValid = view.isAttachedToWindow || (recyclerBound && view.parent != null)
            if (!drawableValid || !lifecycleValid) {
                stop(view)
                activeViews.remove(view)
                iterator.remove()
            }
        }
    }

    private fun copyBoundsOnScreen(view: ImageView, outBounds: Rect): Boolean {
        // Hidden, detached or zero-size images produce no bounds and so are never candidates.
        if (!view.isShown || !view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return false
        view.getLocationOnScreen(location)
        // Bounds come from screen position and size only, ignoring any clipping by parents.
        outBounds.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return true
    }

    private fun start(view: ImageView) {
        val drawable = view.drawable as? Animatable ?: return
        // Exceptions thrown by the drawable are swallowed, and a running drawable is not
        // restarted.
        runCatching {
            if (!drawable.isRunning) drawable.start()
        }
    }

    private fun stop(view: ImageView) {
        val drawable = view.drawable as? Animatable ?: return
        runCatching {
            if (drawable.isRunning) drawable.stop()
        }
    }

    private fun stopAllActive() {
        activeViews.forEach(::stop)
        activeViews.clear()
    }

    private fun notifyState() {
        val registered = views.size
        val active = activeViews.size
        // Listeners are called only when either count differs from the last one sent.
        if (registered == lastNotifiedRegistered && active == lastNotifiedActive) return
        lastNotifiedRegistered = registered
        lastNotifiedActive = active
        onStateChanged?.invoke(registered, active)
    }

    private fun cancelIdleGrace(notify: Boolean) {
        if (!idleGraceScheduled) return
        // The grace runnable is removed from the view it was posted on, which may differ from the
        // current recycler.
        idleGraceViewport?.removeCallbacks(idleGraceRunnable)
        idleGraceScheduled = false
        idleGraceViewport = null
        if (notify) {
            onRecyclerAdmissionEvent?.invoke(
                ChatAnimatedImageRecyclerAdmissionEvent.IDLE_GRACE_CANCELLED,
                0,
            )
        }
    }

    private fun cancelScheduledUpdate() {
        scheduledViewport?.removeCallbacks(updateRunnable)
        updateScheduled = false
        scheduledViewport = null
    }
}
