/*
 * Tracks @mentions in an EditText by attaching an invisible marker span to each inserted "@name"
 * token, so the text itself records who was mentioned. activeQuery finds a partial "@query" just
 * before the caret. replaceActiveQueryWithMention swaps that query for a full token, while
 * insertMention places a token at the current selection. activeMentions later reads the spans back
 * and keeps only those whose text still equals the token and still sits between word boundaries,
 * so mentions that were edited or merged with other text drop out. The controller holds no state
 * of its own; everything lives in the Editable.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.Spannable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.widget.EditText

class ChatMentionComposerController {

    data class ActiveQuery(
        val start: Int,
        val end: Int,
        val query: String
    )

    /**
     * Draws nothing, because updateDrawState is a no-op. It acts only as a marker carrying the
     * user id, the name, the exact token text and the avatar URL, which activeMentions reads back.
     */
    private class MentionSpan(
        val userId: Long,
        val name: String,
        val token: String,
        val avatarUrl: String = ""
    ) : CharacterStyle() {
        override fun updateDrawState(tp: TextPaint) = Unit
    }

    fun insertMention(input: EditText?, userId: Long, displayName: String, avatarUrl: String = "") { if (input == null || userId <= 0L) return
            val name = displayName.trim().ifBlank { "user$userId" }
            val token = "@$name"
            val editable = input.text ?: return
            // The selection can be -1, and the start can exceed the end, so both are clamped to
            // 0..length and then ordered.
            val selectionStart = input.selectionStart.coerceAtLeast(0).coerceAtMost(editable.length)
            val selectionEnd = input.selectionEnd.coerceAtLeast(0).coerceAtMost(editable.length)
            val start = minOf(selectionStart, selectionEnd)
            val end = maxOf(selectionStart, selectionEnd)
            val needsLeadingSpace = start > 0 && !hasMentionBoundaryBefore(editable, start)
            val needsTrailingSpace = end < editable.length && !hasMentionBoundaryAfter(editable, end)
            val insertion = buildString {
                if (needsLeadingSpace) append(' ')
                append(token)
                // A space is also added at the very end of the text, so the next typed character
                // does not run into the token.
                if (needsTrailingSpace || end == editable.length) append(' ')
            }
            editable.replace(start, end, insertion)
            val spanStart = start + if (needsLeadingSpace) 1 else 0
            val spanEnd = (spanStart + token.length).coerceAtMost(editable.length)
            if (spanStart < spanEnd) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span; edits
                // inside the span are caught later by comparing its text with the token.
                editable.setSpan(MentionSpan(userId, name, token, avatarUrl), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            input.setSelection((start + insertion.length).coerceAtMost(editable.length))
        }

    fun activeQuery(input: EditText?): ActiveQuery? { if (input == null) return null
        val editable = input.text ?: return null
        val selectionStart = input.selectionStart
        val selectionEnd = input.selectionEnd
        if (selectionStart < 0 || selectionStart != selectionEnd) return null
        val cursor = selectionStart.coerceAtMost(editable.length)
        if (cursor <= 0) return null
        var atIndex = -1
        for (index in cursor - 1 downTo 0) {
            val char = editable[index]
            if (char.isWhitespace()) break
            if (char == '@') {
                atIndex = index
                break
            }
        }
        if (atIndex < 0 || editable[atIndex] != '@') return null
        val previous = editable.getOrNull(atIndex - 1)
        if (previous != null && !previous.isWhitespace()) return null
        val query = editable.subSequence(atIndex + 1, cursor).toString()
        if (query.length > 40 || query.any { it.isWhitespace() || it == '@' }) return null
        return ActiveQuery(atIndex, cursor, query)
    }

    fun replaceActiveQueryWithMention(input: EditText?, activeQuery: ActiveQuery, userId: Long, displayName: String, avatarUrl: String = ""): Boolean { if (input == null || userId <= 0L) return false
        val editable = input.text ?: return false
        val start = activeQuery.start.coerceIn(0, editable.length)
        val end = activeQuery.end.coerceIn(start, editable.length)
        if (start >= end || editable.getOrNull(start) != '@') return false
        val name = displayName.trim().ifBlank { "user$userId" }
        val token = "@$name"
        // A space is added only when the character after the query is not already whitespace.
        val trailingSpace = if (end < editable.length && editable[end].isWhitespace()) "" else " "
        val replacement = token + trailingSpace
        editable.replace(start, end, replacement)
        val spanStart = start
        val spanEnd = (spanStart + token.length).coerceAtMost(editable.length)
        if (spanStart < spanEnd) {
            editable.setSpan(MentionSpan(userId, name, token, avatarUrl), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        input.setSelection((spanStart + replacement.length).coerceAtMost(editable.length))
        return true
    }

    /**
     * Skips non-positive ids, the current user, and repeated users. It also skips spans whose text
     * no longer matches the token or that now touch a letter, digit, '_' or '@'. At most 20
     * mentions are returned.
     */
    fun activeMentions(input: EditText?, currentUserId: Long): List<ChatNativeApiClient.Mention> {
        if (input == null) return emptyList()
        val editable = input.text ?: return emptyList()
        if (editable.isBlank()) return emptyList()
        val spans = editable.getSpans(0, editable.length, MentionSpan::class.java)
        if (spans.isEmpty()) return emptyList()

        val result = ArrayList<ChatNativeApiClient.Mention>()
        val seenUserIds = HashSet<Long>()
        for (span in spans) {
            val userId = span.userId
            val start = editable.getSpanStart(span)
            val end = editable.getSpanEnd(span)
            if (userId<= 0L || userId == currentUserId || userId in seenUserIds) continue
            if (start< 0 || end <= start || end > editable.length) continue
            val renderedToken = editable.subSequence(start, end).toString()
            // seenUserIds.add comes last in the chain, so a user is marked as seen only after a
            // span passes every check; a broken span does not block a valid later span for the
            // same user.
            if (renderedToken != span.token || !hasMentionBoundaryBefore(editable, start) || !hasMentionBoundaryAfter(editable, end) || !seenUserIds.add(userId)) continue
            result.add(ChatNativeApiClient.Mention(userId, span.name, span.token, span.avatarUrl))
            if (result.size >= 20) break
        }
        return result
    }

    fun activeMentionUserIds(input: EditText?, currentUserId: Long): List<Long> =
        activeMentions(input, currentUserId).map { it.userId }

    fun clear() = Unit

    /**
     * Returns true at the start of the text or when the previous character is not a letter, digit,
     * '_' or '@'. hasMentionBoundaryAfter mirrors this for the character after the end.
     */
    private fun hasMentionBoundaryBefore(text: CharSequence, start: Int): Boolean {
        if (start<= 0) return true
        val previous = text[start - 1]
        return !(previous.isLetterOrDigit() || previous == '_' || previous == '@')
    }

    private fun hasMentionBoundaryAfter(text: CharSequence, end: Int): Boolean {
        if (end>= text.length) return true
        val next = text[end]
        return !(next.isLetterOrDigit() || next == '_' || next == '@')
    }
}
