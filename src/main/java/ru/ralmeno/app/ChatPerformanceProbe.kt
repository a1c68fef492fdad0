/*
 * Measures how a chat screen renders and settles after it is built, writing key=value event lines
 * to logcat and to a device log store. A caller starts a session with beginRender, which cancels
 * any earlier session and returns a generation-stamped token. attach then hooks the first
 * pre-draw, records baseline scroll and content height, and posts a frame snapshot of the view
 * tree and memory, which in turn schedules settle snapshots at 250, 1000 and 3000 ms. Touch,
 * scroll and layout callbacks add to counters on the active session in between. Deferred work
 * compares the token's generation with the active session, so callbacks from a superseded or
 * cancelled session do nothing.
 */
package ru.ralmeno.app

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashSet
import kotlin.math.abs

class ChatPerformanceProbe(context: Context) {
    /**
     * Identifies one render pass; only generation is compared to match callbacks to the active
     * session, and startedAtNs is on the elapsedRealtimeNanos clock that elapsedMs reads.
     */
    data class RenderToken(
        val generation: Long,
        val roomId: Long,
        val roomChatId: Long,
        val direct: Boolean,
        val mode: String,
        val messageCount: Int,
        val mediaMessageCount: Int,
        val startedAtNs: Long,
    )

    /**
     * Sizes are in KiB; totalPssKb is -1 when the process PSS could not be read.
     */
    private data class MemoryStats(
        val javaUsedKb: Long,
        val javaMaxKb: Long,
        val nativeUsedKb: Long,
        val totalPssKb: Int,
    )

    /**
     * Each view adds to at most one of webViews, imageViews or textViews, tested in that order,
     * while viewGroups is counted separately, so one view can add to two counts.
     */
    private data class TreeStats(
        val totalViews: Int,
        val maxDepth: Int,
        val viewGroups: Int,
        val textViews: Int,
        val imageViews: Int,
        val webViews: Int,
    )

    /**
     * Mutable state for one session; firstDrawAtMs is on the uptimeMillis clock, and while it is 0
     * the first draw has not been recorded, so the touch, scroll and layout callbacks ignore
     * events.
     */
    private data class ActiveSession(
        val token: RenderToken,
        var firstDrawAtMs: Long = 0L,
        var firstDrawDurationMs: Long = 0L,
        var baselineScrollY: Int = 0,
        var baselineContentHeight: Int = 0,
        var baselineMemory: MemoryStats? = null,
        var touchEvents: Int = 0,
        var scrollEvents: Int = 0,
        var unexpectedScrollEvents: Int = 0,
        var maxUnexpectedScrollDeltaPx: Int = 0,
        var layoutChanges: Int = 0,
        var cumulativeContentHeightDeltaPx: Long = 0L,
    )

