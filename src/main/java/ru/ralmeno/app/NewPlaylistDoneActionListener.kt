/*
 * Editor-action listener that forwards an input, a draft playlist, a shared closing flag, the
 * dialog and sheet, plus the action id and key event, to MainActivity.onNewPlaylistDoneAction; its
 * Boolean result tells the TextView whether the action was consumed.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class NewPlaylistDoneActionListener(
    val input: EditText,
    val activity: MainActivity,
    val draft: ApiClient.Playlist,
    val closing: Ref.BooleanRef,
    val dialog: Dialog,
    val sheet: LinearLayout,
) : TextView.OnEditorActionListener {
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        return MainActivity.onNewPlaylistDoneAction(
            input, activity, draft, closing, dialog, sheet, textView, actionId, keyEvent,
        )
    }
}
