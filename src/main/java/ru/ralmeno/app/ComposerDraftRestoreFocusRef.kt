/*
 * Adapts the activity's focusComposerAndShowKeyboard into an (EditText) -> Unit callback holding
 * only the activity.
 */
package ru.ralmeno.app

import android.widget.EditText

private class ComposerDraftRestoreFocusRef(
    private val activity: GrindChatShellActivity,
) : (EditText) -> Unit {
    override fun invoke(input: EditText) {
        activity.focusComposerAndShowKeyboard(input)
    }
}
