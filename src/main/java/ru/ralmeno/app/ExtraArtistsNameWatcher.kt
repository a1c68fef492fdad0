/*
 * Watches the name field and calls updateState with the same five references after every text
 * change.
 */
package ru.ralmeno.app

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class NameWatcher(
    private val nameInput: EditText,
    private val artist: ApiClient.ArtistProfile?,
    private val selectedAvatarUri: Ref.ObjectRef<Uri?>,
    private val save: Button,
    private val status: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The avatar is read through the shared ObjectRef, so a URI picked after this watcher was
        // built is seen on the next edit.
        updateState(nameInput, artist, selectedAvatarUri, save, status)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
