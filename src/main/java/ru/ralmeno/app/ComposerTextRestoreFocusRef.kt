/*
 * Implements (EditText) -> Unit by passing the input straight to the activity's
 * focusComposerAndShowKeyboard; holds no other state.
 */
package ru.ralmeno.app

import android.widget.EditText

private class ComposerTextRestoreFocusRef(
    private val activity: GrindChatShellActivity,
) : (EditText) -> Unit {
    override fun invoke(input: EditText) {
        activity.focusComposerAndShowKeyboard(input)
    }
}
