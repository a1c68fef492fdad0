package ru.ralmeno.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * Lets the activity follow the user's rotation on large windows.
 *
 * Compact windows stay portrait-only.
 */
internal object ChatLargeScreenOrientationPolicy {
    /**
     * Both axes must reach this, so a wide but short window stays portrait.
     */
    const val LARGE_SCREEN_MIN_DIMENSION_DP = 600

    /** A window is large when both of its axes are at least 600 dp. */
    internal fun isLargeScreen(configuration: Configuration): Boolean =
        configuration.screenWidthDp >= LARGE_SCREEN_MIN_DIMENSION_DP &&
            configuration.screenHeightDp >= LARGE_SCREEN_MIN_DIMENSION_DP

    /** Returns full user rotation on large screens and portrait otherwise. */
    internal fun requestedOrientation(configuration: Configuration): Int =
        if (isLargeScreen(configuration)) {
            // Follows the user's rotation lock and includes reverse orientations.
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    /** Applies the correct request while avoiding redundant updates. */
    internal fun applyTo(activity: Activity) {
        val target = requestedOrientation(activity.resources.configuration)
        // Writes only on change, so repeated calls leave an unchanged request alone.
        if (activity.requestedOrientation != target) activity.requestedOrientation = target
    }
}
