package ru.ralmeno.app

import java.util.concurrent.locks.ReentrantReadWriteLock

// Session mutations share the read lock; auth transitions take the write lock exclusively.
internal object ChatAuthSessionMutationGate {
    /**
     * Fair mode keeps a steady stream of mutations from starving a waiting auth transition.
     */
    private val lock = ReentrantReadWriteLock(true)

    fun <T> withMutation(block: () -> T): T {
        val readLock = lock.readLock()
        readLock.lock()
        try {
            return block()
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Never call from inside withMutation: a read lock cannot be upgraded to the write lock, so
     * this would deadlock.
     */
    fun <T> withAuthTransition(block: () -> T): T {
        val writeLock = lock.writeLock()
        writeLock.lock()
        try {
            return block()
        } finally {
            writeLock.unlock()
        }
    }
}
