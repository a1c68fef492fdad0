/*
 * Cuts a chat list down to at most 120 messages with positive server ids and reports how many were
 * left out on each side. The window starts at the newest end, or it is moved around an anchor or
 * the current window. The shift checks combine omitted counts from a Result with visible
 * positions, and they return true near an edge that still has hidden messages.
 */
package ru.ralmeno.app

internal object ChatTextRecyclerWorkingWindowPolicy {
    const val MAX_SERVER_MESSAGES = 120
    const val SHIFT_SERVER_MESSAGES = 40
    const val ANCHOR_OLDER_RESERVE = MAX_SERVER_MESSAGES / 2
    const val EDGE_POSITION_THRESHOLD = 6

    enum class Intent { LATEST, PRESERVE_ANCHOR, SHIFT_OLDER, SHIFT_NEWER }

    data class Result<T>(
        val messages: List<T>,
        val fullServerCount: Int,
        val windowServerCount: Int,
        val omittedOlder: Int,
        val omittedNewer: Int,
        val firstServerMessageId: Long,
        val lastServerMessageId: Long,
        val includesLatest: Boolean,
        val intent: Intent
    ) {
        /**
         * True when anything was cut on either side; the early return where everything fits always
         * gives false.
         */
        val bounded: Boolean
            get() = omittedOlder > 0 || omittedNewer > 0
    }

    internal fun <T> select(
        messages: List<T>,
        idOf: (T) -> Long,
        intent: Intent,
        anchorMessageId: Long = 0L,
        currentFirstServerMessageId: Long = 0L,
        currentLastServerMessageId: Long = 0L
    ): Result<T> {
        // Only positive ids count toward the cap and window positions; ids of zero or below are
        // treated as not yet on the server.
        val serverMessages = messages.filter { idOf(it) > 0L }
        val fullServerCount = serverMessages.size
        // When everything fits, nothing is cut and local items stay, so the intent is only echoed
        // back.
        if (fullServerCount <= MAX_SERVER_MESSAGES) {
            return Result(
                messages = messages,
                fullServerCount = fullServerCount,
                windowServerCount = fullServerCount,
                omittedOlder = 0,
                omittedNewer = 0,
                firstServerMessageId = serverMessages.firstOrNull()?.let(idOf) ?: 0L,
                lastServerMessageId = serverMessages.lastOrNull()?.let(idOf) ?: 0L,
                includesLatest = true,
                intent = intent
            )
        }

        // This is the newest window's start, and every intent clamps to it as an upper bound; with
        // 300 server messages it is 180.
        var start = fullServerCount - MAX_SERVER_MESSAGES
        // Null when absent, including the default id 0, since server messages all have positive
        // ids.
        fun indexOf(messageId: Long): Int? = serverMessages.indexOfFirst { idOf(it) == messageId }
            .takeIf { it >= 0 }
        val currentStart = indexOf(currentFirstServerMessageId)
        val currentEnd = indexOf(currentLastServerMessageId)
        val anchorIndex = indexOf(anchorMessageId)

        when (intent) {
            Intent.LATEST -> {}
            Intent.PRESERVE_ANCHOR -> {
                // With 300 server messages, an anchor at index 100 gives a start of 40 and keeps
                // indices 40 to 159.
                val base = anchorIndex?.minus(ANCHOR_OLDER_RESERVE) ?: currentStart ?: start
                start = base.coerceIn(0, start)
            }
            Intent.SHIFT_OLDER -> {
                val base = currentStart ?: anchorIndex ?: start
                // A current start of 100 moves to 60, and a start below 40 stops at 0.
                start = (base - SHIFT_SERVER_MESSAGES).coerceIn(0, start)
            }
            Intent.SHIFT_NEWER -> {
                // If only the current end is known, the start is rebuilt as end minus 119, so an
                // end of 200 gives 81 and then 121.
                val base = currentStart
                    ?: currentEnd?.let { it - MAX_SERVER_MESSAGES + 1 }?.coerceAtLeast(0)
                    ?: anchorIndex?.minus(ANCHOR_OLDER_RESERVE)
                    ?: start
                start = (base + SHIFT_SERVER_MESSAGES).coerceIn(0, start)
            }
        }

        val endExclusive = (start + MAX_SERVER_MESSAGES).coerceAtMost(fullServerCount)
        val selectedIds = serverMessages
            .subList(start, endExclusive)
            .mapTo(HashSet(MAX_SERVER_MESSAGES * 2)) { idOf(it) }
        val includesLatest = endExclusive == fullServerCount
        // Messages without a server id are kept only when the window reaches the newest messages.
        val selected = messages.filter { item ->
            val id = idOf(item)
            if (id > 0L) id in selectedIds else includesLatest
        }
        val selectedServerMessages = selected.filter { idOf(it) > 0L }
        return Result(
            messages = selected,
            fullServerCount = fullServerCount,
            windowServerCount = selectedServerMessages.size,
            omittedOlder = start,
            omittedNewer = fullServerCount - endExclusive,
            firstServerMessageId = selectedServerMessages.firstOrNull()?.let(idOf) ?: 0L,
            lastServerMessageId = selectedServerMessages.lastOrNull()?.let(idOf) ?: 0L,
            includesLatest = includesLatest,
            intent = intent
        )
    }

    internal fun shouldShiftOlder(firstVisiblePosition: Int, omittedOlder: Int): Boolean {
        // Positions 0 to 6 trigger the shift, and a negative position never does.
        return omittedOlder > 0 && firstVisiblePosition in 0..EDGE_POSITION_THRESHOLD
    }

    internal fun shouldShiftNewer(lastVisiblePosition: Int, itemCount: Int, omittedNewer: Int): Boolean {
        // With 50 items this holds once the last visible position reaches 43.
        return omittedNewer > 0 &&
            itemCount > 0 &&
            lastVisiblePosition >= 0 &&
            lastVisiblePosition >= itemCount - 1 - EDGE_POSITION_THRESHOLD
    }
}
