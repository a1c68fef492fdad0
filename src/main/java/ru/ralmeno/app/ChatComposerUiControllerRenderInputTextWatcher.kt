/*
 * Text watcher for the composer input that, after each edit, forwards the text to the callbacks
 * and tells the action handle whether any non-whitespace character is present.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class ChatComposerUiControllerRenderInputTextWatcher(
    private val callbacks: ChatComposerUiController.Callbacks,
    private val actionHandle: Ref.ObjectRef<ChatComposerUiController.ActionHandle>
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(text: Editable?) {
        text ?: return
        val hasText = text.any { !it.isWhitespace() }
        callbacks.onTextChanged(text)
        // The handle is read anew on every edit, and an unset handle throws here.
        val handle = actionHandle.element
            ?: throw UninitializedPropertyAccessException("lateinit property actionHandle has not been initialized")
        handle.updateTextState(hasText)
    }
}
