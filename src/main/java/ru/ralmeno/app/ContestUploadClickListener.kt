/*
 * Click listener that holds two text inputs, a button, a label and a dialog, and passes them with
 * the clicked view to MainActivity.onContestUploadClick; it keeps no state of its own.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ContestUploadClickListener(
    val titleInput: EditText,
    val lyricsInput: EditText,
    val activity: MainActivity,
    val button: Button,
    val label: TextView,
    val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onContestUploadClick(titleInput, lyricsInput, activity, button, label, dialog, view)
    }
}
