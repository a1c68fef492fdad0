/*
 * Decides which inline GIF video views inside one bound scroll view may hold an active player,
 * recomputing the choice at most once per posted animation callback. Registration, binding, motion
 * changes and resume all call scheduleUpdate, which posts a single shared runnable; updateNow then
 * ranks the on-screen or nearby views, keeps those already holding a player and starts new ones
 * only within a small per-pass budget. Player errors reported through each view's resource
 * listener can lower the active limit step by step from 10 to 2, and only clear restores 10.
 * onPause releases every player, and no pass runs again until onResume.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.media.MediaPlayer
import android.os.SystemClock
import android.widget.ScrollView

class ChatInlineGifPlaybackManager {
    /**
     * Per-pass snapshot of one view, used only to sort the views and pick which of them play.
     */
    private data class PlaybackCandidate(
        val view: ChatInlineGifVideoView,
        val visibleAreaPx: Int,
        val aheadOfViewport: Boolean,
        val distancePx: Int,
        val alreadyActive: Boolean,
        val hasResidentPlayer: Boolean
    )

    /**
     * Insertion-ordered, so ties in the ranking and the deactivation order follow registration
     * order; duplicates are ignored.
     */
    private val views = linkedSetOf<ChatInlineGifVideoView>()
    /**
     * Maps a view to the uptime of its last ambiguous error. Stale entries are pruned only when a
     * new error arrives, and the map is emptied whenever the limit drops.
     */
    private val recentAmbiguousFailures = linkedMapOf<ChatInlineGifVideoView, Long>()
    private var scrollView: ScrollView? = null
    /**
     * Compared with the current scrollY to get the scroll direction (-1, 0 or 1) for the
     * activation region.
     */
    private var lastScrollY = 0
    private var viewportMotionActive = false
    private var updateScheduled = false
    /**
     * Remembers which scroll view holds the pending post, so it can still be removed after a
     * different scroll view is bound.
     */
    private var scheduledScrollView: ScrollView? = null
    private var resumed = true
    /**
     * Coerced into 2..10 when used; lowered only by lowerRuntimeActiveLimit.
     */
    private var runtimeActiveLimit = 10
    /**
     * The flags are reset before updateNow, so a scheduleUpdate issued during the pass posts a
     * fresh pass instead of being deduplicated away.
     */
    private val updateRunnable = Runnable {
        updateScheduled = false
        scheduledScrollView = null
        updateNow()
    }

    /**
     * Rebinding the same view only reschedules. A new view cancels the post on the old one and
     * resets lastScrollY, so its first pass sees no direction.
     */
    fun bindScrollView(scroll: ScrollView?) {
        if (scrollView === scroll) {
            scheduleUpdate()
            return
        }
        cancelScheduledUpdate()
        scrollView = scroll
        lastScrollY = scroll?.scrollY ?: 0
        scheduleUpdate()
    }

    fun register(view: ChatInlineGifVideoView) {
        // add returns false for an already registered view, so its listeners are not installed
        // twice.
        if (!views.add(view)) return
        view.setPlaybackManagerDetachListener { detached ->
            unregister(detached)
        }
        view.setPlaybackResourceListener { target, event, what, extra ->
            onPlaybackResourceEvent(target, event, what, extra)
        }
        // A late-registered view starts with the manager's current motion state.
        view.setViewportMotionActive(viewportMotionActive)
        scheduleUpdate()
    }

    fun unregister(view: ChatInlineGifVideoView) {
        if (!views.remove(view)) return
        recentAmbiguousFailures.remove(view)
        view.setPlaybackManagerDetachListener(null)
        view.setPlaybackResourceListener(null)
        view.release()
    }

    fun setViewportMotionActive(active: Boolean) {
        if (viewportMotionActive == active) return
        viewportMotionActive = active
        views.forEach { it.setViewportMotionActive(active) }
        scheduleUpdate()
    }

    fun scheduleUpdate() {
        if (!resumed) return
        val scroll = scrollView ?: return
        // An update already pending on this scroll view covers the request.
        if (updateScheduled && scheduledScrollView === scroll) return
        cancelScheduledUpdate()
        updateScheduled = true
        scheduledScrollView = scroll
        scroll.postOnAnimation(updateRunnable)
    }

    fun onResume() {
        resumed = true
        scheduleUpdate()
    }

    fun onPause() {
        resumed = false
        cancelScheduledUpdate()
        // Views stay registered and keep their listeners; only their players are freed.
        views.forEach { it.release() }
    }

    fun clear() {
        cancelScheduledUpdate()
        views.forEach { view ->
            view.setPlaybackManagerDetachListener(null)
            view.setPlaybackResourceListener(null)
            view.release()
        }
        views.clear()
        recentAmbiguousFailures.clear()
        scrollView = null
        lastScrollY = 0
        viewportMotionActive = false
        // resumed is left unchanged, and with scrollView null no pass runs until bindScrollView is
        // called again.
        runtimeActiveLimit = 10
    }

    private fun cancelScheduledUpdate() {
        scheduledScrollView?.removeCallbacks(updateRunnable)
        updateScheduled = false
        scheduledScrollView = null
    }

    private fun updateNow() {
        if (!resumed) return
        val scroll = scrollView ?: return
        // Skip the pass until the scroll view is laid out and shown; a later scheduleUpdate
        // retries.
        if (!scroll.isAttachedToWindow || !scroll.isShown || scroll.width <= 0 || scroll.height <= 0) return

        val viewport = Rect()
        if (!scroll.getGlobalVisibleRect(viewport)) return
        // Views detached without their detach callback firing are dropped before ranking.
        pruneDetachedViews()
        if (views.isEmpty()) return

        val scrollY = scroll.scrollY
        val delta = scrollY.compareTo(lastScrollY)
        lastScrollY = scrollY
        val bounds = Rect()
        // A view is kept if it is visible or lies inside the activation region, which depends on
        // direction and current mode. The sort ranks visible views first, largest area first; the
        // off-screen views follow, ahead-of-viewport before behind, then those already active,
        // then the nearest.
        val candidates = views.mapNotNull { view ->
            if (!view.copyBoundsOnScreen(bounds)) return@mapNotNull null
            val alreadyActive = view.playbackModeForTest() == ChatInlineGifPlaybackMode.ACTIVE
            val activationRegion = ChatInlineGifViewportPolicy.activationRegion(viewport, delta, alreadyActive)
            val ownAreaPx = ChatInlineGifViewportPolicy.intersectionAreaPx(bounds, viewport)
            if (ownAreaPx <= 0 && !ChatInlineGifViewportPolicy.intersects(bounds, activationRegion)) return@mapNotNull null
            PlaybackCandidate(
                view = view,
                visibleAreaPx = ownAreaPx,
                aheadOfViewport = ChatInlineGifViewportPolicy.isAheadOfViewport(bounds, viewport, delta),
                distancePx = ChatInlineGifViewportPolicy.verticalDistancePx(bounds, viewport),
                alreadyActive = alreadyActive,
                hasResidentPlayer = view.hasResidentPlayerForManager()
            )
        }.sortedWith(
            compareByDescending<PlaybackCandidate> { it.visibleAreaPx > 0 }
                .thenByDescending { it.visibleAreaPx }
                .thenByDescending { it.aheadOfViewport }
                .thenByDescending { it.alreadyActive }
                .thenBy { it.distancePx }
        )

        // With a limit of 10 and 14 candidates, only the top 10 are considered; a limit below 2
        // still allows 2.
        val desiredCandidates = candidates.take(runtimeActiveLimit.coerceIn(2, 10))
        // Views that already hold a player keep it; new players are started within a limited budget.
        val selected = LinkedHashSet<ChatInlineGifVideoView>()
        desiredCandidates.forEach { candidate ->
            if (candidate.alreadyActive || candidate.hasResidentPlayer) selected += candidate.view
        }
        // The number of fresh players per pass comes from the policy and depends on whether the
        // viewport is moving.
        var newStartBudget = ChatInlineGifViewportPolicy.maxNewPlayerStarts(viewportMotionActive)
        desiredCandidates.forEach { candidate ->
            if (candidate.view !in selected && newStartBudget > 0) {
                selected += candidate.view
                newStartBudget--
            }
        }

        // Unselected active views are stopped and their players freed before any selected view is
        // activated, so resources are released before new starts.
        views.forEach { view ->
            if (
                view.playbackModeForTest() == ChatInlineGifPlaybackMode.ACTIVE &&
                view !in selected
            ) {
                view.setPlaybackMode(ChatInlineGifPlaybackMode.INACTIVE)
                view.releasePlayerForResourceRebalance()
            }
        }
        views.forEach { view ->
            val targetMode = if (view in selected) {
                ChatInlineGifPlaybackMode.ACTIVE
            } else {
                ChatInlineGifPlaybackMode.INACTIVE
            }
            when {
                targetMode == ChatInlineGifPlaybackMode.ACTIVE ->
                    view.setPlaybackMode(ChatInlineGifPlaybackMode.ACTIVE)
                // Unselected views already INACTIVE get no repeated setPlaybackMode call.
                view.playbackModeForTest() != ChatInlineGifPlaybackMode.INACTIVE ->
                    view.setPlaybackMode(ChatInlineGifPlaybackMode.INACTIVE)
            }
        }
        // Candidates left out by the start budget are picked up on the next pass.
        if (desiredCandidates.any { it.view !in selected }) scheduleUpdate()
    }

    private fun onPlaybackResourceEvent(
        view: ChatInlineGifVideoView,
        event: ChatInlineGifPlaybackResourceEvent,
        what: Int,
        extra: Int
    ) {
        // Ignores events from views that were unregistered or pruned.
        if (view !in views) return
        when (event) {
            ChatInlineGifPlaybackResourceEvent.PREPARED -> {
                recentAmbiguousFailures.remove(view)
            }
            ChatInlineGifPlaybackResourceEvent.ERROR -> {
                // Only errors on active views count, and a limit already at the floor of 2 is left
                // alone.
                if (view.playbackModeForTest() != ChatInlineGifPlaybackMode.ACTIVE) return
                if (runtimeActiveLimit <= 2) return
                // A dead media server lowers the limit at once, without the failure window.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    lowerRuntimeActiveLimit()
                    return
                }
                // I/O, malformed, unsupported and timeout codes point to the content or network,
                // not to player pressure, so they leave the limit unchanged.
                if (isKnownContentOrTransportFailure(extra)) return
                val activeResidentCount = views.count {
                    it.playbackModeForTest() == ChatInlineGifPlaybackMode.ACTIVE &&
                        it.hasResidentPlayerForManager()
                }
                // An unclear error counts only while the active views holding players fill the
                // whole limit.
                if (activeResidentCount < runtimeActiveLimit) return

                // Lower the limit once enough distinct views fail within the time window.
                val now = SystemClock.uptimeMillis()
                val iterator = recentAmbiguousFailures.iterator()
                while (iterator.hasNext()) {
                    if (now - iterator.next().value > AMBIGUOUS_FAILURE_WINDOW_MS) {
                        iterator.remove()
                    }
                }
                // Keyed by view, so repeated errors from one view refresh its time. Example: A
                // fails at 0 ms and B at 3000 ms, giving two entries and a reduction; had B failed
                // at 5000 ms, A would have been pruned first.
                recentAmbiguousFailures[view] = now
                if (recentAmbiguousFailures.size >= DISTINCT_FAILURES_TO_REDUCE) {
                    lowerRuntimeActiveLimit()
                }
            }
        }
    }

    private fun lowerRuntimeActiveLimit() {
        // Example: 10 becomes 9; at 2 nothing changes and the failure map is kept.
        val next = (runtimeActiveLimit - 1).coerceAtLeast(2)
        if (next == runtimeActiveLimit) return
        runtimeActiveLimit = next
        // The next reduction needs fresh failures from two distinct views.
        recentAmbiguousFailures.clear()
        scheduleUpdate()
    }

    private fun isKnownContentOrTransportFailure(extra: Int): Boolean {
        return extra == MediaPlayer.MEDIA_ERROR_IO ||
            extra == MediaPlayer.MEDIA_ERROR_MALFORMED ||
            extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED ||
            extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
    }

    /**
     * Removes the view via the iterator, then unhooks its listeners and releases it, as unregister
     * does.
     */
    private fun pruneDetachedViews() {
        val iterator = views.iterator()
        while (iterator.hasNext()) {
            val view = iterator.next()
            if (!view.isAttachedToWindow) {
                iterator.remove()
                recentAmbiguousFailures.remove(view)
                view.setPlaybackManagerDetachListener(null)
                view.setPlaybackResourceListener(null)
                view.release()
            }
        }
    }

    internal fun registeredViewCountForTest(): Int = views.size

    internal fun viewportMotionActiveForTest(): Boolean = viewportMotionActive
    internal fun runtimeActiveLimitForTest(): Int = runtimeActiveLimit

    private companion object {
        /**
         * Failures older than this many milliseconds of uptime no longer count toward a reduction.
         */
        const val AMBIGUOUS_FAILURE_WINDOW_MS = 4_000L
        const val DISTINCT_FAILURES_TO_REDUCE = 2
    }
}
