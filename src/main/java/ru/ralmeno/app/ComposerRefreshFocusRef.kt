/*
 * Forwards any given EditText to the activity's focusComposerAndShowKeyboard, as an (EditText) ->
 * Unit value.
 */
package ru.ralmeno.app

import android.widget.EditText

private class ComposerRefreshFocusRef(
    private val activity: GrindChatShellActivity,
) : (EditText) -> Unit {
    override fun invoke(input: EditText) {
        activity.focusComposerAndShowKeyboard(input)
    }
}
