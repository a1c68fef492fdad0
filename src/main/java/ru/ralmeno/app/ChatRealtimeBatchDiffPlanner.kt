/*
 * Decides whether a new message list can be applied to the current one by small in-place updates,
 * or must be rebuilt. It rejects the list when server IDs are out of order or optimistic entries
 * changed unexpectedly. Otherwise it derives added and deleted server IDs and checks their shape.
 * Only when that shape passes does it sort surviving rows into change buckets and apply a size
 * cap. Each early exit returns a non-in-place plan, and only the later exits also carry the added
 * and deleted IDs.
 */
package ru.ralmeno.app

/**
 * Compares the current message list with the merged one and decides whether the
 * difference can be applied in place.
 *
 * An in-place plan requires:
 *  - strictly ascending server IDs in both lists;
 *  - unchanged optimistic (negative) IDs, or exactly one of them removed when
 *    [tempReplacementServerMessageId] is set;
 *  - either up to [MAX_IN_PLACE_ADDITIONS] additions at the tail, or a single deletion;
 *  - at most [MAX_IN_PLACE_CHANGED_ROWS] changed rows in total.
 *
 * Changed rows are split into status-only, reaction-only and fully changed rows.
 * Neighbours of added or deleted messages count as fully changed rows. When the
 * plan is not in-place, only the added and deleted IDs are reported.
 */
object ChatRealtimeBatchDiffPlanner {

    private const val MAX_IN_PLACE_ADDITIONS = 8
    private const val MAX_IN_PLACE_CHANGED_ROWS = 20

    /**
     * Each ID list keeps the order in which the planner met the IDs: list order for added and
     * deleted, map iteration order for the change buckets.
     */
    data class Plan(
        val canApplyInPlace: Boolean,
        val addedMessageIds: List<Long>,
        val deletedMessageIds: List<Long>,
        val statusOnlyMessageIds: List<Long>,
        val reactionOnlyMessageIds: List<Long>,
        val rowChangedMessageIds: List<Long>
    )

