package ru.ralmeno.app

/**
 * FIFO of commands for one consumer. A command with a coalesce key supersedes the pending one
 * with the same key, and pending best-effort commands beyond the cap are dropped oldest first,
 * so a stalled consumer cannot pile up stale snapshots while awaited commands are never lost.
 */
internal class ChatRuntimeCommandBuffer<C : Any>(
    private val maxPendingBestEffort: Int,
    private val isBestEffort: (C) -> Boolean,
    private val coalesceKey: (C) -> Any?
) {
    data class OfferResult(
        val droppedBestEffort: Int,
        val pending: Int
    )

    private val lock = Any()
    private val pending = ArrayDeque<C>()

    fun offer(command: C): OfferResult = synchronized(lock) {
        val key = coalesceKey(command)
        if (key != null) {
            // The superseded command is removed, not replaced in place: the newer one goes to
            // the tail so it never runs ahead of commands offered between the two.
            pending.removeAll { queued -> coalesceKey(queued) == key }
        }
        pending.addLast(command)
        var dropped = 0
        var bestEffortCount = pending.count(isBestEffort)
        val iterator = pending.iterator()
        while (bestEffortCount > maxPendingBestEffort && iterator.hasNext()) {
            if (isBestEffort(iterator.next())) {
                iterator.remove()
                bestEffortCount--
                dropped++
            }
        }
        OfferResult(droppedBestEffort = dropped, pending = pending.size)
    }

    fun poll(): C? = synchronized(lock) {
        pending.removeFirstOrNull()
    }
}
