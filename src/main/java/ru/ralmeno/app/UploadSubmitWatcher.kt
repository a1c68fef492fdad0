/*
 * Text watcher for the track title field that re-checks the submit button state on every edit,
 * using the genre and button refs it holds.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class UploadSubmitWatcher(
    private val trackTitle: EditText,
    private val selectedUploadGenre: Ref.ObjectRef<String?>,
    private val activity: MainActivity,
    private val submit: Ref.ObjectRef<Button?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateUploadSubmitState(trackTitle, selectedUploadGenre, activity, submit)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
