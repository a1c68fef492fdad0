/*
 * Combines a cached message list with a server delta and works out which message ids count as
 * deleted. Both functions ignore ids of zero or below. mergeServerMessages drops deleted ids and
 * lets delta entries replace current entries with the same id. confirmedDeletedMessageIds builds
 * the deleted-id list from explicit deletions plus requested ids the server did not return.
 */
package ru.ralmeno.app

internal object ChatMessagesDeltaMerger {
    internal fun mergeServerMessages(
        currentMessages: List<ChatNativeApiClient.Message>,
        deltaMessages: List<ChatNativeApiClient.Message>,
        deletedMessageIds: Collection<Long>
    ): List<ChatNativeApiClient.Message> {
        val deletedIds = deletedMessageIds
            .asSequence()
            .filter { id -> id > 0L }
            .toHashSet()

        // Keying by id removes duplicates; filling from current first and delta second means the
        // delta copy wins, e.g. id 5 in both lists keeps the delta message.
        val mergedById = LinkedHashMap<Long, ChatNativeApiClient.Message>()
        currentMessages
            .asSequence()
            .filter { message -> message.id > 0L && message.id !in deletedIds }
            .forEach { message -> mergedById[message.id] = message }
        deltaMessages
            .asSequence()
            .filter { message -> message.id > 0L && message.id !in deletedIds }
            .forEach { message -> mergedById[message.id] = message }

        // The result is in ascending id order regardless of input order.
        return mergedById.values.sortedBy { message -> message.id }
    }

    /**
     * A missing requested id counts as deleted only if it is in the current list, e.g. missing [3,
     * 9] with current ids {3, 4} adds 3 but not 9; explicit ids are added unconditionally.
     */
    internal fun confirmedDeletedMessageIds(
        currentMessages: List<ChatNativeApiClient.Message>,
        explicitDeletedMessageIds: Collection<Long>,
        missingRequestedMessageIds: Collection<Long>
    ): List<Long> {
        val currentPositiveIds = currentMessages
            .asSequence()
            .map { message -> message.id }
            .filter { id -> id > 0L }
            .toHashSet()

        // linkedSetOf drops duplicates and keeps explicit ids ahead of missing ones, each in
        // first-seen order.
        return linkedSetOf<Long>()
            .apply {
                explicitDeletedMessageIds
                    .asSequence()
                    .filter { id -> id > 0L }
                    .forEach { id -> add(id) }
                missingRequestedMessageIds
                    .asSequence()
                    .filter { id -> id > 0L && id in currentPositiveIds }
                    .forEach { id -> add(id) }
            }
            .toList()
    }
}