    internal fun plan(
        currentMessages: List<ChatNativeApiClient.Message>,
        mergedMessages: List<ChatNativeApiClient.Message>,
        tempReplacementServerMessageId: Long = 0L
    ): Plan {
        val currentPositive = currentMessages.filter { it.id > 0L }
        val mergedPositive = mergedMessages.filter { it.id > 0L }
        /**
         * Non-positive IDs are filtered out first because the sort check starts from zero and
         * would reject them.
         */
        val sortedCurrentPositive = hasStrictUniqueAscendingIds(currentPositive)
        val sortedMergedPositive = hasStrictUniqueAscendingIds(mergedPositive)

        if (!sortedCurrentPositive || !sortedMergedPositive) {
            return Plan(
                canApplyInPlace = false,
                addedMessageIds = emptyList(),
                deletedMessageIds = emptyList(),
                statusOnlyMessageIds = emptyList(),
                reactionOnlyMessageIds = emptyList(),
                rowChangedMessageIds = emptyList()
            )
        }

        val currentTempIds = currentMessages.asSequence().map { it.id }.filter { it < 0L }.toList()
        val mergedTempIds = mergedMessages.asSequence().map { it.id }.filter { it < 0L }.toList()
        /**
         * With a replacement, one optimistic entry must disappear and the rest must survive in any
         * order: current [-1, -2] and merged [-2] give 2 == 1 + 1 and pass. Without one, the temp
         * IDs must match in the same order.
         */
        val optimisticShapeSafe = if (tempReplacementServerMessageId > 0L) {
            currentTempIds.size == mergedTempIds.size + 1 && currentTempIds.containsAll(mergedTempIds)
        } else {
            currentTempIds == mergedTempIds
        }

        if (!optimisticShapeSafe) {
            return Plan(
                canApplyInPlace = false,
                addedMessageIds = emptyList(),
                deletedMessageIds = emptyList(),
                statusOnlyMessageIds = emptyList(),
                reactionOnlyMessageIds = emptyList(),
                rowChangedMessageIds = emptyList()
            )
        }

        val currentById = currentPositive.associateBy { it.id }
        val mergedById = mergedPositive.associateBy { it.id }
        val deletedIds = currentPositive.map { it.id }.filter { mergedById[it] == null }
        /**
         * The replacement server ID is excluded, so a server echo of an optimistic message is not
         * treated as an addition.
         */
        val addedIds = mergedPositive
            .map { it.id }
            .filter { currentById[it] == null }
            .filter { it != tempReplacementServerMessageId }
        /**
         * Added IDs must be exactly the last entries of the merged list. For merged [5, 6, 7],
         * added [6, 7] passes, while added [6] fails because takeLast(1) gives [7].
         */
        val additionsAreTail = addedIds.isEmpty() ||
            mergedPositive.takeLast(addedIds.size).map { it.id } == addedIds

        /**
         * A batch with no additions and no deletions passes through the first branch with zero
         * additions, and any mix of additions and deletions is rejected.
         */
        val structuralShapeSafe = when {
            deletedIds.isEmpty() -> addedIds.size <= MAX_IN_PLACE_ADDITIONS && additionsAreTail
            addedIds.isEmpty() -> deletedIds.size == 1
            else -> false
        }

        if (!structuralShapeSafe) {
            return Plan(
                canApplyInPlace = false,
                addedMessageIds = addedIds,
                deletedMessageIds = deletedIds,
                statusOnlyMessageIds = emptyList(),
                reactionOnlyMessageIds = emptyList(),
                rowChangedMessageIds = emptyList()
            )
        }

        val statusOnlyIds = linkedSetOf<Long>()
        val reactionOnlyIds = linkedSetOf<Long>()
        val rowChangedIds = linkedSetOf<Long>()

        /**
         * Only IDs present in both lists are compared. A row whose status and reactions both
         * changed fails both normalised checks and lands in rowChangedIds.
         */
        for ((id, oldMessage) in currentById) {
            val newMessage = mergedById[id] ?: continue
            if (oldMessage == newMessage) continue
            // Copying the new status into the old row isolates the status: if the copy then equals
            // the new row, nothing else differs.
            val statusNormalized = oldMessage.copy(deliveryStatus = newMessage.deliveryStatus)
            if (statusNormalized == newMessage) {
                statusOnlyIds.add(id)
                continue
            }
            val reactionNormalized = oldMessage.copy(reactions = newMessage.reactions)
            if (reactionNormalized == newMessage) {
                reactionOnlyIds.add(id)
                continue
            }
            rowChangedIds.add(id)
        }

        /**
         * Surviving rows right before and after a deleted one are marked fully changed, since
         * their surroundings in the list changed.
         */
        for (deletedId in deletedIds) {
            val oldIndex = currentPositive.indexOfFirst { it.id == deletedId }
            if (oldIndex < 0) continue
            currentPositive.getOrNull(oldIndex - 1)?.id?.takeIf { mergedById[it] != null }?.let { rowChangedIds.add(it) }
            currentPositive.getOrNull(oldIndex + 1)?.id?.takeIf { mergedById[it] != null }?.let { rowChangedIds.add(it) }
        }

        /**
         * Additions sit at the tail, so only the row before each one can be a pre-existing
         * neighbour. Earlier added rows are skipped by the currentById check.
         */
        for (addedId in addedIds) {
            val newIndex = mergedPositive.indexOfFirst { it.id == addedId }
            if (newIndex < 0) continue
            mergedPositive.getOrNull(newIndex - 1)?.id?.takeIf { currentById[it] != null }?.let { rowChangedIds.add(it) }
        }

        /**
         * Marking a row fully changed takes precedence, so each ID ends up in exactly one bucket.
         */
        statusOnlyIds.removeAll(rowChangedIds)
        reactionOnlyIds.removeAll(rowChangedIds)

        val totalChangedRows = statusOnlyIds.size + reactionOnlyIds.size + rowChangedIds.size
        /**
         * The cap counts every bucket together, so, for example, 15 status-only rows and 6 fully
         * changed rows make 21 and force a non-in-place plan.
         */
        if (totalChangedRows > MAX_IN_PLACE_CHANGED_ROWS) {
            return Plan(
                canApplyInPlace = false,
                addedMessageIds = addedIds,
                deletedMessageIds = deletedIds,
                statusOnlyMessageIds = emptyList(),
                reactionOnlyMessageIds = emptyList(),
                rowChangedMessageIds = emptyList()
            )
        }

        return Plan(
            canApplyInPlace = true,
            addedMessageIds = addedIds,
            deletedMessageIds = deletedIds,
            statusOnlyMessageIds = statusOnlyIds.toList(),
            reactionOnlyMessageIds = reactionOnlyIds.toList(),
            rowChangedMessageIds = rowChangedIds.toList()
        )
    }

    /**
     * An empty list passes. Duplicates fail because the comparison is not strict, and so does any
     * ID at or below zero, since the comparison starts from zero.
     */
    private fun hasStrictUniqueAscendingIds(messages: List<ChatNativeApiClient.Message>): Boolean {
        var previousId = 0L
        for (message in messages) {
            if (message.id <= previousId) return false
            previousId = message.id
        }
        return true
    }
}
