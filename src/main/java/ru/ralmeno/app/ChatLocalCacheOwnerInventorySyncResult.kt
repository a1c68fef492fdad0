/*
 * Reports an owner inventory sync. Applied holds the number of authoritative targets and the
 * counts of deleted targets, messages, states and tombstones, and Rejected holds an error text.
 */
package ru.ralmeno.app

sealed class ChatLocalCacheOwnerInventorySyncResult {
    data class Applied(
        val authoritativeTargets: Int,
        val staleTargetsDeleted: Int,
        val cachedMessagesDeleted: Int,
        val targetStatesDeleted: Int,
        val tombstonesDeleted: Int
    ) : ChatLocalCacheOwnerInventorySyncResult()

    data class Rejected(val error: String) : ChatLocalCacheOwnerInventorySyncResult()
}
