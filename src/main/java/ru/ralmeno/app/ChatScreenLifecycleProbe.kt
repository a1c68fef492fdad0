/*
 * Turns chat-screen lifecycle, commit, IME and memory-trim events into single-line key=value
 * records passed to the emit callback, most with a snapshot of Java heap, native heap and PSS. A
 * commit runs in two steps. beginCommit numbers it and stores the start time and baseline memory
 * in a CommitToken. attachCommit then waits for the next animation frame to measure the view tree
 * and memory deltas, and schedules settle checks at 250, 1000 and 3000 ms. Clearing content
 * schedules the same three delays of retired checks, which report which weakly held views are
 * still reachable. Counters build up across calls and are reported by recordActivityDestroy; close
 * cancels queued handler checks and silences later calls.
 */
package ru.ralmeno.app

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashSet
import kotlin.math.max

/**
 * Context is used only to reach the application context for the PSS lookup. mainHandler runs the
 * delayed checks, and emit receives every formatted line.
 */
internal class ChatScreenLifecycleProbe(
    context: Context,
    private val mainHandler: Handler,
    private val emit: (String) -> Unit
) {
    /**
     * Carries a commit from beginCommit to attachCommit and its settle checks. startedAtNs yields
     * build_ms, and baselineMemory is the reference for every *_delta_kb value.
     */
    data class CommitToken(
        val sequence: Long,
        val target: String,
        val previousTarget: String,
        val previousRenderer: String,
        val mode: String,
        val messages: Int,
        val mediaMessages: Int,
        val targetChanged: Boolean,
        val startedAtNs: Long,
        val baselineMemory: MemoryStats
    )

    /**
     * totalPssKb is -1 when the process memory query fails or returns nothing.
     */
    data class MemoryStats(
        val javaUsedKb: Long,
        val nativeUsedKb: Long,
        val totalPssKb: Int
    )

    /**
     * View-tree shape measured once per attached commit by collectTreeStats.
     */
    private data class TreeStats(
        val totalViews: Int,
        val maxDepth: Int,
        val viewGroups: Int
    )

    /**
     * Only used to look up ActivityManager, so the probe holds the application context rather than
     * the Context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Delayed runnables posted to mainHandler that have not run yet. Each runnable removes itself
     * when it runs, and close removes whatever is left from the handler.
     */
    private val pending = LinkedHashSet<Runnable>()

    /**
     * Once set by close, it stays true. Every record method, attachCommit and the queued runnables
     * return early on it; beginCommit does not check it.
     */
    private var closed = false
    /**
     * Incremented before each token is built, so the first commit has sequence 1.
     */
    private var sequence = 0L
    /**
     * Counters that only grow and are all reported together in the chrome_summary line. Every
     * beginCommit counts as a full commit, whatever its mode.
     */
    private var fullCommits = 0
    private var inPlaceCommits = 0
    private var olderPageCommits = 0
    private var contentClears = 0
    private var imeTransitions = 0
    private var targetSwitches = 0
    private var sameTargetRebuilds = 0
    /**
     * Counted in attachCommit, not beginCommit, by comparing against lastRenderer.
     */
    private var rendererSwitches = 0
    private var retiredChecks = 0
    /**
     * Highest number of still-reachable views, from 0 to 4, seen by any single retired check.
     */
    private var retiredAliveMax = 0
    private var trimEvents = 0
    /**
     * "none" means no commit has been attached yet, so the first renderer is not counted as a
     * switch.
     */
    private var lastRenderer = "none"
    /**
     * Stays 0 until recordActivityCreated runs; the summary then reports elapsed_ms=0.
     */
    private var createdAtMs = 0L
    /**
     * 0 means no IME transition has been seen, so the first one reports a gap of 0.
     */
    private var lastImeTransitionAtMs = 0L

    /**
     * Stamps the creation time that recordActivityDestroy later uses to compute the screen's
     * lifetime.
     */
    fun recordActivityCreated(shell: View) {
        if (closed) return
        createdAtMs = SystemClock.uptimeMillis()
        val memory = collectMemoryStats()
        emit(
            "event=chrome_activity phase=create shell_id=${identity(shell)} " +
                "shell_attached=${shell.isAttachedToWindow} " +
                "java_used_kb=${memory.javaUsedKb} native_used_kb=${memory.nativeUsedKb} " +
                "total_pss_kb=${memory.totalPssKb}"
        )
    }

    /**
     * Emits a phase line with memory only; it changes no counters.
     */
    fun recordActivityState(
        phase: String,
        target: String,
        renderer: String,
        resumed: Boolean
    ) {
        if (closed) return
        val memory = collectMemoryStats()
        emit(
            "event=chrome_activity phase=$phase target=$target renderer=$renderer " +
                "resumed=$resumed java_used_kb=${memory.javaUsedKb} " +
                "native_used_kb=${memory.nativeUsedKb} total_pss_kb=${memory.totalPssKb}"
        )
    }

    /**
     * Counts each call and reports the level exactly as it was received.
     */
    fun recordTrimMemory(level: Int, target: String, renderer: String) {
        if (closed) return
        trimEvents += 1
        val memory = collectMemoryStats()
        emit(
            "event=chrome_trim level=$level target=$target renderer=$renderer " +
                "count=$trimEvents java_used_kb=${memory.javaUsedKb} " +
                "native_used_kb=${memory.nativeUsedKb} total_pss_kb=${memory.totalPssKb}"
        )
    }

    /**
     * Starts a commit: bumps the sequence, records start time and baseline memory, updates the
     * commit counters and emits the begin line. Pass the returned token to attachCommit.
     */
    fun beginCommit(
        target: String,
        previousTarget: String,
        previousRenderer: String,
        mode: String,
        messageCount: Int,
        mediaMessageCount: Int,
        targetChanged: Boolean
    ): CommitToken {
        sequence += 1
        val token = CommitToken(
            sequence = sequence,
            target = target,
            previousTarget = previousTarget,
            previousRenderer = previousRenderer,
            mode = mode,
            messages = messageCount,
            mediaMessages = mediaMessageCount,
            targetChanged = targetChanged,
            startedAtNs = SystemClock.elapsedRealtimeNanos(),
            baselineMemory = collectMemoryStats()
        )
        fullCommits += 1
        // Exactly one of these two counters grows per commit, so together they always equal
        // fullCommits.
        if (targetChanged) targetSwitches += 1 else sameTargetRebuilds += 1
        emit(
            "event=chrome_commit_begin sequence=${token.sequence} target=${token.target} " +
                "previous_target=${token.previousTarget} previous_renderer=$previousRenderer " +
                "mode=$mode messages=$messageCount media_messages=$mediaMessageCount " +
                "target_changed=$targetChanged full_commits=$fullCommits " +
                "target_switches=$targetSwitches same_target_rebuilds=$sameTargetRebuilds " +
                "java_used_kb=${token.baselineMemory.javaUsedKb} " +
                "native_used_kb=${token.baselineMemory.nativeUsedKb} " +
                "total_pss_kb=${token.baselineMemory.totalPssKb}"
        )
        return token
    }

    /**
     * A null token is ignored. The renderer switch is counted here, before the frame callback is
     * posted. For example, renderer "a" followed by "b" adds 1, while the first attach after
     * "none" adds nothing.
     */
    fun attachCommit(
        token: CommitToken?,
        renderer: String,
        screen: View,
        header: View,
        typing: View,
        composer: View,
        viewport: View,
        rendererView: View,
        contentHost: ViewGroup?,
        composerHost: ViewGroup?
    ) {
        if (closed || token == null) return
        if (lastRenderer != "none" && lastRenderer != renderer) {
            rendererSwitches += 1
        }
        lastRenderer = renderer

        // Weak references keep the frame callback and settle checks from holding the views, so
        // settle lines can report whether the views have been collected.
        val screenRef = WeakReference(screen)
        val headerRef = WeakReference(header)
        val typingRef = WeakReference(typing)
        val composerRef = WeakReference(composer)
        val viewportRef = WeakReference(viewport)
        val rendererRef = WeakReference(rendererView)
        val contentHostRef = WeakReference(contentHost)
        val composerHostRef = WeakReference(composerHost)
        // This is posted through the view, not mainHandler, so it is never in pending and close
        // cannot cancel it; it checks closed itself instead.
        screen.postOnAnimation {
            if (closed) return@postOnAnimation
            // If the screen is already collected, no attached line is emitted and no settle checks
            // are scheduled.
            val attachedScreen = screenRef.get() ?: return@postOnAnimation
            val memory = collectMemoryStats()
            val stats = collectTreeStats(attachedScreen)
            // Collected views report id 0, and a null or collected host reports -1 children.
            // build_ms spans from beginCommit to this frame, and deltas compare against the
            // token's baseline.
            emit(
                "event=chrome_commit_attached sequence=${token.sequence} target=${token.target} " +
                    "renderer=$renderer build_ms=${elapsedMs(token.startedAtNs)} " +
                    "screen_id=${identity(attachedScreen)} " +
                    "header_id=${identity(headerRef.get())} " +
                    "typing_id=${identity(typingRef.get())} " +
                    "composer_id=${identity(composerRef.get())} " +
                    "viewport_id=${identity(viewportRef.get())} " +
                    "renderer_id=${identity(rendererRef.get())} " +
                    "screen_attached=${attachedScreen.isAttachedToWindow} " +
                    "composer_attached=${composerRef.get()?.isAttachedToWindow == true} " +
                    "content_host_children=${contentHostRef.get()?.childCount ?: -1} " +
                    "composer_host_children=${composerHostRef.get()?.childCount ?: -1} " +
                    "total_views=${stats.totalViews} max_depth=${stats.maxDepth} " +
                    "view_groups=${stats.viewGroups} renderer_switches=$rendererSwitches " +
                    "java_used_kb=${memory.javaUsedKb} " +
                    "java_delta_kb=${memory.javaUsedKb - token.baselineMemory.javaUsedKb} " +
                    "native_used_kb=${memory.nativeUsedKb} " +
                    "native_delta_kb=${memory.nativeUsedKb - token.baselineMemory.nativeUsedKb} " +
                    "total_pss_kb=${memory.totalPssKb} " +
                    "pss_delta_kb=${deltaPss(memory.totalPssKb, token.baselineMemory.totalPssKb)}"
            )
            // Settle checks are scheduled only after a successful attach. Each check compares
            // memory against the same baseline from beginCommit.
            scheduleCommitSettle(token, renderer, screenRef, composerRef, viewportRef, rendererRef, 250L)
            scheduleCommitSettle(token, renderer, screenRef, composerRef, viewportRef, rendererRef, 1_000L)
            scheduleCommitSettle(token, renderer, screenRef, composerRef, viewportRef, rendererRef, 3_000L)
        }
    }

    /**
     * Views are used only while this line is formatted and are not kept. A reason of "older_page"
     * is also counted separately.
     */
    fun recordInPlaceCommit(
        target: String,
        renderer: String,
        reason: String,
        beforeItems: Int,
        afterItems: Int,
        screen: View?,
        composer: View?,
        viewport: View?,
        rendererView: View?
    ) {
        if (closed) return
        inPlaceCommits += 1
        // The comparison is exact string equality, so a reason like "older_pages" would not be
        // counted.
        if (reason == "older_page") olderPageCommits += 1
        val memory = collectMemoryStats()
        emit(
            "event=chrome_in_place_commit target=$target renderer=$renderer reason=$reason " +
                "before_items=$beforeItems after_items=$afterItems " +
                "in_place_commits=$inPlaceCommits older_page_commits=$olderPageCommits " +
                "screen_id=${identity(screen)} composer_id=${identity(composer)} " +
                "viewport_id=${identity(viewport)} renderer_id=${identity(rendererView)} " +
                "screen_attached=${screen?.isAttachedToWindow == true} " +
                "composer_attached=${composer?.isAttachedToWindow == true} " +
                "java_used_kb=${memory.javaUsedKb} native_used_kb=${memory.nativeUsedKb} " +
                "total_pss_kb=${memory.totalPssKb}"
        )
    }

    fun recordContentCleared(
        reason: String,
        target: String,
        renderer: String,
        screen: View?,
        composer: View?,
        viewport: View?,
        rendererView: View?,
        contentHostChildrenAfter: Int,
        messageFieldsCleared: Boolean
    ) {
        if (closed) return
        contentClears += 1
        // The type argument is written out because the views may be null. A null view gives a
        // reference that always returns null, and it reads as not alive.
        val screenRef = WeakReference<View>(screen)
        val composerRef = WeakReference<View>(composer)
        val viewportRef = WeakReference<View>(viewport)
        val rendererRef = WeakReference<View>(rendererView)
        emit(
            "event=chrome_content_clear reason=$reason target=$target renderer=$renderer " +
                "content_clears=$contentClears screen_id=${identity(screen)} " +
                "composer_id=${identity(composer)} viewport_id=${identity(viewport)} " +
                "renderer_id=${identity(rendererView)} " +
                "screen_attached=${screen?.isAttachedToWindow == true} " +
                "composer_attached=${composer?.isAttachedToWindow == true} " +
                "content_host_children_after=$contentHostChildrenAfter " +
                "message_fields_cleared=$messageFieldsCleared"
        )
        // The three retired checks share these references, so a view seen at 250 ms may be gone by
        // 1000 ms.
        scheduleRetiredCheck(reason, target, renderer, screenRef, composerRef, viewportRef, rendererRef, 250L)
        scheduleRetiredCheck(reason, target, renderer, screenRef, composerRef, viewportRef, rendererRef, 1_000L)
        scheduleRetiredCheck(reason, target, renderer, screenRef, composerRef, viewportRef, rendererRef, 3_000L)
    }

    /**
     * Reports the time since the previous transition on uptime. For example, transitions at 10_000
     * and 10_350 ms give since_previous_ms=350.
     */
    fun recordImeTransition(
        visible: Boolean,
        target: String,
        renderer: String,
        composerFocused: Boolean,
        composerAttached: Boolean,
        viewportHeightPx: Int,
        composerHeightPx: Int
    ) {
        if (closed) return
        imeTransitions += 1
        val nowMs = SystemClock.uptimeMillis()
        val gapMs = if (lastImeTransitionAtMs == 0L) 0L else nowMs - lastImeTransitionAtMs
        lastImeTransitionAtMs = nowMs
        emit(
            "event=chrome_ime_transition visible=$visible target=$target renderer=$renderer " +
                "composer_focused=$composerFocused composer_attached=$composerAttached " +
                "viewport_h=$viewportHeightPx composer_h=$composerHeightPx " +
                "since_previous_ms=$gapMs transitions=$imeTransitions"
        )
    }

    /**
     * Emits the summary but does not close the probe; close must be called separately to cancel
     * pending checks.
     */
    fun recordActivityDestroy(target: String, renderer: String) {
        if (closed) return
        val memory = collectMemoryStats()
        val lifetimeMs = if (createdAtMs == 0L) 0L else SystemClock.uptimeMillis() - createdAtMs
        emit(
            "event=chrome_summary target=$target renderer=$renderer elapsed_ms=$lifetimeMs " +
                "full_commits=$fullCommits target_switches=$targetSwitches " +
                "same_target_rebuilds=$sameTargetRebuilds in_place_commits=$inPlaceCommits " +
                "older_page_commits=$olderPageCommits " +
                "content_clears=$contentClears renderer_switches=$rendererSwitches " +
                "ime_transitions=$imeTransitions trim_events=$trimEvents " +
                "retired_checks=$retiredChecks retired_alive_max=$retiredAliveMax " +
                "java_used_kb=${memory.javaUsedKb} " +
                "native_used_kb=${memory.nativeUsedKb} total_pss_kb=${memory.totalPssKb}"
        )
    }

    /**
     * Calling it more than once is harmless. Runnables that are already running still see closed
     * and return early.
     */
    fun close() {
        if (closed) return
        closed = true
        // Callbacks are removed by object identity, which is why each runnable keeps its own
        // reference in pending.
        pending.forEach(mainHandler::removeCallbacks)
        pending.clear()
    }

    /**
     * Posts one delayed snapshot that reports whether the commit's views are still reachable and
     * attached, plus memory change since beginCommit.
     */
    private fun scheduleCommitSettle(
        token: CommitToken,
        renderer: String,
        screen: WeakReference<View>,
        composer: WeakReference<View>,
        viewport: WeakReference<View>,
        rendererView: WeakReference<View>,
        delayMs: Long
    ) {
        // lateinit lets the runnable refer to itself so it can remove itself from pending.
        lateinit var runnable: Runnable
        runnable = Runnable {
            // The removal happens before the closed check, so pending holds only runnables that
            // have not run, even after close.
            pending.remove(runnable)
            if (closed) return@Runnable
            val memory = collectMemoryStats()
            emit(
                "event=chrome_commit_settle sequence=${token.sequence} target=${token.target} " +
                    "renderer=$renderer delay_ms=$delayMs " +
                    "screen_alive=${screen.get() != null} " +
                    "screen_attached=${screen.get()?.isAttachedToWindow == true} " +
                    "composer_alive=${composer.get() != null} " +
                    "composer_attached=${composer.get()?.isAttachedToWindow == true} " +
                    "viewport_attached=${viewport.get()?.isAttachedToWindow == true} " +
                    "renderer_attached=${rendererView.get()?.isAttachedToWindow == true} " +
                    "java_used_kb=${memory.javaUsedKb} " +
                    "java_delta_kb=${memory.javaUsedKb - token.baselineMemory.javaUsedKb} " +
                    "native_used_kb=${memory.nativeUsedKb} " +
                    "native_delta_kb=${memory.nativeUsedKb - token.baselineMemory.nativeUsedKb} " +
                    "total_pss_kb=${memory.totalPssKb} " +
                    "pss_delta_kb=${deltaPss(memory.totalPssKb, token.baselineMemory.totalPssKb)}"
            )
        }
        // The runnable is added before posting, so close can always find it.
        pending += runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Posts one delayed check on views left over from a content clear, and updates retiredChecks
     * and retiredAliveMax whether or not any view survives.
     */
    private fun scheduleRetiredCheck(
        reason: String,
        target: String,
        renderer: String,
        screen: WeakReference<View>,
        composer: WeakReference<View>,
        viewport: WeakReference<View>,
        rendererView: WeakReference<View>,
        delayMs: Long
    ) {
        lateinit var runnable: Runnable
        runnable = Runnable {
            pending.remove(runnable)
            if (closed) return@Runnable
            retiredChecks += 1
            // Counts reachable references among the four. For example, if screen and composer are
            // still reachable and the others are collected, the count is 2.
            val alive = listOf(
                screen.get(),
                composer.get(),
                viewport.get(),
                rendererView.get()
            ).count { it != null }
            retiredAliveMax = max(retiredAliveMax, alive)
            emit(
                "event=chrome_retired_check reason=$reason target=$target renderer=$renderer " +
                    "delay_ms=$delayMs screen_alive=${screen.get() != null} " +
                    "screen_attached=${screen.get()?.isAttachedToWindow == true} " +
                    "composer_alive=${composer.get() != null} " +
                    "composer_attached=${composer.get()?.isAttachedToWindow == true} " +
                    "viewport_alive=${viewport.get() != null} " +
                    "viewport_attached=${viewport.get()?.isAttachedToWindow == true} " +
                    "renderer_alive=${rendererView.get() != null} " +
                    "renderer_attached=${rendererView.get()?.isAttachedToWindow == true} " +
                    "alive_count=$alive retired_checks=$retiredChecks"
            )
        }
        pending += runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion; the root has depth
     * 1. For example, a root ViewGroup with two leaf children gives 3 views, max depth 2 and 1
     * group.
     */
    private fun collectTreeStats(root: View): TreeStats {
        var totalViews = 0
        var maxDepth = 0
        var viewGroups = 0
        val stack = ArrayDeque<Pair<View, Int>>()
        stack.addLast(root to 1)
        while (stack.isNotEmpty()) {
            val (view, depth) = stack.removeLast()
            totalViews += 1
            maxDepth = max(maxDepth, depth)
            if (view is ViewGroup) {
                viewGroups += 1
                // Children are pushed in reverse so they are popped in index order.
                for (index in view.childCount - 1 downTo 0) {
                    stack.addLast(view.getChildAt(index) to depth + 1)
                }
            }
        }
        return TreeStats(totalViews, maxDepth, viewGroups)
    }

    /**
     * Java usage is total minus free heap, and native usage is the allocated native heap; both are
     * in KB, rounded down. For example, 8 MiB total with 3 MiB free gives 5120.
     */
    private fun collectMemoryStats(): MemoryStats {
        val runtime = Runtime.getRuntime()
        val javaUsedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L
        val nativeUsedKb = Debug.getNativeHeapAllocatedSize() / 1024L
        // Any exception, missing service or empty result from the PSS lookup gives -1 instead of
        // failing the record call.
        val totalPssKb = runCatching {
            val manager = appContext.getSystemService(ActivityManager::class.java)
            manager?.getProcessMemoryInfo(intArrayOf(Process.myPid()))?.firstOrNull()?.totalPss ?: -1
        }.getOrDefault(-1)
        return MemoryStats(javaUsedKb, nativeUsedKb, totalPssKb)
    }

    private fun elapsedMs(startedAtNs: Long): Long {
        // Integer division rounds down, so 12_345_678 ns gives 12; a negative difference is
        // clamped to 0.
        return ((SystemClock.elapsedRealtimeNanos() - startedAtNs) / 1_000_000L).coerceAtLeast(0L)
    }

    private fun deltaPss(current: Int, baseline: Int): Int {
        // If either reading is -1 (unavailable), the delta is 0. For example, 50_000 against -1
        // gives 0, not 50_001.
        return if (current < 0 || baseline < 0) 0 else current - baseline
    }

    /**
     * Returns 0 for a null or collected view, so missing views share one id in the logs.
     */
    private fun identity(view: View?): Int = view?.let(System::identityHashCode) ?: 0
}
