/*
 * Holds the outcome of reconciling the queue: the invalid local ids and the number of orphan files
 * removed.
 */
package ru.ralmeno.app

data class ChatOutgoingMediaReconcileResult(
    val invalidLocalIds: List<Long>,
    val removedOrphanFiles: Int
)
