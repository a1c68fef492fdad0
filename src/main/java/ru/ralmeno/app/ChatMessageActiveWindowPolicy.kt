/*
 * Decides when and how to trim the in-memory chat list down to its newest server messages, meaning
 * those with id > 0. shouldSchedule allows compaction only when the server count exceeds a trigger
 * and the UI is idle near the bottom. compact then keeps the last N server messages plus any
 * protected ids, reports how many were removed, and records whether older history lies beyond the
 * window. legacyWindow supplies smaller trigger/retain pairs, with the media pair smaller than the
 * text pair. Because the trigger sits above the retain count (140 vs 100 by default), compaction
 * does not refire on every new message.
 */
package ru.ralmeno.app

object ChatMessageActiveWindowPolicy {
    const val DEFAULT_RETAIN_SERVER_MESSAGES = 100
    const val DEFAULT_COMPACT_TRIGGER_SERVER_MESSAGES = 140
    const val DEFAULT_COMPACT_DELAY_MS = 700L

    internal const val LEGACY_TEXT_RETAIN_SERVER_MESSAGES = 70
    internal const val LEGACY_TEXT_COMPACT_TRIGGER_SERVER_MESSAGES = 110
    internal const val LEGACY_MEDIA_RETAIN_SERVER_MESSAGES = 50
    internal const val LEGACY_MEDIA_COMPACT_TRIGGER_SERVER_MESSAGES = 80

    internal data class CompactResult<T>(
        val messages: List<T>,
        val removedServerMessages: Int,
        val retainedServerMessages: Int,
        val hasMoreOlder: Boolean
    ) {
        val compacted: Boolean get() = removedServerMessages > 0
    }

    /**
     * Every condition must hold, and the trigger is floored at 1. With the default trigger, 141
     * server messages near the bottom and nothing pending returns true, while 140 returns false.
     */
    internal fun shouldSchedule(
        serverMessageCount: Int,
        nearBottom: Boolean,
        olderMessagesLoading: Boolean,
        scrollAnimationRunning: Boolean,
        imeLayoutAdjustmentPending: Boolean,
        editingMessage: Boolean,
        pendingHighlightMessage: Boolean,
        triggerServerMessages: Int = DEFAULT_COMPACT_TRIGGER_SERVER_MESSAGES
    ): Boolean = serverMessageCount > triggerServerMessages.coerceAtLeast(1) &&
        nearBottom &&
        !olderMessagesLoading &&
        !scrollAnimationRunning &&
        !imeLayoutAdjustmentPending &&
        !editingMessage &&
        !pendingHighlightMessage

    /**
     * Order is preserved because the result is a filter of the input. Example: 150 server
     * messages, 3 local messages, retain 100, and one protected id among the oldest 50 keeps 101
     * server messages and 3 local ones, with 49 removed and hasMoreOlder true.
     */
    internal fun <T> compact(
        messages: List<T>,
        idOf: (T) -> Long,
        retainServerMessages: Int = DEFAULT_RETAIN_SERVER_MESSAGES,
        protectedServerMessageIds: Set<Long> = emptySet(),
        existingHasMoreOlder: Boolean
    ): CompactResult<T> {
        val retain = retainServerMessages.coerceAtLeast(1)
        val serverMessages = messages.filter { idOf(it) > 0L }
        // At or below the retain count, the input list is returned as is and nothing is removed.
        if (serverMessages.size<= retain) {
            return CompactResult(
                messages = messages,
                removedServerMessages = 0,
                retainedServerMessages = serverMessages.size,
                hasMoreOlder = existingHasMoreOlder
            )
        }

        val keepIds = buildSet {
            serverMessages.takeLast(retain).forEach { add(idOf(it)) }
            protectedServerMessageIds.forEach { if (it > 0L) add(it) }
        }
        // Local (non-server) messages are always kept
        val compacted = messages.filter { message ->
            val id = idOf(message)
            id <= 0L || id in keepIds
        }
        val retainedServer = compacted.count { idOf(it) > 0L }
        // Removal is counted from what actually survived, so protected ids kept outside the tail
        // lower the removed count.
        val removed = (serverMessages.size - retainedServer).coerceAtLeast(0)
        return CompactResult(
            messages = compacted,
            removedServerMessages = removed,
            retainedServerMessages = retainedServer,
            hasMoreOlder = existingHasMoreOlder || removed > 0
        )
    }

    internal fun legacyWindow(hasRenderableMedia: Boolean): LegacyWindow = if (hasRenderableMedia) {
        LegacyWindow(
            triggerServerMessages = LEGACY_MEDIA_COMPACT_TRIGGER_SERVER_MESSAGES,
            retainServerMessages = LEGACY_MEDIA_RETAIN_SERVER_MESSAGES
        )
    } else {
        LegacyWindow(
            triggerServerMessages = LEGACY_TEXT_COMPACT_TRIGGER_SERVER_MESSAGES,
            retainServerMessages = LEGACY_TEXT_RETAIN_SERVER_MESSAGES
        )
    }

    internal data class LegacyWindow(
        val triggerServerMessages: Int,
        val retainServerMessages: Int
    )
}
