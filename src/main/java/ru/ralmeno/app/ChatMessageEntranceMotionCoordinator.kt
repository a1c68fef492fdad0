/*
 * Drives entrance animations for chat content: a one-time fade-and-slide reveal of an initial
 * surface per target, and staggered fade, slide and scale entrances for newly appended message
 * rows. onTargetChanged sets the active target, prepareInitialSurface hides a surface and
 * revealInitialSurface animates it back. armRecyclerAppends derives appended ids through
 * planAppendedMessageIds and arms them with an expiry, which onRecyclerRowAttached consumes as
 * rows attach. Before its first change, each view's alpha, translation and scale are recorded in
 * baselines, and restoreView writes them back and drops the record, so end actions, detaches and
 * clear leave views as found.
 */
package ru.ralmeno.app

import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.IdentityHashMap
import java.util.LinkedHashMap

internal class ChatMessageEntranceMotionCoordinator {
    /**
     * expiresAtUptimeMs is compared against SystemClock.uptimeMillis; order is the id's index
     * within its appended batch and drives the stagger delay.
     */
    private data class ArmedMessage(val expiresAtUptimeMs: Long, val order: Int)

    /**
     * Captured before the first modification; serves both as the animation target and as the
     * values restored afterwards.
     */
    private data class Baseline(
        val alpha: Float,
        val translationY: Float,
        val scaleX: Float,
        val scaleY: Float
    )

    private data class PreparedInitialSurface(val target: ChatTarget, val view: View)

    /**
     * Keyed by message id and cleared on every arm call, so only the latest appended batch is ever
     * armed.
     */
    private val armedRecyclerMessages = LinkedHashMap<Long, ArmedMessage>()
    /**
     * Identity maps compare views by reference, not by equals.
     */
    private val baselines = IdentityHashMap<View, Baseline>()
    /**
     * Runnables posted with postOnAnimation that have not run yet, kept so they can be removed
     * from the view.
     */
    private val pendingStarts = IdentityHashMap<View, Runnable>()
    /**
     * Reused scratch rect for getGlobalVisibleRect, avoiding an allocation per check.
     */
    private val visibleRect = Rect()

    private var activeTarget: ChatTarget? = null
    private var preparedInitialSurface: PreparedInitialSurface? = null
    /**
     * Set once the prepared surface is revealed, blocking further initial reveals until the target
     * changes or clear runs.
     */
    private var initialRevealCompleted = false

    /**
     * An unchanged target is a no-op, so repeated calls do not re-enable the initial reveal; a new
     * target restores every tracked view first.
     */
    fun onTargetChanged(target: ChatTarget) {
        if (activeTarget == target) return
        detachSurface()
        activeTarget = target
        initialRevealCompleted = false
    }

    fun prepareInitialSurface(target: ChatTarget, surface: View, eligible: Boolean) {
        if (
            activeTarget != target ||
            initialRevealCompleted ||
            !eligible ||
            !animationsEnabled()
        ) {
            // Only has an effect if the surface has a recorded baseline, returning it to that
            // state.
            restoreView(surface)
            return
        }
        // Only one surface can be prepared, so an earlier prepared view is put back before this
        // one is hidden.
        preparedInitialSurface?.view?.let(::restoreView)
        rememberBaseline(surface)
        surface.animate().cancel()
        surface.alpha = 0f
        // The surface starts 12dp below its baseline, e.g. 24px at density 2.0.
        surface.translationY = baselineOf(surface).translationY + dp(surface, INITIAL_OFFSET_DP)
        preparedInitialSurface = PreparedInitialSurface(target, surface)
    }

    fun revealInitialSurface(target: ChatTarget, surface: View) {
        // Only the exact prepared view instance for the active target proceeds; clearing the
        // prepared state first makes a second call return early.
        val prepared = preparedInitialSurface ?: return
        if (prepared.target != target || prepared.view !== surface || activeTarget != target) return
        preparedInitialSurface = null
        initialRevealCompleted = true
        if (!animationsEnabled() || !surface.isAttachedToWindow) {
            restoreView(surface)
            return
        }
        val baseline = baselineOf(surface)
        surface.animate().cancel()
        // The end action snaps the surface to its baseline and drops the record, so a later
        // preparation captures fresh values.
        surface.animate()
            .alpha(baseline.alpha)
            .translationY(baseline.translationY)
            .setStartDelay(0L)
            .setDuration(INITIAL_DURATION_MS)
            .setInterpolator(DecelerateInterpolator(1.45f))
            .withEndAction { restoreView(surface) }
            .start()
    }

