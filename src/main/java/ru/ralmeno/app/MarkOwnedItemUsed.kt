/*
 * Stamps the current time as lastUsedAt on the index entry with the same kind and id, under the
 * store lock.
 */
package ru.ralmeno.app

fun markOwnedItemUsed(
    store: ChatPersonalMediaLibraryStore,
    ownerAppUserId: Long,
    item: ChatPersonalMediaItem,
) {
    if (ownerAppUserId <= 0L || item.ownerAppUserId != ownerAppUserId) return
    synchronized(store.lock) {
        // Nothing is created or written when the owner has no directory yet.
        val directory = store.safeOwnerDirectory(ownerAppUserId, create = false) ?: return
        val now = System.currentTimeMillis()
        store.writeIndex(
            directory,
            store.readIndex(directory).map { stored ->
                if (stored.kind == item.kind && stored.id == item.id) stored.copy(lastUsedAt = now) else stored
            },
        )
    }
}
