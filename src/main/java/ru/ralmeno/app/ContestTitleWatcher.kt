/*
 * Re-runs the activity's submit-state check on every change to the contest track title, passing
 * the title field, the lyrics holder, the submit button holder and the validation label.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Название конкурсного трека — title. Текст песни — отдельное поле contestLyrics. */
internal class ContestTitleWatcher(
    private val titleInput: EditText,
    private val contestLyrics: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val submit: Ref.ObjectRef<Button?>,
    private val validationLabel: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * The lyrics and the button are passed as Ref holders, so updateSubmitState reads whatever
     * they hold at the moment of each edit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        MainActivity.updateSubmitState(titleInput, contestLyrics, activity, submit, validationLabel)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
