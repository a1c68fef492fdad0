/*
 * Shows the current percentage in a label and in the bar's spoken description on every move, and
 * passes the final value to onCommit only when a touch ends and enabled is true.
 */
package ru.ralmeno.app

import android.widget.SeekBar
import android.widget.TextView

    class WallpaperSeekListener(
        private val value: TextView,
        private val enabled: Boolean,
        private val onCommit: (Int) -> Unit,
        private val thisApply: SeekBar
    ) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, next: Int, fromUser: Boolean) {
            value.text = "$next%"
            seekBar?.contentDescription = "Затемнение фона, $next процентов"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Falls back to thisApply's progress when the callback supplies no bar.
            if (enabled) onCommit(seekBar?.progress ?: thisApply.progress)
        }
    }
