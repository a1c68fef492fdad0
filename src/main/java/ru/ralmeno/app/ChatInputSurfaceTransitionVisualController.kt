/*
 * Keeps two sets of state: a keyboard calibration learned from window geometry, and an active
 * panel-to-keyboard switch. While the IME is hidden, the observe methods record the expanded root
 * height. While it is visible, they turn root shrinks into calibration samples, which
 * calibrateImeProgress uses to scale raw insets. A switch runs as beginKeyboardReplacement, then
 * any number of applyImeProgress or applyRootHeight calls, then finishKeyboardReplacement or
 * cancelKeyboardReplacement. Ending a switch clears only the switch state; a root width change
 * clears the calibration.
 */
package ru.ralmeno.app

import kotlin.math.roundToInt

/**
 * Shrinks the input panel while the system keyboard replaces it.
 *
 * During a switch, the panel's remaining height is the target height minus the largest keyboard
 * progress seen so far, so the combined height follows the keyboard's top.
 */
internal class ChatInputSurfaceTransitionVisualController {
    /**
     * May be null or replaced at any time; every call through it is null-safe, so the switch state
     * advances even with no surface bound.
     */
    private var inputSurfaceHandle: ChatComposerInputSurfaceHandle? = null
    private var switchingToKeyboard: Boolean = false
    private var targetHeightPx: Int = 0
    private var remainingHeightPx: Int = 0
    /**
     * Root height captured when the switch began; applyRootHeight measures progress against it,
     * not against expandedRootHeightPx.
     */
    private var rootBaselineHeightPx: Int = 0
    /**
     * High-water mark of progress within one switch, so the panel only shrinks: with target 300,
     * progress 120 then 80 still leaves 180.
     */
    private var maxKeyboardProgressPx: Int = 0
    /**
     * Raw IME height paired with calibratedRootShrinkPx below; their ratio scales raw insets in
     * calibrateImeProgress.
     */
    private var calibratedRawImeHeightPx: Int = 0
    private var calibratedRootShrinkPx: Int = 0
    private var maxObservedRootShrinkPx: Int = 0
    /**
     * Tallest root height seen with the IME hidden; zero means not yet known, and then
     * measuredRootShrink returns zero.
     */
    private var expandedRootHeightPx: Int = 0
    private var observedRootWidthPx: Int = 0

    internal fun bind(handle: ChatComposerInputSurfaceHandle?) {
        inputSurfaceHandle = handle
        // A handle bound in the middle of a switch is brought up to the current remaining height.
        if (!switchingToKeyboard) return
        handle?.prepareKeyboardReplacement()
        handle?.setPanelHeightPx(remainingHeightPx)
    }

    internal fun observeWindowGeometry(
        rootWidthPx: Int,
        rootHeightPx: Int,
        imeVisible: Boolean,
        rawImeHeightPx: Int
    ): Int = observeRootWidth(rootWidthPx).let {
        val safeRootHeight = rootHeightPx.coerceAtLeast(0)
        val safeRawImeHeight = rawImeHeightPx.coerceAtLeast(0)
        if (!imeVisible) {
            // Only the maximum is kept, until a width change resets it.
            if (safeRootHeight > expandedRootHeightPx) expandedRootHeightPx = safeRootHeight
            return@let 0
        }
        val rootShrink = measuredRootShrink(safeRootHeight)
        // A measured root shrink together with a raw inset becomes the calibration sample.
        if (rootShrink > 0 && safeRawImeHeight > 0) {
            calibratedRawImeHeightPx = safeRawImeHeight
            calibratedRootShrinkPx = rootShrink
        }
        // A measured shrink wins; without one, the raw inset is scaled by the stored calibration.
        rootShrink.takeIf { it > 0 } ?: calibrateImeProgress(safeRawImeHeight)
    }

    internal fun observeRootLayout(rootWidthPx: Int, rootHeightPx: Int, imeVisible: Boolean): Int =
        observeRootWidth(rootWidthPx).let {
            val safeRootHeight = rootHeightPx.coerceAtLeast(0)
            if (!imeVisible) {
                if (safeRootHeight > expandedRootHeightPx) expandedRootHeightPx = safeRootHeight
                return@let 0
            }
            val rootShrink = measuredRootShrink(safeRootHeight)
            // The new shrink is stored only when a raw reference already exists, so it is paired
            // with that earlier raw height.
            if (rootShrink > 0 && calibratedRawImeHeightPx > 0) calibratedRootShrinkPx = rootShrink
            rootShrink
        }

    internal fun currentKeyboardFootprintPx(rootWidthPx: Int, rootHeightPx: Int): Int =
        observeRootWidth(rootWidthPx).let {
            val measuredRootShrink = measuredRootShrink(rootHeightPx.coerceAtLeast(0))
            when {
                measuredRootShrink > 0 -> measuredRootShrink
                // With no measurable shrink, the last calibrated footprint is returned.
                calibratedRootShrinkPx > 0 -> calibratedRootShrinkPx
                else -> 0
            }
        }

    /**
     * Adopts an externally measured keyboard footprint as the root-shrink calibration, together
     * with the raw IME height it corresponds to when that is known.
     */
    internal fun adoptVisibleFrameFootprint(exactFootprintPx: Int, rawImeHeightPx: Int) {
        val exactFootprint = exactFootprintPx.coerceAtLeast(0)
        if (exactFootprint <= 0) return
        calibratedRootShrinkPx = exactFootprint
        rawImeHeightPx.coerceAtLeast(0).takeIf { it > 0 }?.let { calibratedRawImeHeightPx = it }
    }