    fun armRecyclerAppends(
        target: ChatTarget,
        previousMessageIds: List<Long>,
        nextMessageIds: List<Long>,
        allowMotion: Boolean
    ) {
        if (activeTarget != target) return
        // Cleared before the animator check, so stale arms never outlive a new list.
        armedRecyclerMessages.clear()
        if (!animationsEnabled()) return
        val appendedIds = planAppendedMessageIds(
            previousMessageIds = previousMessageIds,
            nextMessageIds = nextMessageIds,
            allowMotion = allowMotion,
            maxAnimatedRows = MAX_ANIMATED_ROWS
        )
        if (appendedIds.isEmpty()) return
        // Every id in the batch shares one expiry, 900 ms from now.
        val expiresAt = SystemClock.uptimeMillis() + ARM_EXPIRY_MS
        appendedIds.forEachIndexed { index, id ->
            armedRecyclerMessages[id] = ArmedMessage(expiresAt, index)
        }
    }

    fun onRecyclerRowAttached(target: ChatTarget, row: View) {
        if (activeTarget != target) return
        pruneExpiredArms()
        // Rows whose tag is not a Long are ignored; removing the arm makes each armed id animate
        // at most once.
        val messageId = row.tag as? Long ?: return
        val armed = armedRecyclerMessages.remove(messageId) ?: return
        scheduleRowEntrance(target, row, armed.order)
    }

    fun onRecyclerRowDetached(row: View) {
        // Cancels an unstarted entrance and returns the row to its baseline, so a recycled view is
        // not reused mid-animation.
        cancelPendingStart(row)
        restoreView(row)
    }

    fun animateLegacyRows(target: ChatTarget, rows: List<View>) {
        // Only batches of one to six rows animate; each row's list index becomes its stagger
        // order.
        if (activeTarget != target || !animationsEnabled() || rows.size !in 1..MAX_ANIMATED_ROWS) return
        rows.forEachIndexed { index, row -> scheduleRowEntrance(target, row, index) }
    }

    fun detachSurface() {
        preparedInitialSurface = null
        armedRecyclerMessages.clear()
        // Keys are copied with toList because cancelPendingStart and restoreView remove entries
        // while this iterates.
        pendingStarts.keys.toList().forEach(::cancelPendingStart)
        baselines.keys.toList().forEach(::restoreView)
    }

    fun clear() {
        detachSurface()
        activeTarget = null
        initialRevealCompleted = false
    }

    /**
     * The start state is applied immediately so the row is hidden from its first drawn frame; the
     * animation itself begins on the next animation frame.
     */
    private fun scheduleRowEntrance(target: ChatTarget, row: View, order: Int) {
        cancelPendingStart(row)
        rememberBaseline(row)
        val baseline = baselineOf(row)
        row.animate().cancel()
        row.alpha = 0f
        row.translationY = baseline.translationY + dp(row, MESSAGE_OFFSET_DP)
        row.scaleX = baseline.scaleX * MESSAGE_START_SCALE
        row.scaleY = baseline.scaleY * MESSAGE_START_SCALE
        val runnable = Runnable {
            pendingStarts.remove(row)
            // Rechecked inside the runnable because the target, attachment or visibility may
            // change before the frame arrives.
            if (
                activeTarget != target ||
                !animationsEnabled() ||
                !row.isAttachedToWindow ||
                !isMeaningfullyVisible(row)
            ) {
                restoreView(row)
                return@Runnable
            }
            val currentBaseline = baselineOf(row)
            row.animate().cancel()
            // Order is clamped to 0..5 before multiplying by 18 ms: order 3 waits 54 ms, order 9
            // waits 90 ms.
            row.animate()
                .alpha(currentBaseline.alpha)
                .translationY(currentBaseline.translationY)
                .scaleX(currentBaseline.scaleX)
                .scaleY(currentBaseline.scaleY)
                .setStartDelay(order.coerceIn(0, MAX_ANIMATED_ROWS - 1) * ROW_STAGGER_MS)
                .setDuration(MESSAGE_DURATION_MS)
                .setInterpolator(DecelerateInterpolator(1.55f))
                .withEndAction { restoreView(row) }
                .start()
        }
        pendingStarts[row] = runnable
        row.postOnAnimation(runnable)
    }

    private fun cancelPendingStart(view: View) {
        pendingStarts.remove(view)?.let(view::removeCallbacks)
    }

    private fun rememberBaseline(view: View) {
        // A view already hidden for an entrance keeps its original baseline rather than recording
        // its hidden state.
        if (baselines.containsKey(view)) return
        baselines[view] = Baseline(
            alpha = view.alpha,
            translationY = view.translationY,
            scaleX = view.scaleX,
            scaleY = view.scaleY
        )
    }

