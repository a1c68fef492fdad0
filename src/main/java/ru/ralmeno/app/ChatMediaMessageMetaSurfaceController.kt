/*
 * Builds the vertical LinearLayout that holds media message metadata. It is tagged with
 * SURFACE_TAG so it can be found again later, has the same left and right padding, and has no
 * background. Any negative padding throws IllegalArgumentException before the view is created.
 */
package ru.ralmeno.app

import android.content.Context
import android.widget.LinearLayout

object ChatMediaMessageMetaSurfaceController {
    const val SURFACE_TAG = "media_message_meta_surface"

    fun create(
        context: Context,
        horizontalPaddingPx: Int,
        topPaddingPx: Int,
        bottomPaddingPx: Int,
    ): LinearLayout {
        requirePadding("horizontalPaddingPx", horizontalPaddingPx)
        requirePadding("topPaddingPx", topPaddingPx)
        requirePadding("bottomPaddingPx", bottomPaddingPx)
        return LinearLayout(context).apply {
            tag = SURFACE_TAG
            orientation = LinearLayout.VERTICAL
            setPadding(horizontalPaddingPx, topPaddingPx, horizontalPaddingPx, bottomPaddingPx)
            // With the background cleared, the surface draws nothing behind its children.
            background = null
        }
    }

    private fun requirePadding(name: String, value: Int) {
        if (value < 0) throw IllegalArgumentException("$name must be non-negative")
    }
}
