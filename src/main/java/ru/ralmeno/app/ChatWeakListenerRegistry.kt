package ru.ralmeno.app

import java.lang.ref.WeakReference

/**
 * Listener list held by process-wide singletons. The references are weak so that a screen which
 * forgets to unregister is not kept alive by the singleton; collected entries are pruned on
 * every access.
 */
internal class ChatWeakListenerRegistry<T : Any> {
    private val lock = Any()
    private val references = ArrayList<WeakReference<T>>()

    fun add(listener: T) = synchronized(lock) {
        references.removeAll { ref -> ref.get().let { it == null || it === listener } }
        references += WeakReference(listener)
        Unit
    }

    fun remove(listener: T) = synchronized(lock) {
        references.removeAll { ref -> ref.get().let { it == null || it === listener } }
        Unit
    }

    /** A copy taken under the lock, so listeners may add or remove themselves while notified. */
    fun snapshot(): List<T> = synchronized(lock) {
        references.removeAll { ref -> ref.get() == null }
        references.mapNotNull { ref -> ref.get() }
    }
}
