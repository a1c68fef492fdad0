/*
 * Forwards the whole edited text to loadUsers after each change, with null becoming an empty
 * string.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher

private class AddMemberSearchWatcher(
    private val loadUsers: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) { loadUsers(s?.toString().orEmpty()) }
}
