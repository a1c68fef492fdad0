package ru.ralmeno.app

/**
 * Tracks whether the composer's bottom surface belongs to the system keyboard, the media panel, or
 * a transition between them, and computes the panel height to render for each insets update.
 */
internal class ChatComposerInputSurfaceCoordinator(
    fallbackPanelHeightPx: Int,
) {
    enum class Mode {
        NONE,
        KEYBOARD,
        PANEL,
        SWITCHING_TO_PANEL,
        SWITCHING_TO_KEYBOARD,
    }

    data class InsetsUpdate(
        val panelHeightPx: Int,
        val removePanelForKeyboard: Boolean,
    )

    private var mode = Mode.NONE
    /**
     * At least 1, so a panel requested before any keyboard measurement still has a height. A
     * fallback of 0 becomes 1.
     */
    private var lastImeHeightPx = fallbackPanelHeightPx.coerceAtLeast(1)
    private var targetPanelHeightPx = lastImeHeightPx
    /**
     * Keeps the bottom surface active after closePanel(true) until finishClosingBottomLease clears
     * it.
     */
    private var closingBottomLease: Boolean = false

    /**
     * Remembers the latest measured keyboard height; while no panel is involved it also becomes the
     * target panel height.
     */
    internal fun updateMeasuredImeHeight(heightPx: Int) {
        val normalized = heightPx.coerceAtLeast(0)
        // Zero or negative heights from a hidden keyboard never overwrite the last known height.
        if (normalized <= 0) return
        lastImeHeightPx = normalized
        // While a panel is shown or switching, the target stays fixed so the panel does not resize
        // mid-transition.
        if (mode == Mode.KEYBOARD || mode == Mode.NONE) {
            targetPanelHeightPx = normalized
        }
    }

    /** Returns the first panel height to inject, or 0 when the real keyboard is already visible. */
    internal fun requestPanel(imeVisible: Boolean, exactKeyboardFootprintPx: Int = 0): Int {
        closingBottomLease = false
        if (imeVisible && exactKeyboardFootprintPx > 0) {
            lastImeHeightPx = exactKeyboardFootprintPx
        }
        targetPanelHeightPx = lastImeHeightPx.coerceAtLeast(1)
        mode = if (imeVisible) Mode.SWITCHING_TO_PANEL else Mode.PANEL
        // A visible keyboard already fills the space, so 0 is returned here. onInsets reports the
        // panel's share as the keyboard hides.
        return if (imeVisible) 0 else targetPanelHeightPx
    }

    /** Prepares a panel-to-keyboard handoff from its opening/current height. */
    internal fun requestKeyboardFromPanel(): Int {
        // A repeated request during a handoff returns the same height and does not restart it.
        if (mode == Mode.SWITCHING_TO_KEYBOARD) {
            return targetPanelHeightPx.coerceAtLeast(1)
        }
        // With no panel shown there is nothing to hand off, and the mode is left unchanged.
        if (!isPanelRendered()) {
            return 0
        }
        closingBottomLease = false
        // Raising the target to the last keyboard height makes the overlap reach 0 only when the
        // keyboard is fully up. A target of 600 with a last IME height of 700 becomes 700.
        targetPanelHeightPx = targetPanelHeightPx.coerceAtLeast(lastImeHeightPx).coerceAtLeast(1)
        mode = Mode.SWITCHING_TO_KEYBOARD
        return targetPanelHeightPx
    }

    internal fun closePanel(preserveBottomLease: Boolean) {
        mode = Mode.NONE
        closingBottomLease = preserveBottomLease
    }

    /**
     * Releases only the bottom lease kept by a panel close. A panel-to-keyboard handoff uses a
     * separate coordinator mode and is not affected.
     */
    internal fun finishClosingBottomLease() {
        closingBottomLease = false
    }

    internal fun onInsets(imeVisible: Boolean, imeHeightPx: Int): InsetsUpdate {
        val height = imeHeightPx.coerceAtLeast(0)
        if (imeVisible && height > 0) {
            lastImeHeightPx = height
        }

        var removePanelForKeyboard = false
        val panelHeight = when (mode) {
            Mode.NONE -> {
                if (imeVisible) mode = Mode.KEYBOARD
                0
            }
            Mode.KEYBOARD -> {
                if (!imeVisible) mode = Mode.NONE
                0
            }
            Mode.SWITCHING_TO_PANEL -> {
                // A target of 800 with the IME at 300 reports 500. With the IME at 900 it reports
                // 0.
                if (imeVisible && height != 0) {
                    // Report only the panel's remaining overlap with the still visible IME so the
                    // layout never shows the keyboard plus a full panel.
                    (targetPanelHeightPx - height).coerceIn(0, targetPanelHeightPx)
                } else {
                    // Once the IME is hidden, the panel takes its full requested height at once.
                    mode = Mode.PANEL
                    targetPanelHeightPx
                }
            }
            Mode.PANEL -> {
                // A keyboard that shows while the panel is open takes over, and the caller is told
                // to remove the panel.
                if (imeVisible && height > 0) {
                    mode = Mode.KEYBOARD
                    targetPanelHeightPx = height.coerceAtLeast(1)
                    removePanelForKeyboard = true
                    0
                } else {
                    targetPanelHeightPx
                }
            }
            Mode.SWITCHING_TO_KEYBOARD -> {
                if (!imeVisible || height == 0) {
                    // Until a visible IME reports a height, the panel keeps its full height.
                    targetPanelHeightPx
                } else {
                    // Report the panel's remaining overlap with the rising keyboard; once it is
                    // exhausted the keyboard owns the bottom edge and the panel can be removed.
                    val overlap = (targetPanelHeightPx - height).coerceIn(0, targetPanelHeightPx)
                    // The overlap is 0 once the IME height reaches the target. With a target of
                    // 700, that happens at an IME height of 700 or more.
                    if (overlap == 0) {
                        mode = Mode.KEYBOARD
                        targetPanelHeightPx = height.coerceAtLeast(1)
                        removePanelForKeyboard = true
                        0
                    } else {
                        overlap
                    }
                }
            }
        }
        return InsetsUpdate(
            panelHeightPx = panelHeight.coerceAtLeast(0),
            removePanelForKeyboard = removePanelForKeyboard,
        )
    }

    internal fun forceCompleteKeyboardTransition(): Boolean {
        if (mode != Mode.SWITCHING_TO_KEYBOARD) return false
        // Only the mode changes. The caller removes the panel itself, since no removal flag is
        // reported here.
        mode = Mode.KEYBOARD
        return true
    }

    /** Returns a pending panel-to-keyboard handoff to the panel state. */
    internal fun cancelKeyboardTransition(): Boolean {
        if (mode != Mode.SWITCHING_TO_KEYBOARD) return false
        // The target height is kept, so the panel stays at its handoff height.
        mode = Mode.PANEL
        return true
    }

    internal fun shouldRestoreIme(actualImeVisible: Boolean): Boolean = when {
        !actualImeVisible -> false
        // While the panel owns the bottom edge, the IME is not restored even if it is reported
        // visible.
        mode == Mode.PANEL || mode == Mode.SWITCHING_TO_PANEL -> false
        else -> true
    }

    internal fun isPanelRendered(): Boolean = when (mode) {
        Mode.PANEL, Mode.SWITCHING_TO_PANEL, Mode.SWITCHING_TO_KEYBOARD -> true
        Mode.NONE, Mode.KEYBOARD -> false
    }

    internal fun isSwitchingToKeyboard(): Boolean = mode == Mode.SWITCHING_TO_KEYBOARD

    internal fun isBottomSurfaceActive(
        actualImeVisible: Boolean,
        panelRendered: Boolean,
    ): Boolean = actualImeVisible || panelRendered || isPanelRendered() || closingBottomLease

    /**
     * Measured and target heights are kept, so the next panel opens at the last known size.
     */
    internal fun reset() {
        mode = Mode.NONE
        closingBottomLease = false
    }
}
