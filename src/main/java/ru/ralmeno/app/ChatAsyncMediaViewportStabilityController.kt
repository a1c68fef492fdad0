/*
 * Tracks whether a chat ScrollView is idle, being dragged, settling after a gesture, or under an
 * app-driven scroll, and uses that state to decide when viewport corrections may run. Touch events
 * and scroll callbacks drive a MotionState machine. Leaving motion goes through a delayed
 * main-handler post and then per-frame checks on the scroll view before IDLE is declared. A
 * generation counter is bumped on user and app interactions; tokens, pending restores and queued
 * corrections record the generation they were made under, so stale work is dropped. Corrections
 * run with a flag set so the scroll callbacks they cause are ignored.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.LinkedHashMap
import kotlin.math.abs

/**
 * Its delayed and posted work runs on the main looper and reads and writes the same unsynchronized
 * fields as the public methods.
 */
internal class ChatAsyncMediaViewportStabilityController {
    /**
     * DRAGGING is a touch in progress, SETTLING is motion after release, PROGRAMMATIC is an
     * app-started scroll, and IDLE is reached from motion only through timer and frame
     * verification.
     */
    enum class MotionState {
        IDLE,
        DRAGGING,
        SETTLING,
        PROGRAMMATIC,
    }

    /**
     * Snapshot taken at idle; canApplyDeferredCorrection accepts it only if the scroll, the
     * generation and scrollY are all unchanged and the view is still idle.
     */
    data class DeferredCorrectionToken(
        val scroll: ScrollView,
        val interactionGeneration: Long,
        val capturedScrollY: Int,
    )

    /**
     * The stored generation lets applyIdleCorrection discard the action if any interaction
     * happened after it was queued.
     */
    private data class PendingIdleCorrection(
        val scroll: ScrollView,
        val interactionGeneration: Long,
        val action: () -> Unit,
    )

    /**
     * Viewport anchor captured before a media size change and restored in the next pre-draw pass.
     */
    internal data class PendingRestore(
        val scroll: ScrollView,
        val list: LinearLayout,
        val anchor: ChatMessageRowUpdater.ViewportAnchor,
        val interactionGeneration: Long,
    )

    /**
     * Used for the settle delay and the idle flushes; frame checks use the scroll view's
     * postOnAnimation instead.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var boundScroll: ScrollView? = null
    private var boundList: LinearLayout? = null
    /**
     * Distance in pixels, at least 0, by which the viewport bottom may sit above the list bottom
     * and still count as pinned to the bottom.
     */
    private var bottomTolerancePx: Int = 0
    private var touchSlopPx: Int = 0
    private var userTouchActive: Boolean = false
    /**
     * Set once the pointer passes touch slop; together with gestureScrolled it decides whether
     * release goes straight to IDLE or through SETTLING.
     */
    private var gestureMoved: Boolean = false
    private var gestureScrolled: Boolean = false
    /**
     * True only while a correction block runs, so onScrollChanged skips the scrolls it causes.
     */
    private var applyingViewportCorrection: Boolean = false
    /**
     * Any captured token, restore or idle correction whose generation differs from this value is
     * dropped.
     */
    private var interactionGeneration: Long = 0L
    private var pendingRestore: PendingRestore? = null
    /**
     * Kept so clearPendingRestore can detach the listener before it fires.
     */
    private var pendingPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var motionState: MotionState = MotionState.IDLE
    private var motionStateListener: ((MotionState) -> Unit)? = null
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    /**
     * These three fields feed the per-frame idle check: time of the last real scroll, scrollY seen
     * on the previous frame, and how many frames in a row were stable.
     */
    private var lastScrollChangeUptimeMs: Long = 0L
    private var lastIdleProbeScrollY: Int = 0
    private var stableIdleFrames: Int = 0

    /**
     * Insertion-ordered; putting an existing key replaces its action but keeps its original
     * position in the order.
     */
    private val deferredMediaSizeChanges = LinkedHashMap<Any, () -> Unit>()
    private val pendingIdleCorrections = LinkedHashMap<Any, PendingIdleCorrection>()

