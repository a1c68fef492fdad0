/*
 * Folds pending realtime events for one chat target into a single bounded event, and picks which
 * loaded messages to re-fetch. mergePendingEvents collects positive ids in first-seen order,
 * capped at 20, and turns the type into "mixed_overflow" once that cap is passed.
 * requiresFullSnapshot and isMixedDeltaBatch read that type back. refreshMessageIds turns an event
 * plus the loaded list into at most 20 ids, adding recent, own and seed-rotated older messages
 * when polling.
 */
package ru.ralmeno.app

internal object ChatActiveMessagesDeltaPolicy {
    /**
     * One cap shared by merged message ids, merged mention ids and the refresh list.
     */
    private const val MAX_REFRESH_IDS = 20
    private const val POLL_RECENT_IDS = 8
    private const val POLL_RECENT_OWN_IDS = 6
    private const val POLL_ROTATING_IDS = 6

    internal fun mergePendingEvents(
        current: ChatRealtimeClient.Event?,
        next: ChatRealtimeClient.Event,
        target: ChatTarget,
    ): ChatRealtimeClient.Event {
        // The first event passes through untouched unless its ids exceed the cap; with 25 ids, the
        // first 20 are kept and the type becomes mixed_overflow.
        if (current == null) {
            val initialIds = linkedSetOf<Long>().apply {
                if (next.messageId > 0L) add(next.messageId)
                addAll(next.messageIds.asSequence().filter { it > 0L })
            }
            return if (initialIds.size <= MAX_REFRESH_IDS) {
                next
            } else {
                // The single messageId is set only when exactly one id survives, otherwise 0.
                val limitedIds = initialIds.take(MAX_REFRESH_IDS)
                next.copy(
                    type = "mixed_overflow",
                    roomId = target.roomId,
                    roomChatId = target.roomChatId,
                    messageId = limitedIds.singleOrNull() ?: 0L,
                    messageIds = limitedIds,
                )
            }
        }

        // Types are compared trimmed and lowercased, so " New" and "new" count as the same kind,
        // while a match keeps next.type's own spelling.
        val currentType = current.type.trim().lowercase()
        val nextType = next.type.trim().lowercase()
        // The insertion-ordered set drops duplicates and puts current's ids first, so the cap
        // keeps the oldest ids.
        val ids = linkedSetOf<Long>()
        if (current.messageId > 0L) ids.add(current.messageId)
        ids.addAll(current.messageIds.asSequence().filter { it > 0L })
        if (next.messageId > 0L) ids.add(next.messageId)
        ids.addAll(next.messageIds.asSequence().filter { it > 0L })

        // Overflow is sticky: once either side is mixed_overflow, every later merge stays
        // mixed_overflow.
        val overflowed = currentType == "mixed_overflow" || nextType == "mixed_overflow" ||
            ids.size > MAX_REFRESH_IDS
        // For example, "new" merged with "edit" gives "mixed_update", and "new" with "new" keeps
        // next.type.
        val mergedType = when {
            overflowed -> "mixed_overflow"
            currentType == nextType -> next.type
            else -> "mixed_update"
        }
        val limitedIds = ids.take(MAX_REFRESH_IDS)
        // The room fields come from target, userId survives only when both events agree (else 0),
        // and mention ids are deduplicated and capped.
        return ChatRealtimeClient.Event(
            type = mergedType,
            roomId = target.roomId,
            roomChatId = target.roomChatId,
            messageId = limitedIds.singleOrNull() ?: 0L,
            messageIds = limitedIds,
            userId = if (current.userId == next.userId) next.userId else 0L,
            mentionUserIds = (current.mentionUserIds + next.mentionUserIds)
                .asSequence()
                .filter { it > 0L }
                .distinct()
                .take(MAX_REFRESH_IDS)
                .toList(),
        )
    }

    internal fun requiresFullSnapshot(event: ChatRealtimeClient.Event): Boolean =
        event.type.trim().equals("mixed_overflow", ignoreCase = true)

    internal fun isMixedDeltaBatch(event: ChatRealtimeClient.Event): Boolean =
        event.type.trim().equals("mixed_update", ignoreCase = true)

    internal fun refreshMessageIds(
        messages: List<ChatNativeApiClient.Message>,
        event: ChatRealtimeClient.Event,
        fromPolling: Boolean,
        pollRotationSeed: Long = 0L,
    ): List<Long> {
        // The event's own ids go in first so the final cap favours them over recent messages.
        val result = linkedSetOf<Long>()
        if (event.messageId > 0L) result.add(event.messageId)
        result.addAll(event.messageIds.asSequence().filter { it > 0L })
        // When not polling, an event with no positive ids still refreshes recent messages rather
        // than nothing.
        if (fromPolling || result.isEmpty()) {
            // Walks the list from its end: up to 8 latest messages, then up to 6 of the user's
            // own, with the set absorbing overlap.
            messages.asReversed()
                .asSequence()
                .filter { it.id > 0L }
                .take(POLL_RECENT_IDS)
                .forEach { result.add(it.id) }
            messages.asReversed()
                .asSequence()
                .filter { it.id > 0L && it.isMe }
                .take(POLL_RECENT_OWN_IDS)
                .forEach { result.add(it.id) }
            if (fromPolling && result.size < MAX_REFRESH_IDS) {
                // Cycle through older messages so repeated polls eventually refresh all of them.
                val rotatingCandidates = messages
                    .asSequence()
                    .map { it.id }
                    .filter { it > 0L && it !in result }
                    .distinct()
                    .toList()
                if (rotatingCandidates.isNotEmpty()) {
                    // floorMod keeps start non-negative even for a negative seed; with seed 13 and
                    // 5 candidates, start is 3 and indices wrap as 3, 4, 0, 1, 2.
                    val start = Math.floorMod(pollRotationSeed, rotatingCandidates.size.toLong()).toInt()
                    val count = minOf(
                        POLL_ROTATING_IDS,
                        rotatingCandidates.size,
                        MAX_REFRESH_IDS - result.size,
                    )
                    repeat(count) { offset ->
                        result.add(rotatingCandidates[(start + offset) % rotatingCandidates.size])
                    }
                }
            }
        }
        // The event's own ids alone can exceed 20, so this final cap is still needed.
        return result.take(MAX_REFRESH_IDS)
    }

}
