/*
 * Data class holding a single FrameLayout reference, exposed as root.
 */
package ru.ralmeno.app

import android.widget.FrameLayout

data class NowPlayingBubbleUiRefs(
    val root: FrameLayout
)
