/*
 * Keeps a chat message list readable while a floating composer bubble overlaps it, by adding
 * bottom padding to the message surface and raising the scroll-to-bottom button by the overlapping
 * height. bind snapshots the views' original padding and translation, applies a permanent bottom
 * reserve and listens for viewport bound changes. activateComposer picks which composer view may
 * report, and onComposerGeometry turns that view's screen bounds into a lift and decides whether
 * the list should stay pinned to its latest row. resolveExpandedBounds sizes an expanded composer
 * inside the viewport, and clear restores the snapshot and forgets all state.
 */
package ru.ralmeno.app

import android.view.View
import kotlin.math.abs

/** Lifts the message list above an overlapping composer bubble so it does not cover the last row. */
class ChatComposerViewportLiftCoordinator {
    /**
     * Screen-space input for sizing an expanded composer: the compact composer's left edge and
     * width, the bubble's bottom edge, and a height floor for the result.
     */
    data class BoundsRequest(
        val compactLeftOnScreenPx: Int,
        val compactWidthPx: Int,
        val bubbleBottomOnScreenPx: Int,
        val minimumHeightPx: Int,
    )

    /**
     * Screen-space vertical extent of the composer bubble; forceHidden makes onComposerGeometry
     * drop the lift without reading the coordinates.
     */
    data class BubbleGeometry(
        val topOnScreenPx: Int,
        val bottomOnScreenPx: Int,
        val forceHidden: Boolean = false,
    ) {
        companion object {
            val HIDDEN = BubbleGeometry(0, 0, forceHidden = true)
        }
    }

    /**
     * Result of resolveExpandedBounds: translationXPx shifts the compact composer's left edge onto
     * the viewport's inner margin, and bottomReservePx repeats the clamped permanent reserve.
     */
    data class ExpandedBounds(
        val maxHeightPx: Int,
        val widthPx: Int,
        val translationXPx: Float,
        val bottomReservePx: Int,
    )

    /**
     * Views and their values captured at bind time, so that lifting can be computed from the
     * reserved baseline and clear can put back the originals.
     */
    private data class Binding(
        val viewport: View,
        val messageSurface: View,
        val typingIndicator: View?,
        val scrollToBottomButton: View?,
        val originalMessageBottomPaddingPx: Int,
        val reservedMessageBottomPaddingPx: Int,
        val permanentBottomReservePx: Int,
        val baseTypingTranslationY: Float,
        val originalButtonTranslationY: Float,
        val reservedButtonTranslationY: Float,
        val isAtLatest: () -> Boolean,
        val keepAtLatest: () -> Unit,
        val viewportLayoutListener: View.OnLayoutChangeListener,
    )

    private var binding: Binding? = null
    /**
     * Only geometry reported by this view is acted on; identity comparison is used in
     * onComposerGeometry.
     */
    private var activeComposer: View? = null
    /**
     * Lift currently applied in pixels, already clamped to the viewport height; restoreBinding
     * uses it to recognise values this class wrote.
     */
    private var appliedLiftPx = 0
    /**
     * True while the list should keep scrolling to its latest row as the lift changes.
     */
    private var ownsBottom = false

