/*
 * Checks one render pass of chat media rows at a time. beginRender opens a RenderState stamped
 * with a new generation. observe validates each bound row through ChatMediaRecyclerShadowContract
 * and hooks attach/detach listeners, and attached rows get delayed handler samples that recheck
 * geometry and video focus. Every callback compares its binding's generation with the current
 * state, so callbacks from a replaced or finished render change nothing. A Report reaches onReport
 * from finishRender or from the settled callback that commitRender posts.
 */
package ru.ralmeno.app

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.lang.ref.WeakReference

/** Теневая проверка жизненного цикла медиа-строк чата: привязка, attach/detach, геометрия и фокус видео. */
internal class ChatMediaRowLifecycleShadowValidator(
    private val handler: Handler,
    private val onReport: (Report) -> Unit
) {
    /**
     * Per-row record. The Recorded flags make each row add at most one to a counter, although
     * geometry and focus are checked on bind, on attach and on each sample.
     */
    private data class Binding(
        val generation: Long,
        val stableId: Long,
        val expectedWidthPx: Int,
        val expectedHeightPx: Int,
        var attached: Boolean = false,
        var recycled: Boolean = false,
        var sampled: Boolean = false,
        var videoChildRecorded: Boolean = false,
        var focusableVideoChildRecorded: Boolean = false,
        var geometryViolationRecorded: Boolean = false,
        var focusViolationRecorded: Boolean = false
    )

    /**
     * Counters for one generation. activeStableIds holds ids that are bound and not yet recycled,
     * so binding the same id again before its detach counts as a duplicate.
     */
    private data class RenderState(
        val generation: Long,
        val targetKey: String,
        val expectedRows: Int,
        val lifecycle: ChatVirtualMessageRowLifecycle = ChatVirtualMessageRowLifecycle(),
        val activeStableIds: MutableSet<Long> = linkedSetOf(),
        val kindCounts: MutableMap<ChatMediaRecyclerShadowContract.MediaKind, Int> = linkedMapOf(),
        var boundRows: Int = 0,
        var attachedRows: Int = 0,
        var detachedRows: Int = 0,
        var recycledRows: Int = 0,
        var activeRows: Int = 0,
        var sampledRows: Int = 0,
        var videoChildRows: Int = 0,
        var focusableVideoChildRows: Int = 0,
        var duplicateStableIds: Int = 0,
        var lifecycleViolations: Int = 0,
        var geometryViolations: Int = 0,
        var focusViolations: Int = 0
    )

    /**
     * kindCounts is copied with toMap, so later counting does not change a delivered report.
     */
    data class Report(
        val targetKey: String,
        val reason: String,
        val expectedRows: Int,
        val boundRows: Int,
        val attachedRows: Int,
        val detachedRows: Int,
        val recycledRows: Int,
        val activeRows: Int,
        val sampledRows: Int,
        val videoChildRows: Int,
        val focusableVideoChildRows: Int,
        val uniqueStableIds: Boolean,
        val lifecycleViolations: Int,
        val geometryViolations: Int,
        val focusViolations: Int,
        val kindCounts: Map<ChatMediaRecyclerShadowContract.MediaKind, Int>,
        val valid: Boolean
    )

    /**
     * Incremented by each beginRender, and used to tell live callbacks from callbacks of earlier
     * renders.
     */
    private var generation = 0L
    private var state: RenderState? = null

    fun beginRender(targetKey: String, expectedRows: Int) {
        // Reports any open render as superseded before replacing it. It does nothing when no
        // render is open.
        finishRender("superseded")
        generation += 1L
        // A negative expectation becomes 0; for example -3 becomes 0, so the row-count part of
        // validity always passes.
        state = RenderState(generation, targetKey, expectedRows.coerceAtLeast(0))
    }

    fun observe(
        view: View,
        messageId: Long,
        targetWidthPx: Int,
        lockedHeightPx: Int,
        kind: ChatMediaRecyclerShadowContract.MediaKind
    ) {
        // Rows observed with no open render are ignored.
        val activeState = state ?: return
        val validation = ChatMediaRecyclerShadowContract.validateBinding(
            messageId = messageId,
            targetWidthPx = targetWidthPx,
            lockedHeightPx = lockedHeightPx,
            kind = kind
        )
        // Contract violations are counted even if the row is then dropped for lacking a stable id.
        if (!validation.valid) activeState.lifecycleViolations += validation.violations.size
        // Rows without a stable id are not counted as bound and get no listener.
        val stableId = validation.stableId ?: return
        // add returns false when the id is still active from an earlier bind.
        if (!activeState.activeStableIds.add(stableId)) activeState.duplicateStableIds += 1
        activeState.boundRows += 1
        activeState.kindCounts[kind] = (activeState.kindCounts[kind] ?: 0) + 1
        activeState.recordTransition(activeState.lifecycle.onBound(stableId))
        // The binding captures the current generation, and stateFor later matches callbacks
        // against it.
        val binding = Binding(activeState.generation, stableId, targetWidthPx, lockedHeightPx)
        validateGeometry(activeState, binding, view)
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val liveState = stateFor(binding) ?: return
                // Ignores repeated attach callbacks and any reattach after the row was recycled.
                if (binding.attached || binding.recycled) return
                binding.attached = true
                liveState.attachedRows += 1
                liveState.activeRows += 1
                liveState.recordTransition(liveState.lifecycle.onAttached(binding.stableId))
                validateGeometry(liveState, binding, v)
                scheduleSamples(binding, v)
            }

            override fun onViewDetachedFromWindow(v: View) {
                // A null liveState means the render changed; the listener still removes itself
                // below.
                val liveState = stateFor(binding)
                if (liveState != null && binding.attached && !binding.recycled) {
                    binding.attached = false
                    liveState.detachedRows += 1
                    liveState.activeRows = (liveState.activeRows - 1).coerceAtLeast(0)
                    // One detach is recorded as both detach and recycle, so each binding is
                    // one-shot.
                    liveState.recordTransition(liveState.lifecycle.onDetached(binding.stableId))
                    liveState.recordTransition(liveState.lifecycle.onRecycled(binding.stableId))
                    liveState.recycledRows += 1
                    liveState.activeStableIds.remove(binding.stableId)
                    binding.recycled = true
                }
                v.removeOnAttachStateChangeListener(this)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // A view that is already attached gets no attach callback, so the handler is called
        // directly.
        if (view.isAttachedToWindow) listener.onViewAttachedToWindow(view)
    }

    fun commitRender() {
        // Captures the generation. If another render begins or this one finishes before the delay
        // ends, the posted callback finds another or no state and emits nothing.
        val token = state?.generation ?: return
        handler.postDelayed({ state?.takeIf { it.generation == token }?.let { emit(it, "settled") } }, SETTLED_REPORT_DELAY_MS)
    }

    fun finishRender(reason: String) {
        val currentState = state ?: return
        emit(currentState, reason)
        // The lifecycle is cleared after the report is emitted. Setting state to null then turns
        // all pending callbacks of this generation into no-ops.
        currentState.lifecycle.clear()
        state = null
    }

    fun clear() = finishRender("activity_destroyed")

    private fun scheduleSamples(binding: Binding, view: View) {
        // Holds the view weakly so pending posts do not keep it reachable.
        val weakView = WeakReference(view)
        SAMPLE_DELAYS_MS.forEach { delay ->
            handler.postDelayed({
                val liveState = stateFor(binding) ?: return@postDelayed
                // The sample is skipped if the view was collected or is no longer attached.
                val liveView = weakView.get()?.takeIf(View::isAttachedToWindow) ?: return@postDelayed
                validateGeometry(liveState, binding, liveView)
                validateFocusIsolation(liveState, binding, liveView)
                // sampledRows counts rows sampled at least once, not samples taken.
                if (!binding.sampled) {
                    binding.sampled = true
                    liveState.sampledRows += 1
                }
            }, delay)
        }
    }

    private fun validateGeometry(state: RenderState, binding: Binding, view: View) {
        // Once a mismatch is recorded, the binding is never checked again.
        if (binding.geometryViolationRecorded) return
        val params = view.layoutParams
        val paramWidth = params?.width ?: 0
        val paramHeight = params?.height ?: 0
        val measuredWidth = view.width
        val measuredHeight = view.height
        // The measured size wins when positive. Positive layout params are used only when the view
        // is unmeasured. Otherwise, as with MATCH_PARENT, WRAP_CONTENT or missing params, the
        // check passes. For example, with an expected width of 320, a measured 300 fails even if
        // the params say 320.
        val widthMatches = when {
            measuredWidth > 0 -> measuredWidth == binding.expectedWidthPx
            paramWidth > 0 -> paramWidth == binding.expectedWidthPx
            else -> true
        }
        val heightMatches = when {
            measuredHeight > 0 -> measuredHeight == binding.expectedHeightPx
            paramHeight > 0 -> paramHeight == binding.expectedHeightPx
            else -> true
        }
        if (!widthMatches || !heightMatches) {
            binding.geometryViolationRecorded = true
            state.geometryViolations += 1
        }
    }

    private fun validateFocusIsolation(state: RenderState, binding: Binding, root: View) {
        var videoChildren = 0
        var focusableVideoChildren = 0
        // Walks the whole subtree recursively, root included.
        fun visit(node: View) {
            if (node is VideoView) {
                videoChildren += 1
                // A VideoView counts if it is focusable in either mode or currently focused.
                if (node.isFocusable || node.isFocusableInTouchMode || node.isFocused) focusableVideoChildren += 1
            }
            if (node is ViewGroup) {
                for (index in 0 until node.childCount) visit(node.getChildAt(index))
            }
        }
        visit(root)
        if (videoChildren > 0 && !binding.videoChildRecorded) {
            binding.videoChildRecorded = true
            state.videoChildRows += 1
        }
        if (focusableVideoChildren > 0 && !binding.focusableVideoChildRecorded) {
            binding.focusableVideoChildRecorded = true
            state.focusableVideoChildRows += 1
        }
        // findFocus gives the focused view inside root, or null.
        val focusedChild = root.findFocus()
        val focusStolen = focusableVideoChildren > 0 || focusedChild is VideoView
        if (focusStolen && !binding.focusViolationRecorded) {
            binding.focusViolationRecorded = true
            state.focusViolations += 1
        }
    }

    /**
     * Null when no render is open or when the binding belongs to an earlier generation.
     */
    private fun stateFor(binding: Binding): RenderState? = state?.takeIf { it.generation == binding.generation }

    private fun RenderState.recordTransition(transition: ChatVirtualMessageRowLifecycle.Transition) {
        // Each transition rejected by the lifecycle adds one violation.
        if (!transition.accepted) lifecycleViolations += 1
    }

    private fun emit(currentState: RenderState, reason: String) {
        // For settled, every expected row must be attached and still active; for example, expected
        // 5, attached 5 and active 4 after one detach gives false. content_cleared needs no active
        // rows and at least as many recycles as detaches. Other reasons add no condition.
        val closedLifecycle = when (reason) {
            "settled" -> currentState.attachedRows >= currentState.expectedRows && currentState.activeRows >= currentState.expectedRows
            "content_cleared" -> currentState.activeRows == 0 && currentState.recycledRows >= currentState.detachedRows
            else -> true
        }
        // Valid only if enough rows were bound, the lifecycle check for the reason passes and
        // every violation counter, duplicates included, is zero.
        val valid = currentState.boundRows >= currentState.expectedRows &&
            closedLifecycle &&
            currentState.duplicateStableIds == 0 && currentState.lifecycleViolations == 0 &&
            currentState.geometryViolations == 0 && currentState.focusViolations == 0
        onReport(
            Report(
                targetKey = currentState.targetKey,
                reason = reason,
                expectedRows = currentState.expectedRows,
                boundRows = currentState.boundRows,
                attachedRows = currentState.attachedRows,
                detachedRows = currentState.detachedRows,
                recycledRows = currentState.recycledRows,
                activeRows = currentState.activeRows,
                sampledRows = currentState.sampledRows,
                videoChildRows = currentState.videoChildRows,
                focusableVideoChildRows = currentState.focusableVideoChildRows,
                uniqueStableIds = currentState.duplicateStableIds == 0,
                lifecycleViolations = currentState.lifecycleViolations,
                geometryViolations = currentState.geometryViolations,
                focusViolations = currentState.focusViolations,
                kindCounts = currentState.kindCounts.toMap(),
                valid = valid
            )
        )
    }

    private companion object {
        /**
         * Samples run 250, 1000 and 3000 ms after attach. The settled report at 3600 ms is posted
         * at commitRender, not at attach.
         */
        val SAMPLE_DELAYS_MS = longArrayOf(250L, 1_000L, 3_000L)
        const val SETTLED_REPORT_DELAY_MS = 3_600L
    }
}
