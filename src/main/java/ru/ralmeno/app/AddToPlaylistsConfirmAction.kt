package ru.ralmeno.app

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AddToPlaylistsConfirmAction(
    val items: Set<*>,
    val activity: MainActivity,
    val firstFlag: Ref.BooleanRef,
    val map: LinkedHashMap<*, *>,
    val textView: TextView,
    val secondFlag: Ref.BooleanRef,
    val layout: LinearLayout,
    val dialog: Dialog,
) : () -> Any? {
    /**
     * Takes no argument. Both flag refs are shared holders, so the handler sees their values at
     * invoke time, not at construction.
     */
    override fun invoke(): Any? {
        return MainActivity.onAddToPlaylistsConfirm(
            items, activity, firstFlag, map, textView, secondFlag, layout, dialog,
        )
    }
}