    fun bind(
        viewport: View,
        messageSurface: View,
        typingIndicator: View?,
        scrollToBottomButton: View?,
        permanentBottomReservePx: Int = 0,
        isAtLatest: () -> Boolean,
        keepAtLatest: () -> Unit,
        onViewportBoundsChanged: () -> Unit,
    ) {
        // Detaches and restores any earlier binding first, so rebinding never stacks listeners or
        // compounds padding.
        clear()
        val reserve = permanentBottomReservePx.coerceAtLeast(0)
        // Read before applyStableBottomReserve changes these values, so clear can return to them.
        val originalMessagePadding = messageSurface.paddingBottom
        val originalButtonTranslation = scrollToBottomButton?.translationY ?: 0f
        // Fires the callback only when the viewport's bounds actually changed, and only while this
        // viewport is still the bound one.
        val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (binding?.viewport == viewport && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                onViewportBoundsChanged()
            }
        }
        binding = Binding(
            viewport = viewport,
            messageSurface = messageSurface,
            typingIndicator = typingIndicator,
            scrollToBottomButton = scrollToBottomButton,
            originalMessageBottomPaddingPx = originalMessagePadding,
            reservedMessageBottomPaddingPx = composedBottomPaddingPx(
                originalPaddingPx = originalMessagePadding,
                permanentReservePx = reserve,
                composerLiftPx = 0,
            ),
            permanentBottomReservePx = reserve,
            baseTypingTranslationY = typingIndicator?.translationY ?: 0f,
            originalButtonTranslationY = originalButtonTranslation,
            reservedButtonTranslationY = originalButtonTranslation - reserve,
            isAtLatest = isAtLatest,
            keepAtLatest = keepAtLatest,
            viewportLayoutListener = listener,
        )
        binding?.let(::applyStableBottomReserve)
        viewport.addOnLayoutChangeListener(listener)
    }

    /**
     * Re-activating the same owner changes nothing; switching owners drops the lift to zero first,
     * so the new owner starts from the reserved baseline and ownership is decided afresh.
     */
    fun activateComposer(owner: View) {
        if (activeComposer == owner) return
        applyLift(0)
        activeComposer = owner
        ownsBottom = false
    }

    fun resolveExpandedBounds(request: BoundsRequest): ExpandedBounds {
        val current = binding
        val viewport = current?.viewport
        val reserve = current?.permanentBottomReservePx ?: 0
        // Without a bound, laid-out viewport there is nothing to measure, so the composer keeps
        // its compact width and gets the minimum height.
        if (viewport == null || viewport.width <= 0 || viewport.height <= 0) {
            return ExpandedBounds(
                maxHeightPx = request.minimumHeightPx,
                widthPx = request.compactWidthPx.coerceAtLeast(1),
                translationXPx = 0f,
                bottomReservePx = reserve,
            )
        }
        val viewportLocation = IntArray(2).also(viewport::getLocationOnScreen)
        val density = viewport.resources.displayMetrics.density
        return resolveExpandedBounds(
            viewportLeftOnScreenPx = viewportLocation[0],
            viewportTopOnScreenPx = viewportLocation[1],
            viewportWidthPx = viewport.width,
            compactLeftOnScreenPx = request.compactLeftOnScreenPx,
            compactWidthPx = request.compactWidthPx,
            bubbleBottomOnScreenPx = request.bubbleBottomOnScreenPx,
            minimumHeightPx = request.minimumHeightPx,
            horizontalMarginPx = dp(HORIZONTAL_MARGIN_DP, density),
            topGapPx = dp(TOP_GAP_DP, density),
            bottomReservePx = reserve,
        )
    }

    /**
     * Reports from any view other than the active composer are ignored. Example: a viewport at
     * screen top 100 with height 800 spans 100..900; a bubble spanning 700..1000 overlaps it by
     * min(900, 1000) - max(100, 700) = 200 px of lift.
     */
    fun onComposerGeometry(owner: View, geometry: BubbleGeometry) {
        if (activeComposer !== owner) return
        val current = binding ?: return
        val viewport = current.viewport
        if (geometry.forceHidden || viewport.width <= 0 || viewport.height <= 0) {
            applyLift(0)
            ownsBottom = false
            return
        }
        val location = IntArray(2).also(viewport::getLocationOnScreen)
        val top = location[1]
        val bottom = top + viewport.height
        val nextLift = overlapHeightPx(
            viewportTopPx = top,
            viewportBottomPx = bottom,
            bubbleTopPx = geometry.topOnScreenPx,
            bubbleBottomPx = geometry.bottomOnScreenPx,
        )
        val liftWasEstablished = appliedLiftPx > 0
        val atLatest = current.isAtLatest()
        // With no overlap the flag is left as is and then cleared below. When a lift first
        // appears, the list is pinned only if it was already showing its latest row. After that,
        // scrolling away releases the pin and returning to the latest row takes it again.
        ownsBottom = when {
            nextLift <= 0 -> ownsBottom
            !liftWasEstablished -> atLatest
            ownsBottom && !atLatest -> false
            !ownsBottom && atLatest -> true
            else -> ownsBottom
        }
        applyLift(nextLift)
        // Keep following the latest row on every overlap update, not only
        // on the first 0 -> N transition.
        if (ownsBottom && nextLift > 0) current.keepAtLatest()
        // A zero lift always ends ownership, so the next overlap decides again from the current
        // scroll position.
        if (nextLift == 0) ownsBottom = false
    }

    fun clear() {
        val current = binding
        if (current != null) {
            current.viewport.removeOnLayoutChangeListener(current.viewportLayoutListener)
            restoreBinding(current)
        }
        binding = null
        activeComposer = null
        appliedLiftPx = 0
        ownsBottom = false
    }

    /**
     * The lift is clamped to 0..viewport height, and an unchanged value skips all view writes.
     * Example: original padding 16 and reserve 40 give a reserved padding of 56; a lift of 200
     * sets bottom padding to 256 and moves the button to its reserved translation minus 200.
     */
    private fun applyLift(nextLiftPx: Int) {
        val current = binding ?: return
        val safeLift = nextLiftPx.coerceIn(0, current.viewport.height.coerceAtLeast(0))
        if (safeLift == appliedLiftPx) return
        current.messageSurface.setPadding(
            current.messageSurface.paddingLeft,
            current.messageSurface.paddingTop,
            current.messageSurface.paddingRight,
            composedBottomPaddingPx(
                originalPaddingPx = current.reservedMessageBottomPaddingPx,
                permanentReservePx = 0,
                composerLiftPx = safeLift,
            ),
        )
        current.typingIndicator?.translationY = current.baseTypingTranslationY
        current.scrollToBottomButton?.translationY = current.reservedButtonTranslationY - safeLift
        appliedLiftPx = safeLift
    }

    /**
     * Applies the permanent reserve with no lift: padding grows by the reserve and the button is
     * raised by the same amount.
     */
    private fun applyStableBottomReserve(current: Binding) {
        current.messageSurface.setPadding(
            current.messageSurface.paddingLeft,
            current.messageSurface.paddingTop,
            current.messageSurface.paddingRight,
            current.reservedMessageBottomPaddingPx,
        )
        current.typingIndicator?.translationY = current.baseTypingTranslationY
        current.scrollToBottomButton?.translationY = current.reservedButtonTranslationY
    }

    /**
     * Each value is put back only if it still equals what this class last wrote (within half a
     * pixel for translations), so changes that other code made to these views after bind are left
     * in place.
     */
    private fun restoreBinding(current: Binding) {
        if (current.messageSurface.paddingBottom == composedBottomPaddingPx(
                originalPaddingPx = current.reservedMessageBottomPaddingPx,
                permanentReservePx = 0,
                composerLiftPx = appliedLiftPx,
            )
        ) {
            current.messageSurface.setPadding(
                current.messageSurface.paddingLeft,
                current.messageSurface.paddingTop,
                current.messageSurface.paddingRight,
                current.originalMessageBottomPaddingPx,
            )
        }
        if (abs((current.typingIndicator?.translationY ?: current.baseTypingTranslationY) - current.baseTypingTranslationY) < 0.5f) {
            current.typingIndicator?.translationY = current.baseTypingTranslationY
        }
        if (abs((current.scrollToBottomButton?.translationY
                ?: (current.reservedButtonTranslationY - appliedLiftPx)) -
                (current.reservedButtonTranslationY - appliedLiftPx)) < 0.5f
        ) {
            current.scrollToBottomButton?.translationY = current.originalButtonTranslationY
        }
    }

    companion object {
        private const val HORIZONTAL_MARGIN_DP = 12
        private const val TOP_GAP_DP = 14

        /**
         * Example: a viewport at left 0 and width 1080 with a 36 px margin gives left 36, right
         * 1044 and width 1008; a compact left edge of 200 gives translationX -164. With bubble
         * bottom 2000, reserve 40, viewport top 100 and gap 42, the height is 1960 - 142 = 1818,
         * never below minimumHeightPx.
         */
        internal fun resolveExpandedBounds(
            viewportLeftOnScreenPx: Int,
            viewportTopOnScreenPx: Int,
            viewportWidthPx: Int,
            compactLeftOnScreenPx: Int,
            compactWidthPx: Int,
            bubbleBottomOnScreenPx: Int,
            minimumHeightPx: Int,
            horizontalMarginPx: Int,
            topGapPx: Int,
            bottomReservePx: Int = 0,
        ): ExpandedBounds {
            val left = viewportLeftOnScreenPx + horizontalMarginPx
            val right = viewportLeftOnScreenPx + viewportWidthPx - horizontalMarginPx
            val width = (right - left).coerceAtLeast(compactWidthPx.coerceAtLeast(1))
            val safeReserve = bottomReservePx.coerceAtLeast(0)
            val availableHeight = (bubbleBottomOnScreenPx - safeReserve) -
                (viewportTopOnScreenPx + topGapPx)
            return ExpandedBounds(
                maxHeightPx = availableHeight.coerceAtLeast(minimumHeightPx),
                widthPx = width,
                translationXPx = (left - compactLeftOnScreenPx).toFloat(),
                bottomReservePx = safeReserve,
            )
        }

        /**
         * Returns the vertical intersection of two spans, or 0 when either span is empty or they
         * do not meet.
         */
        internal fun overlapHeightPx(
            viewportTopPx: Int,
            viewportBottomPx: Int,
            bubbleTopPx: Int,
            bubbleBottomPx: Int,
        ): Int {
            if (viewportBottomPx <= viewportTopPx || bubbleBottomPx <= bubbleTopPx) return 0
            return (minOf(viewportBottomPx, bubbleBottomPx) -
                maxOf(viewportTopPx, bubbleTopPx)).coerceAtLeast(0)
        }

        /**
         * Negative parts count as zero, and the sum is taken in Long and capped at Int.MAX_VALUE,
         * so large inputs cannot wrap to a negative padding.
         */
        internal fun composedBottomPaddingPx(
            originalPaddingPx: Int,
            permanentReservePx: Int,
            composerLiftPx: Int,
        ): Int {
            val original = originalPaddingPx.coerceAtLeast(0).toLong()
            val reserve = permanentReservePx.coerceAtLeast(0).toLong()
            val lift = composerLiftPx.coerceAtLeast(0).toLong()
            return (original + reserve + lift)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        }

        /**
         * Truncates toward zero but never returns less than 1 px.
         */
        private fun dp(value: Int, density: Float): Int =
            (value * density).toInt().coerceAtLeast(1)
    }
}
