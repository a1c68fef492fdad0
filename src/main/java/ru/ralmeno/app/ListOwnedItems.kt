/*
 * Returns an owner's items of one kind under the store lock, pruning entries without a usable file
 * and putting the most recently used first.
 */
package ru.ralmeno.app

fun listOwnedItems(
    store: ChatPersonalMediaLibraryStore,
    ownerAppUserId: Long,
    kind: ChatPersonalMediaKind,
): List<ChatPersonalMediaItem> {
    if (ownerAppUserId <= 0L) return emptyList()
    synchronized(store.lock) {
        val directory = store.safeOwnerDirectory(ownerAppUserId, create = false) ?: return emptyList()
        val byKind = store.readIndex(directory).filter { item -> item.kind == kind }
        val valid = byKind.filter { item -> store.safeItemFile(item) != null }
        // Drop index entries whose files are no longer usable, keeping the other kinds intact
        if (valid.size != byKind.size) {
            // The index is reread, other kinds are filtered for usable files too, then this kind's
            // valid entries are appended; a failed write is ignored.
            store.writeIndex(
                directory,
                store.readIndex(directory)
                    .filter { item -> item.kind != kind && store.safeItemFile(item) != null } + valid,
            )
        }
        // Ties on lastUsedAt fall back to createdAt, both descending.
        return valid.sortedWith(
            compareByDescending<ChatPersonalMediaItem> { item -> item.lastUsedAt }
                .thenByDescending { item -> item.createdAt },
        )
    }
}
