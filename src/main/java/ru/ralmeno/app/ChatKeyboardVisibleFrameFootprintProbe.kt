package ru.ralmeno.app

import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * Measures the keyboard footprint as the distance between the window's bottom and the bottom of
 * the visible display frame. Returns zero when the anchor isn't laid out in a window or the value
 * falls outside a plausible keyboard range.
 */
internal class ChatKeyboardVisibleFrameFootprintProbe {
    /**
     * Both buffers are reused across calls and overwritten on each measure.
     */
    private val visibleFrame = Rect()
    private val legacyMetrics = DisplayMetrics()

    @Suppress("DEPRECATION")
    internal fun measure(anchor: View, windowManager: WindowManager): Int {
        if (!anchor.isAttachedToWindow || anchor.width <= 0 || anchor.height <= 0) return 0
        anchor.getWindowVisibleDisplayFrame(visibleFrame)
        if (visibleFrame.isEmpty) return 0

        val windowHeight: Int
        val windowBottom: Int
        // API 30+ uses the window's own bounds. Older releases use the real display height as both
        // height and bottom.
        if (Build.VERSION.SDK_INT >= 30) {
            val bounds = windowManager.currentWindowMetrics.bounds
            windowHeight = bounds.height()
            windowBottom = bounds.bottom
        } else {
            windowManager.defaultDisplay.getRealMetrics(legacyMetrics)
            windowHeight = legacyMetrics.heightPixels
            windowBottom = legacyMetrics.heightPixels
        }
        if (windowHeight <= 0 || windowBottom <= 0) return 0

        val measuredFootprint = (windowBottom - visibleFrame.bottom).coerceAtLeast(0)
        // Example: a 2000 px window at density 3 gives a lower bound of max(288, 240) = 288 and an
        // upper bound of 1600. Any value outside that range gives 0.
        val minimumReliableFootprint = maxOf(
            (96f * anchor.resources.displayMetrics.density).roundToInt(),
            (windowHeight * 0.12f).roundToInt()
        )
        val maximumReliableFootprint = (windowHeight * 0.80f).roundToInt()
        return measuredFootprint
            .takeIf { it in minimumReliableFootprint..maximumReliableFootprint }
            ?: 0
    }
}