    /**
     * Views without a record fall back to fully opaque, untranslated and unscaled values.
     */
    private fun baselineOf(view: View): Baseline = baselines[view] ?: Baseline(1f, 0f, 1f, 1f)

    private fun restoreView(view: View) {
        cancelPendingStart(view)
        // A view with no record is left as is after its pending start is cancelled.
        val baseline = baselines.remove(view) ?: return
        view.animate().cancel()
        view.alpha = baseline.alpha
        view.translationY = baseline.translationY
        view.scaleX = baseline.scaleX
        view.scaleY = baseline.scaleY
    }

    private fun pruneExpiredArms() {
        val now = SystemClock.uptimeMillis()
        val iterator = armedRecyclerMessages.entries.iterator()
        while (iterator.hasNext()) {
            // Strict comparison keeps an arm valid at exactly its expiry time.
            if (iterator.next().value.expiresAtUptimeMs < now) iterator.remove()
        }
    }

    private fun isMeaningfullyVisible(view: View): Boolean {
        if (!view.isShown || view.width <= 0 || view.height <= 0) return false
        if (!view.getGlobalVisibleRect(visibleRect)) return false
        // At density 3 a row needs 24 visible pixels, but a 20px-tall row only needs 20.
        val requiredVisibleHeight = minOf(view.height, dp(view, MIN_VISIBLE_HEIGHT_DP))
        return visibleRect.height() >= requiredVisibleHeight
    }

    private fun animationsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

    /**
     * Truncates to whole pixels and never returns less than 1.
     */
    private fun dp(view: View, value: Int): Int =
        (value * view.resources.displayMetrics.density).toInt().coerceAtLeast(1)

    companion object {
        private const val INITIAL_DURATION_MS = 220L
        private const val MESSAGE_DURATION_MS = 190L
        private const val INITIAL_OFFSET_DP = 12
        private const val MESSAGE_OFFSET_DP = 10
        private const val MESSAGE_START_SCALE = 0.985f
        private const val ROW_STAGGER_MS = 18L
        private const val MIN_VISIBLE_HEIGHT_DP = 8
        private const val MAX_ANIMATED_ROWS = 6
        private const val ARM_EXPIRY_MS = 900L

        // Looks for a suffix of the previous ids that lines up with the start of the next ids; the
        // remaining next ids are the appended ones.
        internal fun planAppendedMessageIds(
            previousMessageIds: List<Long>,
            nextMessageIds: List<Long>,
            allowMotion: Boolean,
            maxAnimatedRows: Int = MAX_ANIMATED_ROWS
        ): List<Long> {
            if (!allowMotion || previousMessageIds.isEmpty() || nextMessageIds.isEmpty()) {
                return emptyList()
            }
            // Duplicate ids in the next list disable motion entirely.
            if (nextMessageIds.distinct().size != nextMessageIds.size) {
                return emptyList()
            }
            val previousIds = previousMessageIds.toHashSet()
            // Scanning from index 0 tries the longest overlap first. Example: previous [1,2,3],
            // next [2,3,4,5]: start 0 fails on 1 versus 2, start 1 matches 2 and 3, yielding
            // [4,5].
            for (scanStart in previousMessageIds.indices) {
                val comparedCount = previousMessageIds.size - scanStart
                // A suffix longer than the next list cannot line up with it.
                if (comparedCount > nextMessageIds.size) continue
                var matchedCommonRows = 0
                var positionVerified = true
                for (offset in 0 until comparedCount) {
                    val previousId = previousMessageIds[scanStart + offset]
                    val nextId = nextMessageIds[offset]
                    when {
                        previousId == nextId -> matchedCommonRows++
                        // A negative previous id may be replaced by a positive one at the same position
                        previousId < 0L && nextId > 0L -> Unit
                        else -> {
                            positionVerified = false
                            break
                        }
                    }
                }
                // Shifted alignments need at least one exact id match, so a run made only of
                // replaced negative ids does not count.
                if (!positionVerified || scanStart > 0 && matchedCommonRows == 0) continue
                val appendedIds = nextMessageIds.drop(comparedCount)
                // Seven appended ids with a limit of six return nothing; the limit is treated as
                // at least one.
                if (appendedIds.isEmpty() || appendedIds.size > maxAnimatedRows.coerceAtLeast(1)) {
                    return emptyList()
                }
                // An appended id already in the previous list indicates reordering rather than
                // appending.
                if (appendedIds.any(previousIds::contains)) {
                    return emptyList()
                }
                return appendedIds
            }
            return emptyList()
        }
    }
}
