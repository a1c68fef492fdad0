/*
 * Bundles the author frame, avatar image and initial text view together.
 */
package ru.ralmeno.app

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

data class FullPlayerAuthorViews(
    val frame: FrameLayout,
    val avatar: ImageView,
    val initial: TextView
)
