/*
 * Scrolls the list so the now-playing row lands centered, then, once stopped, refreshes track
 * states and the now-playing bubble at 80 ms and again at 240 ms.
 */
package ru.ralmeno.app

import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class NowPlayingSmoothScroller(
    private val activity: MainActivity,
    private val trackId: Long
) : LinearSmoothScroller(activity) {
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel; at 420 dpi this gives 95 / 420 ≈ 0.23 ms.
        return 95f / displayMetrics.densityDpi.toFloat()
    }

    override fun calculateDtToFit(
        viewStart: Int,
        viewEnd: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
    ): Int {
        val viewCenter = viewStart + (viewEnd - viewStart) / 2
        val boxCenter = boxStart + (boxEnd - boxStart) / 2
        // snapPreference is ignored and the center offset is returned, e.g. view 100..200 in box
        // 0..1000 gives 500 - 150 = 350.
        return boxCenter - viewCenter
    }

    override fun onStop() {
        super.onStop()
        activity.postDelayedUi(80) {
            // The target is cleared only if no newer scroll has replaced it.
            if (activity.nowPlayingScrollTargetId == trackId) {
                activity.nowPlayingScrollTargetId = null
            }
            activity.invalidateTrackStateRenderCache()
            activity.updateTrackStates()
            activity.updateNowPlayingBubble()
        }
        activity.postDelayedUi(240) {
            activity.invalidateTrackStateRenderCache()
            activity.updateTrackStates()
            activity.updateNowPlayingBubble()
        }
    }
}
