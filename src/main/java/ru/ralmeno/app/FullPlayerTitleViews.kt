/*
 * Pairs the full player's title and artist text views into one value.
 */
package ru.ralmeno.app

import android.widget.TextView

data class FullPlayerTitleViews(
    val title: TextView,
    val artist: TextView
)
