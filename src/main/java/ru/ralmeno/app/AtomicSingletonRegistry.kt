package ru.ralmeno.app

/**
 * Process-wide get-or-create by key. The factory runs under the lock, so two threads asking for
 * the same key at once never build two instances.
 */
internal class AtomicSingletonRegistry<K : Any, V : Any> {
    private val lock = Any()
    private val instances = HashMap<K, V>()

    fun get(key: K, factory: () -> V): V = synchronized(lock) {
        instances.getOrPut(key, factory)
    }
}
