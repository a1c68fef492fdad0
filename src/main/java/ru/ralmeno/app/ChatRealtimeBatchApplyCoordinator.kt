/*
 * Applies a realtime batch diff plan to the chat through caller-supplied callbacks in a fixed
 * order: temp replacement, single deletion, row replacements, status updates, reaction updates,
 * appends, then pinned state. A plan that cannot apply in place, or any callback returning false,
 * makes apply return false at once. acceptSnapshot runs only when none of the change steps ran.
 */
package ru.ralmeno.app

internal object ChatRealtimeBatchApplyCoordinator {
    data class Operations(
        val replaceTemp: (Pair<Long, Long>) -> Boolean,
        val removeDeleted: (Long) -> Boolean,
        val replaceRows: (List<Long>) -> Boolean,
        val updateStatuses: (List<Long>) -> Boolean,
        val updateReactions: (List<Long>) -> Boolean,
        val appendMessages: (List<Long>) -> Boolean,
        val updatePinned: () -> Boolean,
        val acceptSnapshot: () -> Unit,
    )

    fun apply(
        plan: ChatRealtimeBatchDiffPlanner.Plan,
        tempReplacement: Pair<Long, Long>?,
        operations: Operations,
    ): Boolean {
        if (!plan.canApplyInPlace) return false

        var changed = false
        tempReplacement?.let {
            if (!operations.replaceTemp(it)) return false
            changed = true
        }
        /**
         * singleOrNull yields null for zero or several ids, so only a lone deletion is removed
         * here; ids [5] removes 5, while ids [5, 7] removes nothing.
         */
        plan.deletedMessageIds.singleOrNull()?.let { messageId ->
            if (!operations.removeDeleted(messageId)) return false
            changed = true
        }
        if (plan.rowChangedMessageIds.isNotEmpty()) {
            if (!operations.replaceRows(plan.rowChangedMessageIds)) return false
            changed = true
        }
        if (plan.statusOnlyMessageIds.isNotEmpty()) {
            if (!operations.updateStatuses(plan.statusOnlyMessageIds)) return false
            changed = true
        }
        if (plan.reactionOnlyMessageIds.isNotEmpty()) {
            if (!operations.updateReactions(plan.reactionOnlyMessageIds)) return false
            changed = true
        }
        if (plan.addedMessageIds.isNotEmpty()) {
            if (!operations.appendMessages(plan.addedMessageIds)) return false
            changed = true
        }
        /**
         * The pinned update runs on every path that gets this far, but it does not set changed, so
         * it alone still leads to acceptSnapshot.
         */
        if (!operations.updatePinned()) return false
        if (!changed) operations.acceptSnapshot()
        return true
    }
}
