/*
 * Keeps a bounded window over one target's message list, where messages with a positive id count
 * as server messages and the rest are treated as local. Only the active target has a window, and
 * onTargetChanged drops it whenever the target changes. Every bounded result is built by select,
 * which both filters the visible list and records the new WindowState. presentationFor realigns
 * that state to the current list, and the shift and paging methods start from it. After release no
 * target is owned, so the methods return the full list, null or false.
 */
package ru.ralmeno.app

internal class ChatLegacyHistoryWindowCoordinator<Target, Message>(
    private val idOf: (Message) -> Long
) {
    /**
     * omittedOlder and omittedNewer count hidden server messages before and after the slice, and
     * retainedServerMessages counts the visible ones, which can exceed the window size when
     * protected ids fall outside it.
     */
    data class Projection<Message>(
        val messages: List<Message>,
        val omittedOlder: Int,
        val omittedNewer: Int,
        val retainedServerMessages: Int
    ) {
        val bounded: Boolean get() = omittedOlder > 0 || omittedNewer > 0
    }

    /**
     * The window is remembered by its size and the ids of its first and last server messages so it
     * can be found again after messages are inserted or removed; the omitted counts are positions
     * as of the last select.
     */
    private data class WindowState(
        val retainServerMessages: Int,
        val firstServerMessageId: Long,
        val lastServerMessageId: Long,
        val omittedOlder: Int,
        val omittedNewer: Int
    )

    /**
     * Once set, owns is false for every target and onTargetChanged ignores all calls.
     */
    private var released = false
    private var activeTarget: Target? = null
    private var windowState: WindowState? = null

    /**
     * Passing the same target keeps the window, while any other value, including null, discards
     * it.
     */
    internal fun onTargetChanged(target: Target?) {
        if (released || activeTarget == target) return
        activeTarget = target
        windowState = null
    }

    internal fun presentationFor(
        target: Target,
        canonicalMessages: List<Message>,
        protectedServerMessageIds: Set<Long> = emptySet()
    ): Projection<Message> {
        if (!owns(target)) return fullProjection(canonicalMessages)
        val state = windowState ?: return fullProjection(canonicalMessages)
        val serverMessages = canonicalMessages.filter { idOf(it) > 0L }
        // When the list has shrunk to fit inside the window, the window is discarded rather than
        // kept with nothing to omit.
        if (serverMessages.size <= state.retainServerMessages) {
            windowState = null
            return fullProjection(canonicalMessages)
        }
        val maxStart = serverMessages.size - state.retainServerMessages
        // A positive omittedNewer means the last window stopped short of the newest server
        // message.
        val newTailStartedInsideCurrentWindow = state.omittedNewer > 0
        val firstIndex = serverMessages.indexOfFirst { idOf(it) == state.firstServerMessageId }.takeIf { it >= 0 }
        val lastIndex = serverMessages.indexOfFirst { idOf(it) == state.lastServerMessageId }.takeIf { it >= 0 }
        // A window at the latest edge follows new messages; otherwise it stays anchored to its first/last message.
        val start = when {
            !newTailStartedInsideCurrentWindow -> maxStart
            // The first-message anchor is preferred; coerceIn keeps the start valid if the list
            // shrank.
            firstIndex != null -> firstIndex.coerceIn(0, maxStart)
            // With retain 10 and the old last message now at index 24, start is 15, so that
            // message stays the final retained one.
            lastIndex != null -> (lastIndex - state.retainServerMessages + 1).coerceIn(0, maxStart)
            else -> state.omittedOlder.coerceIn(0, maxStart)
        }
        return select(canonicalMessages, serverMessages, start, state.retainServerMessages, protectedServerMessageIds)
    }

    /**
     * A retain below 1 becomes 1, and because WindowState is a data class, null is returned when
     * the recomputed state equals the previous one.
     */
    internal fun compactToLatest(
        target: Target,
        canonicalMessages: List<Message>,
        retainServerMessages: Int,
        protectedServerMessageIds: Set<Long> = emptySet()
    ): Projection<Message>? {
        if (!owns(target)) return null
        val safeRetain = retainServerMessages.coerceAtLeast(1)
        val serverMessages = canonicalMessages.filter { idOf(it) > 0L }
        if (serverMessages.size <= safeRetain) {
            windowState = null
            return null
        }
        val previousState = windowState
        return select(
            canonicalMessages = canonicalMessages,
            serverMessages = serverMessages,
            start = serverMessages.size - safeRetain,
            retainServerMessages = safeRetain,
            protectedServerMessageIds = protectedServerMessageIds
        ).takeIf { previousState != windowState }
    }

    internal fun shiftOlder(
        target: Target,
        canonicalMessages: List<Message>,
        protectedServerMessageIds: Set<Long> = emptySet()
    ): Projection<Message>? {
        // Calling presentationFor first realigns the window to the current list, and it may clear
        // windowState, which the next line then sees.
        val current = presentationFor(target, canonicalMessages, protectedServerMessageIds)
        val state = windowState ?: return null
        if (!current.bounded || current.omittedOlder <= 0) return null
        val serverMessages = canonicalMessages.filter { idOf(it) > 0L }
        // With retain 40 the step is 40 - 10 = 30, so omittedOlder 50 moves the start to 20 and
        // keeps 10 messages of overlap.
        val nextStart = (current.omittedOlder - shiftStep(state.retainServerMessages)).coerceAtLeast(0)
        return select(canonicalMessages, serverMessages, nextStart, state.retainServerMessages, protectedServerMessageIds)
    }

    internal fun shiftNewer(
        target: Target,
        canonicalMessages: List<Message>,
        protectedServerMessageIds: Set<Long> = emptySet()
    ): Projection<Message>? {
        val current = presentationFor(target, canonicalMessages, protectedServerMessageIds)
        val state = windowState ?: return null
        if (!current.bounded || current.omittedNewer <= 0) return null
        val serverMessages = canonicalMessages.filter { idOf(it) > 0L }
        val maxStart = (serverMessages.size - state.retainServerMessages).coerceAtLeast(0)
        // With 100 server messages, retain 40 and omittedOlder 50, the start becomes 80 and is
        // capped at 60, so the window reaches the latest edge.
        val nextStart = current.omittedOlder + shiftStep(state.retainServerMessages)
        return select(canonicalMessages, serverMessages, nextStart.coerceAtMost(maxStart), state.retainServerMessages, protectedServerMessageIds)
    }

    internal fun incorporateLoadedOlderPage(
        target: Target,
        canonicalMessages: List<Message>,
        anchorServerMessageId: Long,
        protectedServerMessageIds: Set<Long> = emptySet()
    ): Projection<Message>? {
        if (!owns(target) || anchorServerMessageId <= 0L) return null
        val state = windowState ?: return null
        // The page is only folded in when the window sits at the oldest edge and still begins at
        // the anchor that the older page was loaded before.
        if (state.omittedOlder != 0 || state.firstServerMessageId != anchorServerMessageId) return null
        val serverMessages = canonicalMessages.filter { idOf(it) > 0L }
        val anchorIndex = serverMessages.indexOfFirst { idOf(it) == anchorServerMessageId }
        // A missing anchor or one still at index 0 means no older messages arrived before it.
        if (anchorIndex <= 0) return null
        val nextStart = (anchorIndex - shiftStep(state.retainServerMessages)).coerceAtLeast(0)
        return select(canonicalMessages, serverMessages, nextStart, state.retainServerMessages, protectedServerMessageIds)
    }

    /**
     * These read the stored state without realigning it, so they reflect the last select.
     */
    internal fun hasOmittedOlder(target: Target?): Boolean = owns(target) && (windowState?.omittedOlder ?: 0) > 0

    internal fun hasOmittedNewer(target: Target?): Boolean = owns(target) && (windowState?.omittedNewer ?: 0) > 0

    /**
     * Returns true only when an owned window was actually dropped.
     */
    internal fun clearProjection(target: Target?): Boolean {
        if (!owns(target) || windowState == null) return false
        windowState = null
        return true
    }

    internal fun clear() {
        activeTarget = null
        windowState = null
    }

    /**
     * Unlike clear, this cannot be undone by later calls.
     */
    internal fun release() {
        clear()
        released = true
    }

    private fun owns(target: Target?): Boolean = !released && activeTarget == target

    private fun select(
        canonicalMessages: List<Message>,
        serverMessages: List<Message>,
        start: Int,
        retainServerMessages: Int,
        protectedServerMessageIds: Set<Long>
    ): Projection<Message> {
        val safeRetain = retainServerMessages.coerceAtLeast(1)
        // The start is clamped to 0 through size minus retain, so the sublists stay in range; with
        // fewer server messages than retain it is 0.
        val safeStart = start.coerceIn(0, (serverMessages.size - safeRetain).coerceAtLeast(0))
        val endExclusive = (safeStart + safeRetain).coerceAtMost(serverMessages.size)
        val retainedIds = HashSet<Long>(protectedServerMessageIds.size + safeRetain).apply {
            serverMessages.subList(safeStart, endExclusive).forEach { add(idOf(it)) }
            // Protected positive ids stay visible even outside the slice.
            protectedServerMessageIds.filter { it > 0L }.forEach(::add)
        }
        // Local messages are shown only when the slice includes the newest server message.
        val includesLatest = endExclusive == serverMessages.size
        // Filtering the canonical list keeps its original order.
        val messages = canonicalMessages.filter { message ->
            val id = idOf(message)
            if (id > 0L) id in retainedIds else includesLatest
        }
        val retainedSlice = serverMessages.subList(safeStart, endExclusive)
        windowState = WindowState(
            retainServerMessages = safeRetain,
            firstServerMessageId = retainedSlice.firstOrNull()?.let(idOf) ?: 0L,
            lastServerMessageId = retainedSlice.lastOrNull()?.let(idOf) ?: 0L,
            omittedOlder = safeStart,
            omittedNewer = serverMessages.size - endExclusive
        )
        return Projection(
            messages = messages,
            omittedOlder = safeStart,
            omittedNewer = serverMessages.size - endExclusive,
            retainedServerMessages = messages.count { idOf(it) > 0L }
        )
    }

    /**
     * With no window, nothing is omitted and the list is passed through unchanged.
     */
    private fun fullProjection(messages: List<Message>): Projection<Message> = Projection(
        messages = messages,
        omittedOlder = 0,
        omittedNewer = 0,
        retainedServerMessages = messages.count { idOf(it) > 0L }
    )

    // Moves by almost a full window, keeping a small overlap with the previous one.
    private fun shiftStep(retainServerMessages: Int): Int =
        (retainServerMessages - (retainServerMessages / 4).coerceIn(1, 20)).coerceAtLeast(1)
}
