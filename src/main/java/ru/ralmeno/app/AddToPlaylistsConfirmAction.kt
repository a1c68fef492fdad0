/*
 * Captures a track set, selection map, status view, sheet, dialog and two mutable boolean flags,
 * then on each call forwards them all to MainActivity.onAddToPlaylistsConfirm and returns its
 * result.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AddToPlaylistsConfirmAction(
    val trackIds: Set<*>,
    val activity: MainActivity,
    val closing: Ref.BooleanRef,
    val selection: LinkedHashMap<*, *>,
    val status: TextView,
    val busy: Ref.BooleanRef,
    val sheet: LinearLayout,
    val dialog: Dialog,
) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.onAddToPlaylistsConfirm(
            trackIds, activity, closing, selection, status, busy, sheet, dialog,
        )
    }
}