    /**
     * Fires after the quiet delay and hands over to frame verification unless a touch resumed or
     * the state is already IDLE.
     */
    private val settleToIdleRunnable = Runnable {
        if (userTouchActive) return@Runnable
        if (motionState == MotionState.IDLE) return@Runnable
        startIdleFrameVerification()
    }

    /**
     * A single instance so it can be removed from the scroll view's queue before being posted
     * again.
     */
    private val idleFrameVerificationRunnable = object : Runnable {
        override fun run() {
            verifyIdleOnAnimationFrame()
        }
    }

    val isApplyingViewportCorrection: Boolean
        get() = applyingViewportCorrection

    val isViewportInMotion: Boolean
        get() = motionState != MotionState.IDLE

    internal fun motionStateForTest(): MotionState = motionState

    /**
     * Called at once with the current state so a new listener starts in sync.
     */
    fun setMotionStateListener(listener: ((MotionState) -> Unit)?) {
        motionStateListener = listener
        listener?.invoke(motionState)
    }

    fun bind(
        scroll: ScrollView,
        list: LinearLayout,
        bottomTolerancePx: Int,
    ) {
        // Rebinding the same pair only refreshes the tolerance and keeps motion state and pending
        // work.
        if (boundScroll === scroll && boundList === list) {
            this.bottomTolerancePx = bottomTolerancePx.coerceAtLeast(0)
            return
        }
        // A new pair drops the pending restore and queued idle corrections; deferred media size
        // changes are not cleared here, unlike in clear.
        clearPendingRestore()
        clearPendingIdleCorrections()
        cancelIdleTransition()
        boundScroll = scroll
        boundList = list
        this.bottomTolerancePx = bottomTolerancePx.coerceAtLeast(0)
        touchSlopPx = ViewConfiguration.get(scroll.context).scaledTouchSlop.coerceAtLeast(1)
        userTouchActive = false
        gestureMoved = false
        gestureScrolled = false
        lastScrollChangeUptimeMs = SystemClock.uptimeMillis()
        lastIdleProbeScrollY = scroll.scrollY
        stableIdleFrames = 0
        // Bumping the generation invalidates tokens captured against the previous views.
        interactionGeneration += 1L
        setMotionState(MotionState.IDLE)
    }

    fun clear() {
        clearPendingRestore()
        cancelIdleTransition()
        // The listener is removed before the final setMotionState, so the reset to IDLE is not
        // reported.
        motionStateListener = null
        boundScroll = null
        boundList = null
        userTouchActive = false
        gestureMoved = false
        gestureScrolled = false
        applyingViewportCorrection = false
        lastScrollChangeUptimeMs = 0L
        lastIdleProbeScrollY = 0
        stableIdleFrames = 0
        deferredMediaSizeChanges.clear()
        clearPendingIdleCorrections()
        interactionGeneration += 1L
        setMotionState(MotionState.IDLE)
    }

    fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                userTouchActive = true
                gestureMoved = false
                gestureScrolled = false
                downRawX = event.rawX
                downRawY = event.rawY
                takeUserViewportOwnership(MotionState.DRAGGING)
            }
            MotionEvent.ACTION_MOVE -> {
                // A MOVE seen without a prior DOWN is treated as the start of the gesture, taking
                // its position as the origin.
                if (!userTouchActive) {
                    userTouchActive = true
                    downRawX = event.rawX
                    downRawY = event.rawY
                    takeUserViewportOwnership(MotionState.DRAGGING)
                }
                // Example: slop 8 px, DOWN at rawY 100, MOVE at rawY 109 gives 9 > 8, so the
                // gesture is marked moved and the generation is bumped again.
                if (!gestureMoved &&
                    (
                        abs(event.rawX - downRawX) > touchSlopPx ||
                            abs(event.rawY - downRawY) > touchSlopPx
                    )
                ) {
                    gestureMoved = true
                    takeUserViewportOwnership(MotionState.DRAGGING)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> finishTouchGesture()
        }
    }

    /**
     * Overload without coordinates: every MOVE is treated as past slop.
     */
    fun onTouchEvent(actionMasked: Int) {
        when (actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                userTouchActive = true
                gestureMoved = false
                gestureScrolled = false
                takeUserViewportOwnership(MotionState.DRAGGING)
            }
            MotionEvent.ACTION_MOVE -> {
                userTouchActive = true
                gestureMoved = true
                takeUserViewportOwnership(MotionState.DRAGGING)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> finishTouchGesture()
        }
    }

    /**
     * No-op and self-caused scrolls are ignored; any other change restarts the quiet clock and
     * frame count. In IDLE with no touch, a change only refreshes these fields and leaves the
     * state as it is.
     */
    fun onScrollChanged(scrollY: Int, oldScrollY: Int) {
        if (scrollY == oldScrollY) return
        if (applyingViewportCorrection) return
        lastScrollChangeUptimeMs = SystemClock.uptimeMillis()
        lastIdleProbeScrollY = scrollY
        stableIdleFrames = 0
        if (userTouchActive) {
            gestureScrolled = true
            interactionGeneration += 1L
            clearPendingRestore()
            setMotionState(MotionState.DRAGGING)
            return
        }
        // A scroll while settling invalidates captured work and pushes the idle check back by the
        // full quiet time.
        if (motionState == MotionState.SETTLING) {
            interactionGeneration += 1L
            clearPendingRestore()
            scheduleIdleTransition(MIN_IDLE_QUIET_MS)
            return
        }
        // The generation is not bumped here, so corrections queued during this programmatic scroll
        // stay valid.
        if (motionState == MotionState.PROGRAMMATIC) {
            scheduleIdleTransition(PROGRAMMATIC_IDLE_DEBOUNCE_MS)
            return
        }
        // DRAGGING with no touch active moves to SETTLING the same way a released gesture does.
        if (motionState == MotionState.DRAGGING) {
            interactionGeneration += 1L
            clearPendingRestore()
            setMotionState(MotionState.SETTLING)
            scheduleIdleTransition(MIN_IDLE_QUIET_MS)
        }
    }

    /**
     * Marks an app-owned animated scroll. Idle resolves only after
     * [PROGRAMMATIC_IDLE_DEBOUNCE_MS] with no scroll updates.
     */
    fun beginProgrammaticScroll() {
        // Ignored while a finger is down, so a touch cannot be overridden by an app scroll.
        if (userTouchActive) return
        interactionGeneration += 1L
        clearPendingRestore()
        setMotionState(MotionState.PROGRAMMATIC)
        scheduleIdleTransition(PROGRAMMATIC_IDLE_DEBOUNCE_MS)
    }

    fun finishProgrammaticScroll() {
        // Only re-arms the debounce; the state stays PROGRAMMATIC until frame verification
        // declares IDLE.
        if (motionState != MotionState.PROGRAMMATIC) return
        scheduleIdleTransition(PROGRAMMATIC_IDLE_DEBOUNCE_MS)
    }

    /**
     * Returns null unless the scroll is the bound one, no touch is active and the state is IDLE.
     */
    fun captureDeferredCorrectionToken(scroll: ScrollView): DeferredCorrectionToken? {
        if (boundScroll !== scroll) return null
        if (userTouchActive) return null
        if (motionState != MotionState.IDLE) return null
        return DeferredCorrectionToken(
            scroll = scroll,
            interactionGeneration = interactionGeneration,
            capturedScrollY = scroll.scrollY,
        )
    }

    fun canApplyDeferredCorrection(token: DeferredCorrectionToken?): Boolean {
        if (token == null) return false
        if (boundScroll !== token.scroll) return false
        if (userTouchActive) return false
        if (motionState != MotionState.IDLE) return false
        if (interactionGeneration != token.interactionGeneration) return false
        // Scrolls in IDLE do not bump the generation, so this scrollY comparison is what catches
        // them.
        if (token.scroll.scrollY != token.capturedScrollY) return false
        return true
    }

    fun applyDeferredCorrection(
        token: DeferredCorrectionToken?,
        block: () -> Unit,
    ): Boolean {
        if (!canApplyDeferredCorrection(token)) return false
        // try/finally clears the flag even if block throws.
        applyingViewportCorrection = true
        try {
            block()
        } finally {
            applyingViewportCorrection = false
        }
        return true
    }

    /**
     * Returns true only when the action was queued; one key keeps only its latest action. With a
     * touch active, or outside PROGRAMMATIC, any earlier entry for the key is dropped, while an
     * unbound or detached scroll leaves it untouched.
     */
    fun requestIdleCorrection(
        key: Any,
        scroll: ScrollView,
        action: () -> Unit,
    ): Boolean {
        if (boundScroll !== scroll) return false
        if (!scroll.isAttachedToWindow) return false
        if (userTouchActive) {
            pendingIdleCorrections.remove(key)
            return false
        }
        // Only coalesce dimension/layout work during app-owned programmatic scroll.
        if (motionState != MotionState.PROGRAMMATIC) {
            pendingIdleCorrections.remove(key)
            return false
        }
        pendingIdleCorrections[key] = PendingIdleCorrection(
            scroll = scroll,
            interactionGeneration = interactionGeneration,
            action = action,
        )
        return true
    }

    fun cancelIdleCorrection(key: Any) {
        pendingIdleCorrections.remove(key)
    }

    /**
     * At idle an anchor is captured and the action runs at once; otherwise the action is stored
     * under its key and runs on the next IDLE.
     */
    fun applyAsyncMediaSizeChange(
        key: Any,
        action: () -> Unit,
    ) {
        if (userTouchActive || motionState != MotionState.IDLE) {
            deferredMediaSizeChanges[key] = action
            return
        }
        beforeAsyncMediaSizeChange()
        action()
    }

    /**
     * Captures nothing and returns false if unbound, moving, a restore is already pending, or
     * either view is unmeasured; while a restore is pending, further changes share its anchor.
     */
    fun beforeAsyncMediaSizeChange(): Boolean {
        val scroll = boundScroll ?: return false
        val list = boundList ?: return false
        if (userTouchActive || motionState != MotionState.IDLE) return false
        if (pendingRestore != null) return false
        if (scroll.width <= 0 || scroll.height <= 0 || list.height <= 0) return false
        // keepBottom example: scrollY 900, height 600, list.bottom 1510, tolerance 16 gives 1500
        // >= 1494, so the bottom is kept.
        val anchor = ChatMessageRowUpdater.captureViewportAnchor(
            scroll = scroll,
            container = list,
            keepBottom = scroll.scrollY + scroll.height >= list.bottom - bottomTolerancePx,
        )
        val pending = PendingRestore(
            scroll = scroll,
            list = list,
            anchor = anchor,
            interactionGeneration = interactionGeneration,
        )
        pendingRestore = pending
        installPreDrawRestore(pending)
        return true
    }

    /**
     * Cancels idle timers, invalidates captured work and drops queued idle corrections; deferred
     * media size changes survive and flush on the next IDLE.
     */
    private fun takeUserViewportOwnership(nextState: MotionState) {
        cancelIdleTransition()
        interactionGeneration += 1L
        clearPendingRestore()
        clearPendingIdleCorrections()
        setMotionState(nextState)
    }

    private fun finishTouchGesture() {
        // Returns early when no gesture is recorded, so a repeated UP or CANCEL does nothing.
        if (!userTouchActive && motionState != MotionState.DRAGGING) return
        userTouchActive = false
        // A tap with no slop crossing and no scroll goes to IDLE at once, skipping verification.
        if (!gestureMoved && !gestureScrolled) {
            setMotionState(MotionState.IDLE)
        } else {
            setMotionState(MotionState.SETTLING)
            scheduleIdleTransition(MIN_IDLE_QUIET_MS)
        }
    }

    private fun scheduleIdleTransition(delayMs: Long) {
        // Cancelling first keeps a single settle runnable queued, so each call restarts the full
        // delay.
        cancelIdleTransition()
        stableIdleFrames = 0
        mainHandler.postDelayed(settleToIdleRunnable, delayMs)
    }

    /**
     * Also stops frame verification, so any new scroll or touch starts again from the timer.
     */
    private fun cancelIdleTransition() {
        mainHandler.removeCallbacks(settleToIdleRunnable)
        boundScroll?.removeCallbacks(idleFrameVerificationRunnable)
        stableIdleFrames = 0
    }

    private fun startIdleFrameVerification() {
        val scroll = boundScroll
        // A missing or detached scroll would never run animation frames, so IDLE is set directly
        // unless a touch is active.
        if (scroll == null || !scroll.isAttachedToWindow) {
            if (motionState != MotionState.IDLE && !userTouchActive) {
                setMotionState(MotionState.IDLE)
            }
            return
        }
        lastIdleProbeScrollY = scroll.scrollY
        stableIdleFrames = 0
        scroll.removeCallbacks(idleFrameVerificationRunnable)
        scroll.postOnAnimation(idleFrameVerificationRunnable)
    }

    /**
     * IDLE needs scrollY unchanged since the previous frame and at least 120 ms since the last
     * scroll change, across two stable frames. Example: last change at 1000 ms, settle fires at
     * 1120, frames at 1128 and 1144 count 1 then 2, and IDLE is set. After the 96 ms programmatic
     * debounce, early frames reset until 120 ms have passed.
     */
    private fun verifyIdleOnAnimationFrame() {
        val scroll = boundScroll ?: return
        if (userTouchActive || motionState == MotionState.IDLE) {
            return
        }
        val currentScrollY = scroll.scrollY
        val now = SystemClock.uptimeMillis()
        val quietForMs = now - lastScrollChangeUptimeMs
        if (currentScrollY != lastIdleProbeScrollY || quietForMs < MIN_IDLE_QUIET_MS) {
            lastIdleProbeScrollY = currentScrollY
            stableIdleFrames = 0
            scroll.postOnAnimation(idleFrameVerificationRunnable)
            return
        }
        stableIdleFrames += 1
        if (canDeclareIdle(quietForMs, stableIdleFrames)) {
            setMotionState(MotionState.IDLE)
        } else {
            scroll.postOnAnimation(idleFrameVerificationRunnable)
        }
    }

    private fun setMotionState(next: MotionState) {
        // Repeated states are skipped so the listener sees only transitions.
        if (motionState == next) return
        if (next == MotionState.IDLE) {
            cancelIdleTransition()
        }
        motionState = next
        motionStateListener?.invoke(next)
        if (next == MotionState.IDLE) {
            if (pendingIdleCorrections.isNotEmpty()) {
                // Flushes are posted rather than run inline and re-check the state when they run,
                // since a touch may arrive in between.
                mainHandler.post {
                    if (!userTouchActive && motionState == MotionState.IDLE) {
                        flushPendingIdleCorrections()
                    }
                }
            }
            if (deferredMediaSizeChanges.isNotEmpty()) {
                mainHandler.post {
                    if (!userTouchActive && motionState == MotionState.IDLE) {
                        flushDeferredMediaSizeChanges()
                    }
                }
            }
        }
    }

    private fun flushPendingIdleCorrections() {
        if (pendingIdleCorrections.isEmpty()) return
        if (userTouchActive) return
        if (motionState != MotionState.IDLE) return
        // Snapshot and clear before running so actions that queue new corrections do not alter
        // this loop.
        val pending = pendingIdleCorrections.values.toList()
        pendingIdleCorrections.clear()
        for (correction in pending) {
            applyIdleCorrection(correction)
        }
    }

    private fun applyIdleCorrection(pending: PendingIdleCorrection): Boolean {
        if (boundScroll !== pending.scroll) return false
        if (!pending.scroll.isAttachedToWindow) return false
        if (userTouchActive) return false
        if (motionState != MotionState.IDLE) return false
        // Example: queued at generation 5 during a programmatic scroll; a touch bumps it to 6 and
        // the correction is discarded without running.
        if (interactionGeneration != pending.interactionGeneration) return false
        applyingViewportCorrection = true
        try {
            pending.action()
        } finally {
            applyingViewportCorrection = false
        }
        return true
    }

    private fun clearPendingIdleCorrections() {
        pendingIdleCorrections.clear()
    }

    private fun flushDeferredMediaSizeChanges() {
        if (deferredMediaSizeChanges.isEmpty()) return
        if (userTouchActive) return
        if (motionState != MotionState.IDLE) return
        val pending = deferredMediaSizeChanges.values.toList()
        deferredMediaSizeChanges.clear()
        // One anchor is captured before all pending actions run, so the restore measures against
        // the layout from before the changes.
        beforeAsyncMediaSizeChange()
        // runCatching lets every remaining action run even if one throws; failures are discarded.
        pending.forEach { runCatching { it() } }
    }

    private fun installPreDrawRestore(pending: PendingRestore) {
        val observer = pending.list.viewTreeObserver
        // With a dead observer the restore is posted to the list instead of waiting for pre-draw.
        if (!observer.isAlive) {
            pending.list.post { restorePending(pending) }
            return
        }
        val listener =
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first so it runs only once.
                    if (pending.list.viewTreeObserver.isAlive) {
                        pending.list.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // The field is cleared only if no newer listener has replaced this one.
                    if (pendingPreDrawListener === this) {
                        pendingPreDrawListener = null
                    }
                    restorePending(pending)
                    // Returning true lets the frame draw after the scroll position is fixed.
                    return true
                }
            }
        pendingPreDrawListener = listener
        observer.addOnPreDrawListener(listener)
    }

    internal fun restorePending(pending: PendingRestore) {
        // Only the current pending restore applies, and it is cleared before the other checks so a
        // stale one is consumed exactly once.
        if (pendingRestore !== pending) return
        pendingRestore = null
        if (boundScroll !== pending.scroll) return
        if (boundList !== pending.list) return
        if (userTouchActive) return
        if (motionState != MotionState.IDLE) return
        if (interactionGeneration != pending.interactionGeneration) return
        // A scrollY different from the captured one means the view moved in the meantime, so the
        // anchor is not applied.
        if (pending.scroll.scrollY != pending.anchor.capturedScrollY) return
        val anchorRowTop =
            when {
                // Only positive message ids are looked up; a null row top is passed on to
                // targetScrollYForViewportAnchor.
                pending.anchor.messageId > 0L ->
                    ChatMessageRowUpdater.findMessageRow(pending.list, pending.anchor.messageId)?.top
                else -> null
            }
        val targetScrollY =
            ChatMessageRowUpdater.targetScrollYForViewportAnchor(
                keepBottom = pending.anchor.keepBottom,
                anchorRowTop = anchorRowTop,
                offsetFromViewportTop = pending.anchor.offsetFromViewportTop,
                fallbackScrollY = pending.anchor.capturedScrollY,
                contentBottom = pending.list.bottom,
            )
        // The flag makes the resulting scroll callback be ignored rather than treated as motion.
        applyingViewportCorrection = true
        try {
            pending.scroll.scrollTo(0, targetScrollY)
        } finally {
            applyingViewportCorrection = false
        }
    }

    private fun clearPendingRestore() {
        val pending = pendingRestore
        val listener = pendingPreDrawListener
        // The listener is removed only while the observer is alive; both fields are reset either
        // way.
        if (pending != null && listener != null && pending.list.viewTreeObserver.isAlive) {
            pending.list.viewTreeObserver.removeOnPreDrawListener(listener)
        }
        pendingRestore = null
        pendingPreDrawListener = null
    }

    companion object {
        /**
         * Used both as the settle delay after release and as the minimum quiet time in frame
         * verification.
         */
        const val MIN_IDLE_QUIET_MS: Long = 120L

        /** Debounce idle during app-owned animated scrolls (called from onScrollChanged). */
        const val PROGRAMMATIC_IDLE_DEBOUNCE_MS: Long = 96L

        /** Consecutive choreographer frames with a stable scrollY before IDLE. */
        const val REQUIRED_STABLE_IDLE_FRAMES: Int = 2

        const val FLING_IDLE_DEBOUNCE_MS: Long = 120L

        /**
         * Example: (130, 1) is false, (130, 2) is true, (100, 5) is false.
         */
        internal fun canDeclareIdle(
            quietForMs: Long,
            stableFrames: Int,
        ): Boolean =
            quietForMs >= MIN_IDLE_QUIET_MS && stableFrames >= REQUIRED_STABLE_IDLE_FRAMES
    }
}
