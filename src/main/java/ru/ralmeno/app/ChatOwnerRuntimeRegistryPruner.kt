/*
 * Removes or counts map entries whose String keys start with an owner id and a colon, across any
 * number of maps; ids of zero or below are skipped.
 */
package ru.ralmeno.app

internal object ChatOwnerRuntimeRegistryPruner {
    fun removeOwnerKeys(ownerAppUserId: Long, vararg maps: MutableMap<String, *>) {
        if (ownerAppUserId <= 0L) {
            return
        }
        // The colon stops owner 1 from matching keys of owner 12, such as "12:x".
        val prefix = "$ownerAppUserId:"
        maps.forEach { map ->
            map.keys.removeAll { it.startsWith(prefix) }
        }
    }

    internal fun countOwnerKeysForTest(
      ownerAppUserId: Long,
      vararg maps: Map<String, *>,
    ): Int {
        if (ownerAppUserId <= 0L) {
            return 0
        }
        val prefix = "$ownerAppUserId:"
        return maps.sumOf { map ->
            map.keys.count { it.startsWith(prefix) }
        }
    }
}
