/*
 * Groups the seek bar with its current-time and total-time labels.
 */
package ru.ralmeno.app

import android.widget.SeekBar
import android.widget.TextView

data class FullPlayerProgressViews(
    val seekBar: SeekBar,
    val currentTime: TextView,
    val totalTime: TextView
)