    internal fun calibrateImeProgress(rawImeHeightPx: Int): Int {
        val rawImeHeight = rawImeHeightPx.coerceAtLeast(0)
        val rawReference = calibratedRawImeHeightPx
        val rootReference = calibratedRootShrinkPx
        // With no raw height, or an incomplete calibration pair, the raw inset is returned
        // unscaled.
        if (rawImeHeight == 0 || rawReference <= 0 || rootReference <= 0) return rawImeHeight
        // For example, raw 900 with calibration raw 1000 and root 800 gives 900 × 800 / 1000 =
        // 720.
        return (rawImeHeight.toDouble() * rootReference / rawReference).roundToInt().coerceAtLeast(0)
    }

    internal fun beginKeyboardReplacement(targetHeightPx: Int, rootHeightPx: Int): Int {
        // The target is at least 1, so cancelKeyboardReplacement always restores a visible panel.
        val target = targetHeightPx.coerceAtLeast(1)
        this.targetHeightPx = target
        remainingHeightPx = target
        switchingToKeyboard = true
        rootBaselineHeightPx = rootHeightPx.coerceAtLeast(0)
        // Progress from any earlier switch is dropped, so the new switch starts at the full
        // target.
        maxKeyboardProgressPx = 0
        maxObservedRootShrinkPx = 0
        inputSurfaceHandle?.prepareKeyboardReplacement()
        inputSurfaceHandle?.setPanelHeightPx(target)
        return target
    }

    internal fun applyImeProgress(imeHeightPx: Int): Int = applyKeyboardProgress(imeHeightPx.coerceAtLeast(0))

    internal fun applyRootHeight(currentRootHeightPx: Int): Int {
        // Without a switch or known heights, the remaining height is returned unchanged.
        if (!switchingToKeyboard || rootBaselineHeightPx <= 0 || currentRootHeightPx <= 0) return remainingHeightPx
        val measuredProgress = (rootBaselineHeightPx - currentRootHeightPx).coerceAtLeast(0)
        if (measuredProgress > maxObservedRootShrinkPx) maxObservedRootShrinkPx = measuredProgress
        return applyKeyboardProgress(measuredProgress)
    }

    internal fun hasObservedKeyboardLayout(minShrinkPx: Int): Boolean =
        switchingToKeyboard && maxObservedRootShrinkPx >= minShrinkPx.coerceAtLeast(1)

    private fun applyKeyboardProgress(progressPx: Int): Int {
        if (!switchingToKeyboard) return 0
        if (progressPx > maxKeyboardProgressPx) maxKeyboardProgressPx = progressPx
        // Progress beyond the target clamps to zero: target 300 with progress 350 gives 0.
        remainingHeightPx = (targetHeightPx - maxKeyboardProgressPx).coerceIn(0, targetHeightPx)
        inputSurfaceHandle?.setPanelHeightPx(remainingHeightPx)
        return remainingHeightPx
    }

    internal fun finishKeyboardReplacement() {
        if (!switchingToKeyboard) return
        // The panel reaches zero however far the progress got.
        remainingHeightPx = 0
        inputSurfaceHandle?.setPanelHeightPx(0)
        inputSurfaceHandle?.finishPanelToKeyboard()
        clearTransitionState()
    }

    internal fun cancelKeyboardReplacement(): Int {
        if (!switchingToKeyboard) return 0
        val restoreHeight = targetHeightPx.coerceAtLeast(1)
        inputSurfaceHandle?.setPanelHeightPx(restoreHeight)
        inputSurfaceHandle?.cancelKeyboardReplacement()
        clearTransitionState()
        return restoreHeight
    }

    internal fun isSwitchingToKeyboard(): Boolean = switchingToKeyboard

    internal fun release() {
        // The handle is only cancelled during a switch; calibration and the expanded height
        // survive release.
        if (switchingToKeyboard) inputSurfaceHandle?.cancelKeyboardReplacement()
        clearTransitionState()
        inputSurfaceHandle = null
    }

    private fun observeRootWidth(rootWidthPx: Int) {
        val rootWidth = rootWidthPx.coerceAtLeast(0)
        // Non-positive widths are ignored and leave all learned state as it was.
        if (rootWidth <= 0) return
        when {
            // The first width seen is adopted without clearing anything.
            observedRootWidthPx == 0 -> observedRootWidthPx = rootWidth
            observedRootWidthPx != rootWidth -> {
                // A width change invalidates both the expanded-height baseline and the
                // raw-inset calibration. Start learning the new geometry from scratch.
                observedRootWidthPx = rootWidth
                expandedRootHeightPx = 0
                calibratedRawImeHeightPx = 0
                calibratedRootShrinkPx = 0
            }
        }
    }

    private fun measuredRootShrink(currentRootHeightPx: Int): Int =
        if (expandedRootHeightPx <= 0 || currentRootHeightPx <= 0) {
            0
        } else {
            (expandedRootHeightPx - currentRootHeightPx).coerceAtLeast(0)
        }

    private fun clearTransitionState() {
        switchingToKeyboard = false
        targetHeightPx = 0
        remainingHeightPx = 0
        rootBaselineHeightPx = 0
        maxKeyboardProgressPx = 0
        maxObservedRootShrinkPx = 0
    }
}
