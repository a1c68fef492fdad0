/*
 * Finds @-mentions and http(s) links in chat message text and turns them into interactive spans on
 * a TextView. detectMentions merges explicit mentions, known participants and contacts into one
 * candidate list keyed by token, matches them in the text longest first, then falls back to a
 * generic @word pattern; detectLinks then finds URLs that do not overlap any mention. bind calls
 * both, attaches a pill-drawing ChatMentionInlineSpan per mention and a ChatHttpClickableSpan per
 * link, and installs a touch listener that routes taps to them. Each ChatMentionInlineSpan may
 * start an avatar load on the given scope and redraws the view when the bitmap arrives.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ReplacementSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ChatMessageMentionController {
    private val MENTION_TOKEN_REGEX =
        Regex("""(?<![\p{L}\p{N}_@])@([\p{L}\p{N}_]+)(?=$|[^\p{L}\p{N}_@])""")
    /**
     * Case-insensitive http or https URL that runs until whitespace, an angle bracket or any kind
     * of bracket, so a URL wrapped in parentheses stops before the closing one.
     */
    private val HTTP_URL_REGEX =
        Regex("""https?://[^\s<>()\[\]{}]+""", RegexOption.IGNORE_CASE)

    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', '!', '?', ':', ';', ')', ']', '}')

    /**
     * A mention found in the text, covering characters start until endExclusive of the message
     * string.
     */
    data class MentionRange(
        val mention: ChatNativeApiClient.Mention,
        val start: Int,
        val endExclusive: Int,
    )

    /**
     * Uses the same character class as the lookarounds of MENTION_TOKEN_REGEX; null stands for the
     * start or end of the text and always counts as a boundary.
     */
    private fun isBoundary(character: Char?): Boolean {
        if (character == null) return true
        return !(Character.isLetterOrDigit(character) || character == '_' || character == '@')
    }

    /**
     * Returns non-overlapping mention ranges sorted by start; an empty or blank text gives an
     * empty list.
     */
    internal fun detectMentions(
        text: String,
        mentions: List<ChatNativeApiClient.Mention>,
        knownParticipants: List<ChatNativeApiClient.MentionParticipant> = emptyList(),
        contacts: List<ChatContact> = emptyList(),
    ): List<MentionRange> {
        if (text.isBlank()) return emptyList()

        // Lookup tables keyed by positive userId or by lowercased name with any leading @ removed;
        // putIfAbsent means the first source to register a key wins.
        val avatarByUserId = mutableMapOf<Long, String>()
        val avatarByName = mutableMapOf<String, String>()
        val userIdByName = mutableMapOf<String, Long>()

        // Skips non-positive userIds and blank names or avatars, so placeholder values never
        // shadow a real entry registered later.
        fun registerLookup(userId: Long, name: String, avatarUrl: String) {
            val cleanName = name.trim().removePrefix("@").trim()
            val cleanAvatar = avatarUrl.trim()

            if (userId > 0L && cleanAvatar.isNotBlank()) {
                avatarByUserId.putIfAbsent(userId, cleanAvatar)
            }
            if (cleanName.isNotBlank()) {
                val key = cleanName.lowercase()
                if (userId > 0L) {
                    userIdByName.putIfAbsent(key, userId)
                }
                if (cleanAvatar.isNotBlank()) {
                    avatarByName.putIfAbsent(key, cleanAvatar)
                }
            }
        }

        // Registration order sets priority: participants first, then each contact by username and
        // then display name, then the explicit mentions, whose own data only fills keys still
        // empty.
        knownParticipants.forEach { participant ->
            registerLookup(participant.userId, participant.name, participant.avatarUrl)
        }
        contacts.forEach { contact ->
            registerLookup(contact.userId, contact.username, contact.avatarUrl)
            registerLookup(contact.userId, contact.name, contact.avatarUrl)
        }
        mentions.forEach { mention ->
            val tokenName = mention.token.trim().removePrefix("@").trim()
            registerLookup(mention.userId, mention.name, mention.avatarUrl)
            if (tokenName.isNotBlank()) {
                registerLookup(mention.userId, tokenName, mention.avatarUrl)
            }
        }

        // Fills a missing userId by name and then by token, and a missing avatar by userId, name,
        // then token; the original instance is returned when nothing changed.
        fun enrichMention(m: ChatNativeApiClient.Mention): ChatNativeApiClient.Mention {
            val cleanName = m.name.trim().removePrefix("@").trim()
            val cleanTokenName = m.token.trim().removePrefix("@").trim()
            val resolvedUserId = when {
                m.userId > 0L -> m.userId
                else -> userIdByName[cleanName.lowercase()]
                    ?: userIdByName[cleanTokenName.lowercase()]
                    ?: 0L
            }
            val resolvedAvatar = when {
                m.avatarUrl.isNotBlank() -> m.avatarUrl.trim()
                else -> (if (resolvedUserId > 0L) avatarByUserId[resolvedUserId] else null)
                    ?: avatarByName[cleanName.lowercase()]
                    ?: avatarByName[cleanTokenName.lowercase()]
                    ?: ""
            }
            return if (resolvedUserId == m.userId && resolvedAvatar == m.avatarUrl) m else m.copy(
                userId = resolvedUserId,
                avatarUrl = resolvedAvatar
            )
        }

        // Builds every token that may appear in the text; explicit mentions come first, so on a
        // tie in the later merge they remain the stored entry.
        val rawCandidates = buildList {
            mentions.forEach { mention ->
                val cleanToken = when {
                    // A token without @ gets one prefixed; a blank token falls back to the name,
                    // e.g. token "" with name "Bob" becomes "@Bob".
                    mention.token.startsWith("@") -> mention.token.trim()
                    mention.token.isNotBlank() -> "@${mention.token.trim()}"
                    mention.name.isNotBlank() -> "@${mention.name.trim().removePrefix("@").trim()}"
                    else -> ""
                }
                val cleanName = when {
                    mention.name.isNotBlank() -> mention.name.trim().removePrefix("@").trim()
                    else -> cleanToken.removePrefix("@").trim()
                }
                // Drops candidates whose token is just "@", which would otherwise match every @ in
                // the text.
                if (cleanToken.length > 1) {
                    add(
                        mention.copy(
                            name = cleanName,
                            token = cleanToken
                        )
                    )
                }
            }
            knownParticipants.forEach { participant ->
                val cleanName = participant.name.trim().removePrefix("@").trim()
                if (cleanName.isNotBlank()) {
                    add(
                        ChatNativeApiClient.Mention(
                            userId = participant.userId,
                            name = cleanName,
                            token = "@$cleanName",
                            avatarUrl = participant.avatarUrl.trim()
                        )
                    )
                }
            }
            // distinct avoids adding the same token twice when username and display name are
            // identical.
            contacts.forEach { contact ->
                val cleanUsername = contact.username.trim().removePrefix("@").trim()
                val cleanName = contact.name.trim().removePrefix("@").trim()
                listOf(cleanUsername, cleanName)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .forEach { clean ->
                        add(
                            ChatNativeApiClient.Mention(
                                userId = contact.userId,
                                name = clean,
                                token = "@$clean",
                                avatarUrl = contact.avatarUrl.trim()
                            )
                        )
                    }
            }
        }

        // Merges candidates whose tokens differ only in case; insertion order is kept, so the
        // first spelling seen is the key.
        val deduplicated = linkedMapOf<String, ChatNativeApiClient.Mention>()
        rawCandidates.forEach { raw ->
            val candidate = enrichMention(raw)
            val token = candidate.token.lowercase()
            val existing = deduplicated[token]
            if (existing == null) {
                deduplicated[token] = candidate
            } else {
                // Аватарка весит больше, чем известный userId
                val candidateHasAvatar = candidate.avatarUrl.isNotBlank()
                val candidateHasUserId = candidate.userId > 0L
                val existingHasAvatar = existing.avatarUrl.isNotBlank()
                val existingHasUserId = existing.userId > 0L
                // Example: existing has userId 5 and no avatar (score 1), candidate has an avatar
                // and userId 0 (score 2); the candidate wins, but the merged entry keeps userId 5
                // and the candidate's avatar. Equal scores keep the existing entry.
                val candidateScore =
                    (if (candidateHasAvatar) 2 else 0) + (if (candidateHasUserId) 1 else 0)
                val existingScore =
                    (if (existingHasAvatar) 2 else 0) + (if (existingHasUserId) 1 else 0)
                val bestCandidate = if (candidateScore > existingScore) candidate else existing
                val mergedAvatar = when {
                    existingHasAvatar -> existing.avatarUrl
                    else -> candidate.avatarUrl
                }
                val mergedUserId = when {
                    existingHasUserId -> existing.userId
                    else -> candidate.userId
                }
                val mergedName = when {
                    bestCandidate.name.isNotBlank() -> bestCandidate.name
                    existing.name.isNotBlank() -> existing.name
                    else -> candidate.name
                }
                deduplicated[token] = bestCandidate.copy(
                    userId = mergedUserId,
                    name = mergedName,
                    avatarUrl = mergedAvatar,
                )
            }
        }

        // Longer tokens claim their text first, so "@Anna Maria" is matched before "@Anna" can
        // take its first part, since the space after "@Anna" is a boundary.
        val sortedCandidates =
            deduplicated.values
                .filter { it.token.length > 1 }
                .sortedByDescending { it.token.length }

        val result = mutableListOf<MentionRange>()
        // Marks characters already taken by a mention, shared by the token pass and the regex
        // fallback so ranges never overlap.
        val occupied = BooleanArray(text.length)

        sortedCandidates.forEach { mention ->
            val token = mention.token
            var fromIndex = 0

            // Scans every occurrence of the token case-insensitively, so "@bob" in the text
            // matches a candidate token "@Bob".
            while (fromIndex <= text.length - token.length) {
                val index = text.indexOf(token, fromIndex, ignoreCase = true)
                if (index < 0) break

                val end = index + token.length
                val before = if (index > 0) text[index - 1] else null
                val after = if (end < text.length) text[end] else null
                val overlaps =
                    (index until end).any { i -> occupied[i] }

                // A hit is kept only if it touches no earlier range and sits between boundaries,
                // so "@bob" inside "@bobby" or "x@bob" is rejected.
                if (!overlaps && isBoundary(before) && isBoundary(after)) {
                    for (i in index until end) occupied[i] = true
                    result += MentionRange(mention = mention, start = index, endExclusive = end)
                }

                // Jumps past the whole hit whether or not it was accepted; coerceAtLeast(1)
                // guarantees progress even for an empty token.
                fromIndex = index + token.length.coerceAtLeast(1)
            }
        }

        // Fallback for @words that matched no known candidate; the name goes through the same
        // lookups, so a known name in an unknown spelling can still get a userId and avatar.
        MENTION_TOKEN_REGEX.findAll(text).forEach { match ->
            val start = match.range.first
            val end = match.range.last + 1
            val overlaps = (start until end).any { i -> occupied[i] }
            // A regex match that overlaps even one already claimed character is skipped entirely
            // rather than trimmed.
            if (overlaps) return@forEach

            for (i in start until end) occupied[i] = true
            val rawName = match.groupValues[1].trim()
            val fallbackMention = enrichMention(
                ChatNativeApiClient.Mention(
                    userId = 0L,
                    name = rawName,
                    token = "@$rawName",
                    avatarUrl = "",
                )
            )
            result += MentionRange(mention = fallbackMention, start = start, endExclusive = end)
        }

        // Token matches are added per candidate, not by position, so this sort restores text
        // order.
        return result.sortedBy { it.start }
    }

    /**
     * Returns URL ranges in text order, excluding any URL that overlaps a mention range.
     */
    private fun detectLinks(text: String, mentionRanges: List<MentionRange>): List<ChatMessageHttpLinkController.LinkRange> {
        if (text.isBlank()) return emptyList()

        val occupied = BooleanArray(text.length)
        // coerceAtMost keeps a range whose end exceeds the text length from indexing past the
        // array.
        mentionRanges.forEach { range ->
            for (i in range.start until range.endExclusive.coerceAtMost(text.length)) {
                occupied[i] = true
            }
        }

        return HTTP_URL_REGEX.findAll(text).mapNotNull { match ->
            val raw = match.value
            val url = raw.trimEnd(*TRAILING_PUNCTUATION)
            // URLs longer than 2048 characters after trimming are not linked.
            if (url.isBlank() || url.length > 2048) {
                return@mapNotNull null
            }

            val trimmedCount = raw.length - url.length
            val start = match.range.first
            // The end moves back by the number of trimmed characters, so the span covers only the
            // kept URL: a raw match ending in "." at index 30 gives endExclusive 30 instead of 31.
            val endExclusive = (match.range.last + 1 - trimmedCount)
            if (endExclusive <= start) {
                return@mapNotNull null
            }

            val overlapsMention = (start until endExclusive.coerceAtMost(text.length)).any { i ->
                occupied[i]
            }
            // A link sharing any character with a mention is dropped whole; mentions take
            // priority.
            if (overlapsMention) {
                return@mapNotNull null
            }

            ChatMessageHttpLinkController.LinkRange(
                url = url,
                start = start,
                endExclusive = endExclusive,
            )
        }.toList()
    }

    /**
     * Вставляет инлайн-спаны упоминаний и HTTP-ссылок.
     */
    fun bind(
        view: TextView,
        text: String,
        mentions: List<ChatNativeApiClient.Mention>,
        knownParticipants: List<ChatNativeApiClient.MentionParticipant> = emptyList(),
        contacts: List<ChatContact> = emptyList(),
        currentUserId: Long,
        linkColor: Int,
        accentColor: Int,
        coroutineScope: CoroutineScope?,
        onOpenMention: (Long, String, String, View) -> Unit,
        onOpenHttpUrl: (String) -> Unit,
    ) {
        // Mentions are detected first because link detection needs their ranges to avoid overlaps.
        val mentionRanges = detectMentions(text, mentions, knownParticipants, contacts)
        val linkRanges = detectLinks(text, mentionRanges)
        if (mentionRanges.isEmpty() && linkRanges.isEmpty()) {
            view.text = text
            // Снимаем наш touch-listener.
            view.setOnTouchListener(null)
            return
        }

        // Spans are applied to a copy of the text; the caller's string is unchanged.
        val rendered = SpannableString(text)
        val density = view.context.resources.displayMetrics.density
        // Spans and click callbacks hold the view only weakly; if it has been collected, a mention
        // click does nothing and the avatar redraw is skipped.
        val viewRef = WeakReference(view)

        mentionRanges.forEach { range ->
            val isSelf = range.mention.userId == currentUserId && currentUserId > 0L
            rendered.setSpan(
                ChatMentionInlineSpan(
                    context = view.context,
                    scope = coroutineScope,
                    viewRef = viewRef,
                    mention = range.mention,
                    isSelf = isSelf,
                    accentColor = accentColor,
                    density = density,
                    onClick = {
                        viewRef.get()?.let { tv ->
                            onOpenMention(
                                range.mention.userId,
                                range.mention.name,
                                range.mention.avatarUrl,
                                tv,
                            )
                        }
                    },
                ),
                range.start,
                range.endExclusive,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Links never overlap mentions, so these spans never share characters with the mention
        // spans.
        linkRanges.forEach { link ->
            rendered.setSpan(
                ChatHttpClickableSpan(
                    url = link.url,
                    linkColor = linkColor,
                    onOpenHttpUrl = onOpenHttpUrl,
                ),
                link.start,
                link.endExclusive,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.text = rendered
        // Removes the selection highlight the TextView would otherwise draw over a pressed
        // clickable span.
        view.highlightColor = Color.TRANSPARENT

        // Собственный listener клика по нашим span.
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        // Touch state lives in this closure, so each bind call gets its own tracking for the
        // pressed span and the down position.
        var activeMentionSpan: ChatMentionInlineSpan? = null
        var activeLinkSpan: ChatHttpClickableSpan? = null
        var downX = 0f
        var downY = 0f

        // Maps a touch point to a text offset and returns the mention span there, or null when the
        // touch is outside the drawn text.
        fun mentionSpanAt(event: MotionEvent): ChatMentionInlineSpan? {
            val spanned = view.text as? Spanned ?: return null
            if (spanned.isEmpty()) return null

            val layout = view.layout ?: return null
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll.
            val x = event.x - view.totalPaddingLeft + view.scrollX
            val y = event.y - view.totalPaddingTop + view.scrollY
            if (y < 0f || y > layout.height) return null

            val line = layout.getLineForVertical(
                y.toInt().coerceIn(0, (layout.height - 1).coerceAtLeast(0)),
            )
            val lineLeft = minOf(layout.getLineLeft(line), layout.getLineRight(line))
            val lineRight = maxOf(layout.getLineLeft(line), layout.getLineRight(line))
            // Rejects taps in the empty area left or right of a short line; min and max handle
            // lines of either text direction.
            if (x < lineLeft || x > lineRight) return null

            // getOffsetForHorizontal can return the offset just after the last character, so it is
            // clamped into the text.
            val offset = layout
                .getOffsetForHorizontal(line, x)
                .coerceIn(0, (spanned.length - 1).coerceAtLeast(0))
            spanned.getSpans(offset, offset, ChatMentionInlineSpan::class.java)
                .firstOrNull()
                ?.let { return it }

            // The nearest offset can fall on the span's end when tapping its right half, so the
            // character before is checked too.
            return if (offset > 0) {
                spanned.getSpans(offset - 1, offset - 1, ChatMentionInlineSpan::class.java)
                    .firstOrNull()
            } else {
                null
            }
        }

        // Same hit test as mentionSpanAt, but for link spans.
        fun linkSpanAt(event: MotionEvent): ChatHttpClickableSpan? {
            val spanned = view.text as? Spanned ?: return null
            if (spanned.isEmpty()) return null

            val layout = view.layout ?: return null
            val x = event.x - view.totalPaddingLeft + view.scrollX
            val y = event.y - view.totalPaddingTop + view.scrollY
            if (y < 0f || y > layout.height) return null

            val line = layout.getLineForVertical(
                y.toInt().coerceIn(0, (layout.height - 1).coerceAtLeast(0)),
            )
            val lineLeft = minOf(layout.getLineLeft(line), layout.getLineRight(line))
            val lineRight = maxOf(layout.getLineLeft(line), layout.getLineRight(line))
            if (x < lineLeft || x > lineRight) return null

            val offset = layout
                .getOffsetForHorizontal(line, x)
                .coerceIn(0, (spanned.length - 1).coerceAtLeast(0))
            spanned.getSpans(offset, offset, ChatHttpClickableSpan::class.java)
                .firstOrNull()
                ?.let { return it }

            return if (offset > 0) {
                spanned.getSpans(offset - 1, offset - 1, ChatHttpClickableSpan::class.java)
                    .firstOrNull()
            } else {
                null
            }
        }

        // A tap fires only if DOWN and UP land on the same span and the finger never moved beyond
        // the touch slop in between.
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    activeMentionSpan = mentionSpanAt(event)
                    // Mentions win when both could be found at the same point.
                    activeLinkSpan = if (activeMentionSpan == null) linkSpanAt(event) else null
                    if (activeMentionSpan != null || activeLinkSpan != null) {
                        downX = event.x
                        downY = event.y
                        // Returning true on DOWN is what makes the listener receive the following
                        // MOVE and UP events; returning false leaves the touch to the TextView.
                        true
                    } else {
                        false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val mentionSpan = activeMentionSpan
                    val linkSpan = activeLinkSpan
                    activeMentionSpan = null
                    activeLinkSpan = null
                    when {
                        // Mention spans are compared by identity, links by URL, so lifting the
                        // finger over a different span fires nothing.
                        mentionSpan != null && mentionSpanAt(event) === mentionSpan -> {
                            mentionSpan.performClick()
                            true
                        }
                        linkSpan != null && linkSpanAt(event)?.url == linkSpan.url -> {
                            linkSpan.onClick(view)
                            true
                        }
                        // The gesture is still consumed when it started on a span but ended
                        // elsewhere, so nothing else reacts to it.
                        mentionSpan != null || linkSpan != null -> true
                        else -> false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (activeMentionSpan == null && activeLinkSpan == null) {
                        false
                    } else {
                        if (
                            kotlin.math.abs(event.x - downX) > touchSlop ||
                            kotlin.math.abs(event.y - downY) > touchSlop
                        ) {
                            // Moving past the slop turns the press into a drag: the target is
                            // cleared, yet the rest of the gesture is still consumed here.
                            activeMentionSpan = null
                            activeLinkSpan = null
                        }
                        true
                    }
                }
                // Consumes the cancel only when a span was pressed, after dropping the pressed
                // state.
                MotionEvent.ACTION_CANCEL -> {
                    val hadTarget = activeMentionSpan != null || activeLinkSpan != null
                    activeMentionSpan = null
                    activeLinkSpan = null
                    hadTarget
                }
                else -> activeMentionSpan != null || activeLinkSpan != null
            }
        }
    }

    /**
     * Draws a mention as a rounded pill holding an avatar or initial followed by the token text,
     * and replaces the underlying characters in layout.
     */
    class ChatMentionInlineSpan(
        context: Context,
        private val scope: CoroutineScope?,
        val viewRef: WeakReference<TextView>,
        val mention: ChatNativeApiClient.Mention,
        private val isSelf: Boolean,
        private val accentColor: Int,
        private val density: Float,
        private val onClick: () -> Unit,
    ) : ReplacementSpan() {

        /**
         * All dimensions are given in dp and converted to pixels with the display density.
         */
        private val paddingLeft = 2.5f * density
        private val paddingRight = 6f * density
        private val paddingTop = 1.5f * density
        private val paddingBottom = 1.5f * density
        private val avatarSize = 20f * density
        private val avatarGap = 4.5f * density
        private val cornerRadius = 5f * density

        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isSelf) {
                Color.argb(90, 127, 146, 255)
            } else {
                Color.argb(100, 81, 208, 255)
            }
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
        }

        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isSelf) {
                Color.argb(56, 127, 146, 255)
            } else {
                Color.argb(40, 81, 208, 255)
            }
            style = Paint.Style.FILL
        }

        private val avatarBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(45, 255, 255, 255)
            style = Paint.Style.FILL
        }

        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            color = if (isSelf) {
                Color.rgb(185, 197, 255)
            } else {
                Color.rgb(81, 208, 255)
            }
        }

        private val initialPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            color = Color.rgb(240, 246, 255)
            textAlign = Paint.Align.CENTER
        }

        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * Initial shown when no avatar is available: the first letter or digit of the name, or of
         * the token when the name is blank, e.g. "_bob" gives "B"; with no letter it takes the
         * first character, and with nothing left a bullet.
         */
        private val initialLetter = mention.name
            .trim()
            .removePrefix("@")
            .trim()
            .ifBlank { mention.token.trim().removePrefix("@").trim() }
            .let { clean -> clean.firstOrNull { it.isLetterOrDigit() } ?: clean.firstOrNull() ?: '•' }
            .uppercaseChar()
            .toString()

        /**
         * Set in init from the cache or, later, on the main thread after the async load; draw
         * reads it every time.
         */
        var avatarBitmap: Bitmap? = null
            private set
        private var loadAttempted = false

        init {
            val url = mention.avatarUrl.trim()
            if (url.isNotBlank()) {
                // A cached bitmap is used immediately so the first draw can show the avatar
                // without a load.
                val cached = ImageLoader.peekCircleMemory(url, 20)
                if (cached != null && !cached.isRecycled) {
                    avatarBitmap = cached
                    loadAttempted = true
                } else if (scope != null) {
                    loadAttempted = true
                    scope.launch {
                        val loaded = ImageLoader.loadCircleBitmap(
                            context.applicationContext,
                            url,
                            20,
                        )
                        if (loaded != null && !loaded.isRecycled) {
                            // The field is written on the main thread, where drawing happens;
                            // postInvalidate then triggers a redraw with the avatar.
                            withContext(Dispatchers.Main) {
                                avatarBitmap = loaded
                                viewRef.get()?.postInvalidate()
                            }
                        }
                    }
                }
            }
        }

        fun performClick() {
            onClick()
        }

        /**
         * Reserves the pill's width and, when given font metrics, enlarges the line height so the
         * pill fits.
         */
        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            textPaint.textSize = paint.textSize
            // Must equal the text used in draw, otherwise the drawn pill would not match the
            // reserved width; the token text is drawn rather than the characters from the message,
            // so its casing follows the token.
            val displayToken = if (mention.token.startsWith("@")) mention.token
                else "@${mention.name.trim().removePrefix("@")}"
            val textWidth = textPaint.measureText(displayToken)
            // At density 2 the total is 5 + 40 + 9 + textWidth + 12 = 66 px plus the text width.
            val total = paddingLeft + avatarSize + avatarGap + textWidth + paddingRight

            if (fm != null) {
                val pillHeight = (avatarSize + paddingTop + paddingBottom).toInt()
                val fontHeight = fm.descent - fm.ascent
                // The missing height is split between ascent and descent, with the odd pixel going
                // below: extra 5 lowers ascent and top by 2 and raises descent and bottom by 3.
                if (fontHeight < pillHeight) {
                    val extra = pillHeight - fontHeight
                    fm.ascent -= extra / 2
                    fm.top -= extra / 2
                    fm.descent += (extra + 1) / 2
                    fm.bottom += (extra + 1) / 2
                }
            }
            // Rounded up so the reserved width never cuts off the pill's right edge.
            return kotlin.math.ceil(total.toDouble()).toInt()
        }

        @Suppress("UNUSED_PARAMETER")
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            // Text size follows the paint of the TextView at each draw, so the pill scales with
            // the view's text size.
            textPaint.textSize = paint.textSize
            initialPaint.textSize = avatarSize * 0.58f

            val displayToken = if (mention.token.startsWith("@")) mention.token
                else "@${mention.name.trim().removePrefix("@")}"
            val textWidth = textPaint.measureText(displayToken)
            val pillWidth = paddingLeft + avatarSize + avatarGap + textWidth + paddingRight
            val pillHeight = avatarSize + paddingTop + paddingBottom
            // The pill and avatar are centered on the middle of the line box, not on the baseline
            // y.
            val textCenterY = (top + bottom) / 2f
            val pillTop = textCenterY - pillHeight / 2f
            val pillBottom = pillTop + pillHeight

            // Insetting by half the stroke width keeps the outline inside the reserved area
            // instead of clipping at its edges.
            val strokeHalf = strokePaint.strokeWidth / 2f
            val pillRect = RectF(
                x + strokeHalf,
                pillTop + strokeHalf,
                x + pillWidth - strokeHalf,
                pillBottom - strokeHalf,
            )
            canvas.drawRoundRect(pillRect, cornerRadius, cornerRadius, bgPaint)
            canvas.drawRoundRect(pillRect, cornerRadius, cornerRadius, strokePaint)

            val avatarLeft = x + paddingLeft
            val avatarTop = textCenterY - avatarSize / 2f
            val avatarRect = RectF(avatarLeft, avatarTop, avatarLeft + avatarSize, avatarTop + avatarSize)
            val avRadius = avatarSize / 2f

            val bmp = avatarBitmap
            // A recycled bitmap cannot be drawn, so it falls back to the circle with the initial.
            if (bmp != null && !bmp.isRecycled) {
                val src = android.graphics.Rect(0, 0, bmp.width, bmp.height)
                canvas.drawBitmap(bmp, src, avatarRect, bitmapPaint)
            } else {
                canvas.drawCircle(avatarLeft + avRadius, avatarTop + avRadius, avRadius, avatarBgPaint)
                // Shifting by half of ascent plus descent centers the glyph vertically on the
                // avatar's center.
                val textY = avatarTop + avRadius - (initialPaint.descent() + initialPaint.ascent()) / 2f
                canvas.drawText(initialLetter, avatarLeft + avRadius, textY, initialPaint)
            }

            // The token starts after the left padding, avatar and gap, matching the width computed
            // in getSize.
            canvas.drawText(
                displayToken,
                x + paddingLeft + avatarSize + avatarGap,
                textCenterY - (textPaint.descent() + textPaint.ascent()) / 2f,
                textPaint,
            )
        }
    }

    /**
     * Link span whose click is triggered from the touch listener in bind, which passes on the
     * trimmed URL.
     */
    private class ChatHttpClickableSpan(
        val url: String,
        private val linkColor: Int,
        private val onOpenHttpUrl: (String) -> Unit,
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            onOpenHttpUrl(url)
        }

        /**
         * Colors and underlines the link text; the other drawing properties come from the
         * TextView.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = true
        }
    }
}
