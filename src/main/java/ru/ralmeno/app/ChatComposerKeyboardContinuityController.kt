/*
 * Saves the chat input's text, selection, focus and keyboard visibility, and puts them back later.
 * capture makes an immutable copy of the text and clamps the selection to its length. restore
 * writes the text back and clamps the selection again against the new length. It then requests
 * focus only if focus was held, and calls showKeyboard only if the IME was also visible.
 */
package ru.ralmeno.app

import android.text.Selection
import android.text.SpannableString
import android.text.SpannedString
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText

internal class ChatComposerKeyboardContinuityController {
    internal data class Snapshot(
        val text: CharSequence,
        val selectionStart: Int,
        val selectionEnd: Int,
        val hadFocus: Boolean,
        val restoreIme: Boolean
    )

    internal fun capture(input: EditText, imeVisible: Boolean, includeEmpty: Boolean = false): Snapshot? {
        val stableText = SpannableString(input.text)
        /**
         * Composing and selection spans are stripped so the saved copy carries no live IME markup
         * into the restored field.
         */
        BaseInputConnection.removeComposingSpans(stableText)
        Selection.removeSelection(stableText)
        val text = SpannedString(stableText)
        val hadFocus = input.hasFocus()
        /**
         * An empty, unfocused input gives null unless includeEmpty is set, and restore does
         * nothing with null.
         */
        if (text.isEmpty() && !hadFocus && !includeEmpty) return null
        return Snapshot(
            text = text,
            selectionStart = input.selectionStart.coerceIn(0, text.length),
            selectionEnd = input.selectionEnd.coerceIn(0, text.length),
            hadFocus = hadFocus,
            restoreIme = hadFocus && imeVisible
        )
    }

    internal fun restore(
        input: EditText,
        snapshot: Snapshot?,
        showKeyboard: (EditText) -> Unit
    ) {
        snapshot ?: return
        input.setText(snapshot.text)
        val end = input.text?.length ?: 0
        input.setSelection(
            snapshot.selectionStart.coerceIn(0, end),
            snapshot.selectionEnd.coerceIn(0, end)
        )
        if (!snapshot.hadFocus) return
        input.requestFocus()
        if (snapshot.restoreIme) showKeyboard(input)
    }

    internal fun restoreTextIfEmpty(
        input: EditText,
        text: String,
        keepImeVisible: Boolean,
        showKeyboard: (EditText) -> Unit
    ): Boolean {
        // Any existing text, even whitespace alone, blocks the fill and returns false.
        if (!input.text.isNullOrEmpty()) return false
        input.setText(text)
        input.setSelection(input.text?.length ?: 0)
        if (keepImeVisible) showKeyboard(input)
        return true
    }
}
