/*
 * Counts for pruning one target down to maxMessages: before, after and deleted.
 */
package ru.ralmeno.app

data class ChatLocalCachePruneResult(
    val target: ChatLocalCacheTarget,
    val maxMessages: Int,
    val beforeCount: Int,
    val afterCount: Int,
    val deletedCount: Int
)
