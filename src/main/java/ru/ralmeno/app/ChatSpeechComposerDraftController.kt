/*
 * Keeps the span of an EditText that speech results for one target replace. begin records the
 * selection, and each apply swaps the text in that span for the newest result and puts the cursor
 * after it. clear forgets the target. isApplyingText is true only while apply is editing, so code
 * reacting to the change can tell it apart from typing.
 */
package ru.ralmeno.app

import android.text.Editable
import android.widget.EditText
import kotlin.math.max
import kotlin.math.min

class ChatSpeechComposerDraftController {

    private var activeTarget: ChatSpeechToTextController.Target? = null
    private var replaceStart: Int = 0
    private var replaceEnd: Int = 0
    private var lastAppliedText: String = ""
    private var applyingText: Boolean = false

    val isApplyingText: Boolean
        get() = applyingText

    fun begin(target: ChatSpeechToTextController.Target, input: EditText): Boolean {
        val editable = input.text ?: return false
        val rawStart = input.selectionStart
        val rawEnd = input.selectionEnd
        // A negative selection means there is no cursor, so nothing starts and any earlier target
        // stays active.
        if (rawStart < 0 || rawEnd < 0) {
            return false
        }

        activeTarget = target
        // min and max order a selection made backwards, and clamping keeps both ends inside the
        // text.
        replaceStart = min(rawStart, rawEnd).coerceIn(0, editable.length)
        replaceEnd = max(rawStart, rawEnd).coerceIn(0, editable.length)
        lastAppliedText = ""
        applyingText = false
        return true
    }

    fun isActiveFor(target: ChatSpeechToTextController.Target): Boolean {
        return activeTarget == target
    }

    fun apply(
        target: ChatSpeechToTextController.Target,
        input: EditText,
        text: String
    ): Boolean {
        if (activeTarget != target) {
            return false
        }

        val cleanText = text.trim()
        if (cleanText.isBlank()) {
            return false
        }

        val editable = input.text ?: return false
        val safeStart = replaceStart.coerceIn(0, editable.length)
        // The text may have changed since begin, so both ends are clamped again and end never
        // falls before start.
        val safeEnd = replaceEnd.coerceIn(safeStart, editable.length)
        val insertion = buildInsertion(editable, safeStart, safeEnd, cleanText)

        applyingText = true
        try {
            editable.replace(safeStart, safeEnd, insertion)
            replaceStart = safeStart
            // The span now covers the padded insertion, so the next result replaces it instead of
            // being added after it.
            replaceEnd = safeStart + insertion.length
            lastAppliedText = cleanText
            input.setSelection(replaceEnd.coerceIn(0, editable.length))
        } finally {
            // This runs in finally so the flag is reset even if the edit throws.
            applyingText = false
        }

        return true
    }

    fun clear() {
        activeTarget = null
        replaceStart = 0
        replaceEnd = 0
        lastAppliedText = ""
        applyingText = false
    }

    // Pads the inserted text with spaces so it doesn't stick to neighbouring words.
    private fun buildInsertion(
        editable: Editable,
        start: Int,
        end: Int,
        text: String
    ): String {
        // Inserting "hi" at 3 in "abcdef" gives "abc hi def", since both neighbours are letters.
        val prefix = if (start > 0 && !editable[start - 1].isWhitespace()) " " else ""
        val suffix = if (end < editable.length && !editable[end].isWhitespace()) " " else ""
        return prefix + text + suffix
    }
}
