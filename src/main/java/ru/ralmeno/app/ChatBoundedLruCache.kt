/*
 * Keeps entries in least-recently-used order and evicts the oldest until both the entry count and
 * the summed weight fit their limits. Every public member locks the instance, and all trimming
 * goes through trimLocked, which keeps currentWeight in step with removals.
 */
package ru.ralmeno.app

class ChatBoundedLruCache<K, V>(
    maxEntries: Int,
    maxWeight: Long,
    private val weightOf: (V) -> Long
) {
    private val entryLimit = maxEntries.coerceAtLeast(1)
    private val weightLimit = maxWeight.coerceAtLeast(1L)
    /**
     * Access order moves each read or written key to the end, so iteration starts at the least
     * recently used entry; because reads reorder the map, get holds the lock too.
     */
    private val values = LinkedHashMap<K, V>(entryLimit, 0.75f, true)
    private var currentWeight = 0L

    @Synchronized
    operator fun get(key: K): V? {
        return values[key]
    }

    operator fun set(key: K, value: V) {
        put(key, value)
    }

    @Synchronized
    fun put(key: K, value: V) {
        val previous = values.put(key, value)
        // Putting the same instance again keeps the weight unchanged, while a different value
        // swaps the old weight for the new one.
        if (previous != null && previous !== value) {
            currentWeight -= safeWeight(previous)
        }
        if (previous !== value) {
            currentWeight += safeWeight(value)
        }
        trimLocked(entryLimit, weightLimit)
    }

    @Synchronized
    fun clear() {
        values.clear()
        currentWeight = 0L
    }

    @Synchronized
    fun trimToFraction(fraction: Float) {
        val safeFraction = fraction.coerceIn(0f, 1f)
        // With limits of 100 entries and 1000 weight, fraction 0.25 trims to 25 entries and weight
        // 250, and fraction 0 empties the cache.
        val targetEntries = (entryLimit * safeFraction)
            .toInt()
            .coerceAtLeast(if (safeFraction > 0f) 1 else 0)
        val targetWeight = (weightLimit.toDouble() * safeFraction)
            .toLong()
            .coerceAtLeast(if (safeFraction > 0f) 1L else 0L)
        trimLocked(targetEntries, targetWeight)
    }

    @Synchronized
    fun size(): Int {
        return values.size
    }

    @Synchronized
    fun weight(): Long {
        return currentWeight.coerceAtLeast(0L)
    }

    private fun trimLocked(targetEntries: Int, targetWeight: Long) {
        val iterator = values.entries.iterator()
        while ((values.size > targetEntries || currentWeight > targetWeight) && iterator.hasNext()) {
            val entry = iterator.next()
            currentWeight -= safeWeight(entry.value)
            iterator.remove()
        }
        if (currentWeight < 0L) {
            currentWeight = 0L
        }
    }

    private fun safeWeight(value: V): Long {
        // A weight function that throws or returns zero or less counts as 1, so each entry adds at
        // least 1.
        return runCatching { weightOf(value) }.getOrDefault(1L).coerceAtLeast(1L)
    }
}
