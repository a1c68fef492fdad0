/*
 * Finds http and https URLs in plain message text, shows them as underlined, coloured clickable
 * spans in a TextView, and opens a URL only when a press starts and ends on the same link. detect
 * yields character ranges, bind wraps each range in a ChatHttpClickableSpan and installs a touch
 * listener, and spanAt maps touch coordinates to a span through the TextView layout. The pressed
 * span and the press position live in local variables captured by the listener, so each bind call
 * starts with fresh gesture state and replaces the previous listener.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max

internal object ChatMessageHttpLinkController {
    /**
     * A match is the scheme plus a run of characters that are not whitespace, angle brackets,
     * round, square or curly brackets, so any of those ends the URL.
     */
    private val HTTP_URL_REGEX = Regex("https?://[^\\s<>()\\[\\]{}]+", RegexOption.IGNORE_CASE)
    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', '!', '?', ':', ';', ')', ']', '}')

    data class LinkRange(
        val url: String,
        val start: Int,
        val endExclusive: Int
    )

    /**
     * Returns ranges in text order, start inclusive and endExclusive exclusive; a match that is
     * blank after trimming or longer than 2048 characters is dropped, and blank text gives an
     * empty list.
     */
    internal fun detect(text: String): List<LinkRange> {
        if (text.isBlank()) return emptyList()
        return HTTP_URL_REGEX.findAll(text).mapNotNull { match ->
            val rawUrl = match.value
            val url = rawUrl.trimEnd(*TRAILING_PUNCTUATION)
            if (url.isBlank() || url.length > 2048) {
                null
            } else {
                val trailingTrimmed = rawUrl.length - url.length
                val endExclusive = match.range.last + 1 - trailingTrimmed
                if (endExclusive <= match.range.first) {
                    null
                } else {
                    LinkRange(
                        url = url,
                        start = match.range.first,
                        endExclusive = endExclusive
                    )
                }
            }
        }.toList()
    }

    internal fun bind(
        view: TextView,
        text: String,
        linkColor: Int,
        onOpenHttpUrl: (String) -> Unit
    ) {
        // With no links the plain text and a null listener also clear spans and the touch listener
        // left by an earlier bind of the same view.
        val links = detect(text)
        if (links.isEmpty()) {
            view.text = text
            view.setOnTouchListener(null)
            return
        }

        val spannable = SpannableString(text)
        links.forEach { link ->
            spannable.setSpan(
                ChatHttpClickableSpan(link.url, linkColor, onOpenHttpUrl),
                link.start,
                link.endExclusive,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.text = spannable
        // Keeps the text background unchanged when the text is touched.
        view.highlightColor = Color.TRANSPARENT

        // Pixel distance a finger may drift from the press point before the press stops counting
        // as a tap.
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        var activeSpan: ChatHttpClickableSpan? = null
        var downX = 0f
        var downY = 0f

        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Consumes the gesture only when the press lands on a link; presses on plain text
                // return false.
                MotionEvent.ACTION_DOWN -> {
                    val span = spanAt(view, event)
                    activeSpan = span
                    downX = event.x
                    downY = event.y
                    span != null
                }
                // A click needs the release to hit a span with the same URL as the pressed one;
                // the event is consumed whenever a span was pressed, even if no click follows.
                MotionEvent.ACTION_UP -> {
                    val span = activeSpan
                    activeSpan = null
                    if (span != null) {
                        val currentSpan = spanAt(view, event)
                        if (currentSpan?.url == span.url) {
                            span.onClick(view)
                        }
                        true
                    } else {
                        false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val span = activeSpan
                    if (span == null) {
                        false
                    } else {
                        // Example: with a slop of 16 px, a press at (100, 50) moved to (118, 50)
                        // drifts 18 px, so the tap is dropped and the later events return false.
                        val moved = abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop
                        if (moved) {
                            activeSpan = null
                        } else {
                            val currentSpan = spanAt(view, event)
                            if (currentSpan?.url != span.url) activeSpan = null
                        }
                        true
                    }
                }
                // A cancelled gesture never clicks; it is consumed only if a link was being
                // pressed.
                MotionEvent.ACTION_CANCEL -> {
                    val hadSpan = activeSpan != null
                    activeSpan = null
                    hadSpan
                }
                else -> activeSpan != null
            }
        }
    }

    /**
     * Removes padding and adds scroll to turn view coordinates into layout coordinates, then finds
     * the line and character offset; returns null when the text has no spans, the layout is not
     * ready, or the touch is above, below or beside the drawn text of that line.
     */
    private fun spanAt(view: TextView, event: MotionEvent): ChatHttpClickableSpan? {
        val spanned = view.text as? Spanned ?: return null
        if (spanned.isEmpty()) return null
        val layout = view.layout ?: return null
        val x = event.x - view.totalPaddingLeft + view.scrollX
        val y = event.y - view.totalPaddingTop + view.scrollY
        if (y < 0f || y > layout.height) return null

        val line = layout.getLineForVertical(y.toInt().coerceIn(0, max(layout.height, 1) - 1))
        // Ordering the two line ends keeps the bounds check valid whichever one is larger.
        val lineLeft = minOf(layout.getLineLeft(line), layout.getLineRight(line))
        val lineRight = maxOf(layout.getLineLeft(line), layout.getLineRight(line))
        if (x < lineLeft || x > lineRight) return null

        // Clamping to the last character index keeps the span lookup inside the text, including a
        // touch past the final glyph.
        val offset = layout.getOffsetForHorizontal(line, x).coerceIn(0, max(spanned.length - 1, 0))
        // Fall back to the preceding character so taps on a link's last glyph still hit it
        return spanned.getSpans(offset, offset, ChatHttpClickableSpan::class.java).firstOrNull()
            ?: if (offset > 0) {
                spanned.getSpans(offset - 1, offset - 1, ChatHttpClickableSpan::class.java).firstOrNull()
            } else {
                null
            }
    }

    /**
     * url stays public so the touch listener can check that press and release hit the same link.
     */
    private class ChatHttpClickableSpan(
        val url: String,
        private val linkColor: Int,
        private val onOpenHttpUrl: (String) -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            onOpenHttpUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = true
        }
    }
}