    private val appContext = context.applicationContext
    private val deviceLogStore = ChatPerformanceDeviceLogStore(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every posted runnable is tracked here so cancelPendingSnapshots can remove it from the
     * handler; each runnable removes itself when it runs.
     */
    private val pendingSnapshots = LinkedHashSet<Runnable>()
    /**
     * Incremented once per beginRender, so a token's generation tells whether it belongs to the
     * active session.
     */
    private var generation = 0L
    private var activeSession: ActiveSession? = null
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while true, no scroll counts as
     * unexpected.
     */
    private var touchActive = false
    /**
     * Once set, isCurrent returns false for every token.
     */
    private var closed = false

    fun beginRender(
        roomId: Long,
        roomChatId: Long,
        direct: Boolean,
        mode: String,
        messageCount: Int,
        mediaMessageCount: Int,
    ): RenderToken {
        // Throws IllegalStateException off the main thread; session fields are plain
        // unsynchronized state shared with runnables on the main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Ends the previous session first, emitting session_cancel and dropping its pending
        // snapshots, so its late callbacks fail the generation check.
        cancelActive("superseded")
        generation += 1L
        val token = RenderToken(
            generation, roomId, roomChatId, direct, mode,
            messageCount, mediaMessageCount, SystemClock.elapsedRealtimeNanos(),
        )
        activeSession = ActiveSession(token)
        return token
    }

    fun attach(token: RenderToken, screen: View, scroll: ScrollView, list: ViewGroup) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Does nothing when there is no session or the token has been superseded.
        val session = activeSession ?: return
        if (session.token.generation != token.generation) return
        // build_ms is the time from beginRender to this attach call.
        val buildMs = elapsedMs(token.startedAtNs)
        emit(
            "event=render_attached generation=${token.generation} target=${targetLabel(token)} " +
                "mode=${token.mode} messages=${token.messageCount} media_messages=${token.mediaMessageCount} " +
                "list_children=${list.childCount} build_ms=$buildMs",
        )
        screen.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                // Removes itself on the first call, so the measurement runs at most once per
                // attach.
                override fun onPreDraw(): Boolean {
                    if (screen.viewTreeObserver.isAlive) {
                        screen.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // Returns true in every branch so the draw always proceeds; a detached screen
                    // or stale token only skips the measurement.
                    if (!screen.isAttachedToWindow || !isCurrent(token)) return true
                    recordFirstDrawTiming(session, scroll, list)
                    // Weak references keep the queued snapshot from holding the views alive once
                    // the screen is gone.
                    scheduleFrameSnapshot(token, WeakReference(screen), WeakReference(scroll), WeakReference(list))
                    return true
                }
            },
        )
    }

    /**
     * Logs a validation report whether or not a session is active; only an invalid report also
     * logs an error listing its violations joined by commas.
     */
    internal fun recordVirtualAdapterFoundation(
        report: ChatVirtualMessageAdapterFoundation.ValidationReport,
    ) {
        val diff = report.diff
        emit(
            "event=virtual_adapter_foundation target=${report.targetKey} items=${report.itemCount} " +
                "valid=${report.valid} violations=${report.violations.size} inserted=${diff.inserted} " +
                "removed=${diff.removed} moved=${diff.moved} content_changed=${diff.contentChanged} " +
                "presentation_changed=${diff.presentationChanged} promotions=${diff.promotions.size}",
        )
        if (!report.valid) {
            Log.e(TAG, "Virtual adapter foundation violations: ${report.violations.joinToString(",")}")
        }
    }

    /**
     * Emitted whatever the session state; the optional values default to 0 or "none" in the event
     * line.
     */
    fun recordMediaFrameLock(
        messageId: Long,
        mediaId: Long,
        mediaType: String,
        hintSource: String,
        cacheHit: Boolean,
        targetWidthPx: Int,
        candidateHeightPx: Int,
        lockedHeightPx: Int,
        preventedHeightDeltaPx: Int,
        previousLockedHeightPx: Int = 0,
        promotionDecision: String = "none",
        anchorCompensationPx: Int = 0,
    ) {
        emit(
            "event=media_frame_lock message_id=$messageId media_id=$mediaId type=$mediaType " +
                "hint=$hintSource cache_hit=$cacheHit target_w=$targetWidthPx " +
                "candidate_h=$candidateHeightPx locked_h=$lockedHeightPx " +
                "previous_locked_h=$previousLockedHeightPx promotion=$promotionDecision " +
                "anchor_compensation_px=$anchorCompensationPx prevented_delta_px=$preventedHeightDeltaPx",
        )
    }

    fun recordMediaFrameLayout(
        messageId: Long,
        mediaId: Long,
        mediaType: String,
        lockedHeightPx: Int,
        oldHeightPx: Int,
        measuredHeightPx: Int,
    ) {
        // deviation_px is measured minus locked, so locked 300 and measured 312 gives 12, meaning
        // the frame laid out taller than its lock.
        emit(
            "event=media_frame_layout message_id=$messageId media_id=$mediaId type=$mediaType " +
                "locked_h=$lockedHeightPx old_h=$oldHeightPx measured_h=$measuredHeightPx " +
                "deviation_px=${measuredHeightPx - lockedHeightPx}",
        )
    }

    fun onTouchEvent(event: MotionEvent) {
        val session = activeSession ?: return
        if (session.firstDrawAtMs <= 0L) return
        // Only ACTION_DOWN adds to touchEvents, so it counts gestures rather than events; other
        // actions such as moves leave state unchanged.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                session.touchEvents += 1
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchActive = false
            }
        }
    }

    fun onScrollChanged(scrollY: Int, oldScrollY: Int, expectedMotion: Boolean) {
        val session = activeSession ?: return
        if (session.firstDrawAtMs <= 0L) return
        session.scrollEvents += 1
        val delta = abs(scrollY - oldScrollY)
        val ageMs = SystemClock.uptimeMillis() - session.firstDrawAtMs
        // All four conditions must hold. With the first draw at 1000 ms, a 20 px scroll at 1300 ms
        // with no touch and expectedMotion false counts (age 300 ≥ 250, 20 ≥ 8); the same scroll
        // at 1200 ms does not.
        val unexpected = ageMs >= UNEXPECTED_SCROLL_ARM_DELAY_MS &&
            delta >= UNEXPECTED_SCROLL_MIN_PX &&
            !touchActive &&
            !expectedMotion
        if (unexpected) {
            session.unexpectedScrollEvents += 1
            session.maxUnexpectedScrollDeltaPx = maxOf(session.maxUnexpectedScrollDeltaPx, delta)
        }
    }

    fun onContentLayoutChanged(newHeight: Int, oldHeight: Int) {
        val session = activeSession ?: return
        // Layout passes that keep the same height are not counted.
        if (session.firstDrawAtMs <= 0L || newHeight == oldHeight) return
        session.layoutChanges += 1
        // Adds absolute values, so growing 100 px and then shrinking 100 px adds 200, not 0.
        session.cumulativeContentHeightDeltaPx += abs(newHeight - oldHeight).toLong()
    }

    /**
     * Returns without emitting when no session is active, so repeated calls log only once.
     */
    fun cancelActive(reason: String) {
        val session = activeSession ?: return
        emit(
            "event=session_cancel generation=${session.token.generation} target=${targetLabel(session.token)} " +
                "reason=$reason elapsed_ms=${elapsedMs(session.token.startedAtNs)}",
        )
        activeSession = null
        touchActive = false
        cancelPendingSnapshots()
    }

    /**
     * Returns at once on repeat calls. cancelPendingSnapshots runs again because cancelActive
     * returns early without clearing the handler when no session is active.
     */
    fun close() {
        if (closed) return
        closed = true
        cancelActive("probe_close")
        cancelPendingSnapshots()
        deviceLogStore.close()
    }

    private fun recordFirstDrawTiming(
        session: ActiveSession,
        scroll: ScrollView,
        list: ViewGroup,
    ) {
        // Rechecks the token, since the session may have been replaced before this pre-draw ran.
        if (!isCurrent(session.token)) return
        session.firstDrawAtMs = SystemClock.uptimeMillis()
        session.firstDrawDurationMs = elapsedMs(session.token.startedAtNs)
        session.baselineScrollY = scroll.scrollY
        // These baselines are what the settle snapshots subtract from for scroll_delta_px and
        // content_delta_px.
        session.baselineContentHeight = list.height
    }

    private fun scheduleFrameSnapshot(
        token: RenderToken,
        screenRef: WeakReference<View>,
        scrollRef: WeakReference<ScrollView>,
        listRef: WeakReference<ViewGroup>,
    ) {
        // Posted without delay, so it runs in a later main-looper message after the traversal
        // whose pre-draw scheduled it.
        val snapshot = object : Runnable {
            override fun run() {
                pendingSnapshots.remove(this)
                val session = activeSession ?: return
                if (session.token.generation != token.generation) return
                val screen = screenRef.get() ?: return
                val scroll = scrollRef.get() ?: return
                val list = listRef.get() ?: return
                // A detached or collected view abandons the snapshot, and then no settle snapshots
                // are scheduled for this session.
                if (!screen.isAttachedToWindow || !scroll.isAttachedToWindow || !list.isAttachedToWindow) return

                // scan_ms covers only the tree walk, not the memory reading.
                val scanStartedNs = SystemClock.elapsedRealtimeNanos()
                val tree = collectTreeStats(screen)
                val scanMs = elapsedMs(scanStartedNs)
                val memory = collectMemoryStats()
                // Becomes the baseline for the java_delta_kb and pss_delta_kb values in the settle
                // events.
                session.baselineMemory = memory
                emit(
                    "event=frame_snapshot generation=${session.token.generation} " +
                        "target=${targetLabel(session.token)} mode=${session.token.mode} " +
                        "first_draw_ms=${session.firstDrawDurationMs} scan_ms=$scanMs " +
                        "messages=${session.token.messageCount} " +
                        "media_messages=${session.token.mediaMessageCount} list_children=${list.childCount} " +
                        "total_views=${tree.totalViews} max_depth=${tree.maxDepth} " +
                        "view_groups=${tree.viewGroups} text_views=${tree.textViews} " +
                        "image_views=${tree.imageViews} web_views=${tree.webViews} " +
                        "viewport_px=${scroll.height} content_px=${list.height} scroll_y=${scroll.scrollY} " +
                        "java_used_kb=${memory.javaUsedKb} java_max_kb=${memory.javaMaxKb} " +
                        "native_used_kb=${memory.nativeUsedKb} total_pss_kb=${memory.totalPssKb}",
                )
                // The three delays all start from this point; they are not chained.
                scheduleSnapshot(session.token, WeakReference(scroll), WeakReference(list), 250L)
                scheduleSnapshot(session.token, WeakReference(scroll), WeakReference(list), 1_000L)
                scheduleSnapshot(session.token, WeakReference(scroll), WeakReference(list), 3_000L)
            }
        }
        pendingSnapshots += snapshot
        mainHandler.post(snapshot)
    }

    private fun scheduleSnapshot(
        token: RenderToken,
        scrollRef: WeakReference<ScrollView>,
        listRef: WeakReference<ViewGroup>,
        delayMs: Long,
    ) {
        val snapshot = object : Runnable {
            override fun run() {
                pendingSnapshots.remove(this)
                val session = activeSession ?: return
                if (session.token.generation != token.generation) return
                val scroll = scrollRef.get() ?: return
                val list = listRef.get() ?: return
                if (!scroll.isAttachedToWindow || !list.isAttachedToWindow) return
                val memory = collectMemoryStats()
                // The memory deltas fall back to 0 when no baseline is set.
                val baseline = session.baselineMemory
                // Deltas are against the first-draw baseline; a baseline scroll of 0 and a current
                // scrollY of 120 gives scroll_delta_px=120.
                emit(
                    "event=settle generation=${token.generation} target=${targetLabel(token)} " +
                        "delay_ms=$delayMs scroll_y=${scroll.scrollY} " +
                        "scroll_delta_px=${scroll.scrollY - session.baselineScrollY} " +
                        "content_px=${list.height} content_delta_px=${list.height - session.baselineContentHeight} " +
                        "java_used_kb=${memory.javaUsedKb} java_delta_kb=${baseline?.let { memory.javaUsedKb - it.javaUsedKb } ?: 0L} " +
                        "total_pss_kb=${memory.totalPssKb} pss_delta_kb=${baseline?.let { memory.totalPssKb - it.totalPssKb } ?: 0} " +
                        "touch_events=${session.touchEvents} scroll_events=${session.scrollEvents} " +
                        "unexpected_scroll_events=${session.unexpectedScrollEvents} " +
                        "max_unexpected_scroll_delta_px=${session.maxUnexpectedScrollDeltaPx} " +
                        "layout_changes=${session.layoutChanges} " +
                        "cumulative_content_delta_px=${session.cumulativeContentHeightDeltaPx}",
                )
                // Only the 3000 ms settle writes the summary; the counters accumulate from the
                // first draw, so the summary covers the whole window.
                if (delayMs == 3_000L) {
                    emit(
                        "event=session_summary generation=${token.generation} target=${targetLabel(token)} " +
                            "mode=${token.mode} messages=${token.messageCount} " +
                            "media_messages=${token.mediaMessageCount} " +
                            "unexpected_scroll_events=${session.unexpectedScrollEvents} " +
                            "max_unexpected_scroll_delta_px=${session.maxUnexpectedScrollDeltaPx} " +
                            "layout_changes=${session.layoutChanges} " +
                            "cumulative_content_delta_px=${session.cumulativeContentHeightDeltaPx}",
                    )
                }
            }
        }
        pendingSnapshots += snapshot
        mainHandler.postDelayed(snapshot, delayMs)
    }

    private fun cancelPendingSnapshots() {
        pendingSnapshots.forEach(mainHandler::removeCallbacks)
        pendingSnapshots.clear()
    }

    /**
     * Also false once the probe is closed, whatever the generation.
     */
    private fun isCurrent(token: RenderToken): Boolean =
        !closed && activeSession?.token?.generation == token.generation

    /**
     * Walks the tree iteratively with an explicit stack, the root at depth 1. A root with two leaf
     * children gives totalViews 3, maxDepth 2, viewGroups 1.
     */
    private fun collectTreeStats(root: View): TreeStats {
        var totalViews = 0
        var maxDepth = 0
        var viewGroups = 0
        var textViews = 0
        var imageViews = 0
        var webViews = 0
        val stack = ArrayDeque<Pair<View, Int>>()
        stack.addLast(root to 1)
        while (stack.isNotEmpty()) {
            val (view, depth) = stack.removeLast()
            totalViews += 1
            if (depth > maxDepth) maxDepth = depth
            when (view) {
                is WebView -> webViews += 1
                is ImageView -> imageViews += 1
                is TextView -> textViews += 1
            }
            if (view is ViewGroup) {
                viewGroups += 1
                // Pushing children in reverse makes them pop in index order, so views are visited
                // in preorder.
                for (index in view.childCount - 1 downTo 0) {
                    stack.addLast(view.getChildAt(index) to depth + 1)
                }
            }
        }
        return TreeStats(totalViews, maxDepth, viewGroups, textViews, imageViews, webViews)
    }

    private fun collectMemoryStats(): MemoryStats {
        val runtime = Runtime.getRuntime()
        // Used Java heap is the current heap size minus its free space, not the maximum allowed.
        val javaUsedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L
        val javaMaxKb = runtime.maxMemory() / 1024L
        val nativeUsedKb = Debug.getNativeHeapAllocatedSize() / 1024L
        // Any exception, missing service or empty result turns into -1 instead of failing the
        // snapshot.
        val totalPssKb = runCatching {
            appContext.getSystemService(ActivityManager::class.java)
                ?.getProcessMemoryInfo(intArrayOf(Process.myPid()))
                ?.firstOrNull()
                ?.totalPss
                ?: -1
        }.getOrDefault(-1)
        return MemoryStats(javaUsedKb, javaMaxKb, nativeUsedKb, totalPssKb)
    }

    /**
     * Direct chats always end in 0, e.g. "direct:42:0"; rooms include the chat id, e.g.
     * "room:42:7".
     */
    private fun targetLabel(token: RenderToken): String =
        if (token.direct) "direct:${token.roomId}:0" else "room:${token.roomId}:${token.roomChatId}"

    /**
     * Integer division truncates and negatives clamp to 0, so 1_999_999 ns gives 1 ms.
     */
    private fun elapsedMs(startedAtNs: Long): Long =
        ((SystemClock.elapsedRealtimeNanos() - startedAtNs) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Every event goes both to logcat and to the device log store.
     */
    private fun emit(event: String) {
        Log.i(TAG, event)
        deviceLogStore.append(event)
    }

    private companion object {
        const val TAG = "ChatPerf26B1"
        /**
         * A scroll must move at least this many pixels to count as unexpected in onScrollChanged.
         */
        const val UNEXPECTED_SCROLL_MIN_PX = 8
        /**
         * Scrolls within this many milliseconds of the first draw are never counted as unexpected.
         */
        const val UNEXPECTED_SCROLL_ARM_DELAY_MS = 250L
    }
}
