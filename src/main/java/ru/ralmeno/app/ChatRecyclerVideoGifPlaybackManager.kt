/*
 * Decides which inline GIF/video views inside a RecyclerView may play, ranking on-screen views by
 * visible area and admitting as many as the admission policy's slot budget allows. Row attach and
 * detach callbacks register the nested ChatInlineGifVideoView instances, and every change is
 * coalesced into a single updateNow posted with postOnAnimation on the bound recycler. While
 * viewport motion is reported, only views that are already playing may keep playing, and newly
 * eligible views are held back. Once motion stops, a 120 ms idle grace commits the idle state,
 * releases the players of non-playing views and lets the next update admit the held views. Row
 * callbacks do nothing until bindRecyclerView is called, and onPause stops all playback and
 * suppresses updates until onResume.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class ChatRecyclerVideoGifPlaybackManager(
    private val onStateChanged: ((attached: Int, registered: Int, active: Int) -> Unit)? = null,
    private val onAdmissionEvent: ((ChatVideoGifRecyclerAdmissionEvent, Int) -> Unit)? = null,
) {

    /**
     * Every registered view, in registration order; activeViews is the subset currently set to
     * ACTIVE, and each removal path takes a view out of both sets.
     */
    private val views = LinkedHashSet<ChatInlineGifVideoView>()
    private val activeViews = LinkedHashSet<ChatInlineGifVideoView>()
    private var recyclerView: RecyclerView? = null
    private var resumed = true
    /**
     * Count of other animated images playing, clamped to 0..3, which shrinks the video slot
     * budget.
     */
    private var externalAnimatedImageActive = 0
    /**
     * Effective motion flag; it stays true through the idle grace after the caller reports a stop,
     * while reportedViewportMotionActive mirrors the caller's last report.
     */
    private var viewportMotionActive = false
    private var reportedViewportMotionActive = false
    /**
     * Largest number of views held back during the current motion, so MOTION_HOLD fires only when
     * that number grows.
     */
    private var motionBlockedAdmissionMax = 0
    private var idleGraceScheduled = false
    private var idleGraceViewport: RecyclerView? = null
    /**
     * Set when the grace commits after views were held, so the next idle update reports
     * IDLE_RESUME.
     */
    private var idleResumePending = false
    private var updateScheduled = false
    private var scheduledViewport: RecyclerView? = null
    /**
     * Starts at -1 so that the first notifyState call always reaches the listener.
     */
    private var lastNotifiedAttached = -1
    private var lastNotifiedRegistered = -1
    private var lastNotifiedActive = -1

    private val updateRunnable = Runnable {
        // Flags are cleared before updateNow so that scheduleUpdate calls made during the update
        // can post again.
        updateScheduled = false
        scheduledViewport = null
        updateNow()
    }

    private val idleGraceRunnable = Runnable {
        idleGraceScheduled = false
        idleGraceViewport = null
        // Does nothing if motion was reported again or the manager was cleared before the delay
        // ran out.
        if (reportedViewportMotionActive || recyclerView == null) return@Runnable
        viewportMotionActive = false
        views.forEach { it.setViewportMotionActive(false) }
        // Players of views that are not playing are released only once motion has settled, not
        // while scrolling.
        views.filterNot { it in activeViews }.forEach { it.releasePlayerForResourceRebalance() }
        idleResumePending = motionBlockedAdmissionMax > 0
        onAdmissionEvent?.invoke(ChatVideoGifRecyclerAdmissionEvent.IDLE_GRACE_COMMITTED, 0)
        scheduleUpdate()
    }

    fun bindRecyclerView(recycler: RecyclerView) {
        // Rebinding the same recycler only refreshes; a different recycler drops every view and
        // all motion state tied to the old one.
        if (recyclerView === recycler) {
            scheduleUpdate()
            return
        }
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        clearAttachedViews()
        recyclerView = recycler
        reportedViewportMotionActive = false
        viewportMotionActive = false
        motionBlockedAdmissionMax = 0
        idleResumePending = false
        scheduleUpdate()
    }

    fun onRecyclerRowAttached(root: View) {
        if (recyclerView == null) return
        visitVideoGifViews(root) { register(it) }
        scheduleUpdate()
    }

    fun onRecyclerRowDetached(root: View) {
        if (recyclerView == null) return
        visitVideoGifViews(root) { unregister(it) }
        scheduleUpdate()
    }

    fun register(view: ChatInlineGifVideoView) {
        // A duplicate registration only reschedules and does not install the listeners again.
        if (!views.add(view)) {
            scheduleUpdate()
            return
        }
        // The view calls back into unregister when it detaches on its own.
        view.setPlaybackManagerDetachListener { unregister(it) }
        view.setPlaybackResourceListener(null)
        view.setViewportMotionActive(viewportMotionActive)
        // New views start INACTIVE; only updateNow switches a view to ACTIVE.
        view.setPlaybackMode(ChatInlineGifPlaybackMode.INACTIVE)
        notifyState()
        scheduleUpdate()
    }

    fun unregister(view: ChatInlineGifVideoView) {
        if (!views.remove(view)) return
        activeViews.remove(view)
        view.setPlaybackManagerDetachListener(null)
        view.setPlaybackResourceListener(null)
        view.release()
        notifyState()
    }

    fun setExternalAnimatedImageActiveCount(active: Int) {
        // For example, 5 becomes 3 and -1 becomes 0; trimming right away releases excess players
        // before the next frame.
        val safe = active.coerceIn(0, 3)
        if (externalAnimatedImageActive == safe) return
        externalAnimatedImageActive = safe
        trimActiveToBudget()
        scheduleUpdate()
    }

    fun setViewportMotionActive(active: Boolean) {
        // Repeated reports and reports made before binding are ignored.
        if (recyclerView == null || reportedViewportMotionActive == active) return
        reportedViewportMotionActive = active
        if (active) {
            // The cancellation event is sent only if a grace was actually pending.
            cancelIdleGrace(notify = idleGraceScheduled)
            viewportMotionActive = true
            views.forEach { it.setViewportMotionActive(true) }
            motionBlockedAdmissionMax = 0
            idleResumePending = false
            scheduleUpdate()
        } else if (viewportMotionActive && !idleGraceScheduled) {
            val viewport = recyclerView ?: return
            idleGraceScheduled = true
            idleGraceViewport = viewport
            onAdmissionEvent?.invoke(ChatVideoGifRecyclerAdmissionEvent.IDLE_GRACE_ARMED, 0)
            viewport.postDelayed(idleGraceRunnable, 120L)
        }
    }

    fun scheduleUpdate() {
        if (!resumed) return
        val viewport = recyclerView ?: return
        // At most one update is pending per recycler; a post left on a previously bound recycler
        // is removed before a new one is posted.
        if (updateScheduled && scheduledViewport === viewport) return
        cancelScheduledUpdate()
        updateScheduled = true
        scheduledViewport = viewport
        viewport.postOnAnimation(updateRunnable)
    }

    fun onResume() {
        resumed = true
        // An idle grace cancelled by onPause is armed again if motion has already stopped.
        if (viewportMotionActive && !reportedViewportMotionActive && !idleGraceScheduled) {
            recyclerView?.let { viewport ->
                idleGraceScheduled = true
                idleGraceViewport = viewport
                viewport.postDelayed(idleGraceRunnable, 120L)
            }
        }
        scheduleUpdate()
    }

    fun onPause() {
        resumed = false
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        // Every playing view is set INACTIVE and its player released.
        activeViews.toList().forEach { deactivateAndRelease(it) }
        activeViews.clear()
        notifyState()
    }

    fun clear() {
        cancelScheduledUpdate()
        cancelIdleGrace(notify = false)
        clearAttachedViews()
        recyclerView = null
        viewportMotionActive = false
        reportedViewportMotionActive = false
        externalAnimatedImageActive = 0
        motionBlockedAdmissionMax = 0
        idleResumePending = false
        notifyState()
    }

    internal fun attachedCountForTest(): Int = views.size

    internal fun registeredCountForTest(): Int = activeViews.size

    internal fun activeCountForTest(): Int = activeViews.size

    internal fun availableSlotsForTest(): Int = availableVideoSlots()

    internal fun viewportMotionActiveForTest(): Boolean = viewportMotionActive

    internal fun idleGraceScheduledForTest(): Boolean = idleGraceScheduled

    private fun updateNow() {
        if (!resumed) return
        val viewportView = recyclerView ?: return
        // When the recycler is hidden or has no size, the update is skipped and activeViews is
        // left as it is.
        if (!viewportView.isAttachedToWindow || !viewportView.isShown || viewportView.width <= 0 || viewportView.height <= 0) {
            return
        }
        val viewport = Rect()
        if (!viewportView.getGlobalVisibleRect(viewport)) return
        pruneDetachedViews()
        val bounds = Rect()
        // Whether a view is already playing is passed to the visibility policy; candidates are
        // sorted by visible area, so areas 40000, 90000 and 10000 with 2 slots admit the 90000 and
        // 40000 views.
        val candidates = views.mapNotNull { view ->
            if (!view.copyBoundsOnScreen(bounds)) return@mapNotNull null
            val wasActive = view in activeViews
            if (!ChatInlineGifViewportPolicy.isMeaningfullyVisible(bounds, viewport, wasActive)) {
                return@mapNotNull null
            }
            val area = ChatInlineGifViewportPolicy.intersectionAreaPx(bounds, viewport)
            if (area <= 0) return@mapNotNull null
            view to area
        }.sortedByDescending { it.second }
        val maxActive = availableVideoSlots()
        // During motion only already-active candidates are kept, in area order; for example, with
        // 3 slots, 1 retained view and 4 new candidates, 2 are counted as blocked and
        // MOTION_HOLD(2) fires unless 2 or more were already reported.
        val next = if (viewportMotionActive) {
            val retained = candidates.asSequence()
                .map(Pair<ChatInlineGifVideoView, Int>::first)
                .filter { it in activeViews }
                .take(maxActive)
                .toCollection(LinkedHashSet())
            val availableNow = (maxActive - retained.size).coerceAtLeast(0)
            val blocked = candidates.count { it.first !in activeViews }.coerceAtMost(availableNow)
            if (blocked > motionBlockedAdmissionMax) {
                motionBlockedAdmissionMax = blocked
                onAdmissionEvent?.invoke(ChatVideoGifRecyclerAdmissionEvent.MOTION_HOLD, blocked)
            }
            retained
        } else {
            candidates.take(maxActive).mapTo(LinkedHashSet(), Pair<ChatInlineGifVideoView, Int>::first)
        }.also {
            // The first idle update after a committed grace reports how many views it newly
            // admitted, then resets the hold tracking.
            if (!viewportMotionActive && idleResumePending) {
                val admitted = it.count { view -> view !in activeViews }
                onAdmissionEvent?.invoke(ChatVideoGifRecyclerAdmissionEvent.IDLE_RESUME, admitted)
                idleResumePending = false
                motionBlockedAdmissionMax = 0
            }
        }
        // Dropped views are only paused during motion, keeping their players; when idle, their
        // players are also released.
        activeViews.toList().forEach { active ->
            if (active !in next) {
                if (viewportMotionActive) {
                    active.setPlaybackMode(ChatInlineGifPlaybackMode.INACTIVE)
                } else {
                    deactivateAndRelease(active)
                }
            }
        }
        // The motion flag is refreshed on each admitted view, and ACTIVE is set again even for
        // views that were already playing.
        next.forEach { active ->
            active.setViewportMotionActive(viewportMotionActive)
            active.setPlaybackMode(ChatInlineGifPlaybackMode.ACTIVE)
        }
        activeViews.clear()
        activeViews.addAll(next)
        notifyState()
    }

    private fun availableVideoSlots(): Int =
        ChatRecyclerVideoGifAdmissionPolicy.availableVideoSlots(externalAnimatedImageActive)

    private fun trimActiveToBudget() {
        val keep = availableVideoSlots()
        if (activeViews.size <= keep) return
        // After updateNow, activeViews is in descending area order, so the smallest-area views are
        // released first.
        activeViews.toList().drop(keep).forEach { active ->
            deactivateAndRelease(active)
            activeViews.remove(active)
        }
        notifyState()
    }

    private fun deactivateAndRelease(view: ChatInlineGifVideoView) {
        view.setPlaybackMode(ChatInlineGifPlaybackMode.INACTIVE)
        view.releasePlayerForResourceRebalance()
    }

    private fun visitVideoGifViews(root: View, visitor: (ChatInlineGifVideoView) -> Unit) {
        // Depth-first; the walk does not descend into a ChatInlineGifVideoView even if it has
        // children.
        if (root is ChatInlineGifVideoView) visitor(root)
        else if (root is ViewGroup) {
            for (i in 0 until root.childCount) visitVideoGifViews(root.getChildAt(i), visitor)
        }
    }

    /**
     * Views no longer attached to a window get the same teardown as in unregister, so they never
     * become candidates.
     */
    private fun pruneDetachedViews() {
        val iterator = views.iterator()
        while (iterator.hasNext()) {
            val view = iterator.next()
            if (!view.isAttachedToWindow) {
                iterator.remove()
                activeViews.remove(view)
                view.setPlaybackManagerDetachListener(null)
                view.setPlaybackResourceListener(null)
                view.release()
            }
        }
        notifyState()
    }

    /**
     * This does not notify the listener; the caller's later notifyState or update reports the new
     * counts.
     */
    private fun clearAttachedViews() {
        views.forEach {
            it.setPlaybackManagerDetachListener(null)
            it.setPlaybackResourceListener(null)
            it.release()
        }
        views.clear()
        activeViews.clear()
    }

    private fun notifyState() {
        // The listener is invoked only when the counts differ from the last values it was given.
        val next = Triple(views.size, activeViews.size, activeViews.size)
        val current = Triple(lastNotifiedAttached, lastNotifiedRegistered, lastNotifiedActive)
        if (next == current) return
        lastNotifiedAttached = next.first
        lastNotifiedRegistered = next.second
        lastNotifiedActive = next.third
        onStateChanged?.invoke(next.first, next.second, next.third)
    }

    /**
     * The notify flag lets internal resets cancel the grace without sending an admission event.
     */
    private fun cancelIdleGrace(notify: Boolean) {
        if (!idleGraceScheduled) return
        idleGraceViewport?.removeCallbacks(idleGraceRunnable)
        idleGraceScheduled = false
        idleGraceViewport = null
        if (notify) onAdmissionEvent?.invoke(ChatVideoGifRecyclerAdmissionEvent.IDLE_GRACE_CANCELLED, 0)
    }

    private fun cancelScheduledUpdate() {
        // Removing the callback from scheduledViewport rather than recyclerView also reaches a
        // post made on a previously bound recycler.
        scheduledViewport?.removeCallbacks(updateRunnable)
        updateScheduled = false
        scheduledViewport = null
    }
}
