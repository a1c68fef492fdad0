/*
 * Counts how often each identity string is recorded and how many of those recordings were repeats.
 * Each record call returns a snapshot of both totals, and clear resets all state.
 */
package ru.ralmeno.app

internal class ChatStaticMediaRecyclerNetworkStartTracker {
    data class Result(
        val countForIdentity: Int,
        val duplicate: Boolean,
        val uniqueIdentityCount: Int,
        val duplicateStartCount: Int
    )

    private val counts = linkedMapOf<String, Int>()
    private var duplicateStarts = 0

    fun record(identity: String): Result {
        // Example: recording "a" three times gives counts of 1, 2 and 3. The duplicate start count
        // becomes 2, and the unique identity count stays at 1.
        val next = (counts[identity] ?: 0) + 1
        counts[identity] = next
        if (next > 1) duplicateStarts++
        return Result(
            countForIdentity = next,
            duplicate = next > 1,
            uniqueIdentityCount = counts.size,
            duplicateStartCount = duplicateStarts
        )
    }

    fun clear() {
        counts.clear()
        duplicateStarts = 0
    }
}
