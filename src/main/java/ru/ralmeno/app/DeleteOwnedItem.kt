/*
 * Deletes an owner's media item under the store lock: it checks ownership, finds the entry by kind
 * and id, deletes its file, rewrites the index without it and prunes empty directories, returning
 * a distinct error code for each failure.
 */
package ru.ralmeno.app

fun deleteOwnedItem(
    store: ChatPersonalMediaLibraryStore,
    ownerAppUserId: Long,
    item: ChatPersonalMediaItem,
): ChatPersonalMediaDeleteResult {
    if (ownerAppUserId <= 0L || item.ownerAppUserId != ownerAppUserId) {
        return ChatPersonalMediaDeleteResult(success = false, errorCode = "owner_changed")
    }
    return synchronized(store.lock) {
        val directory = store.safeOwnerDirectory(ownerAppUserId, create = false)
            ?: return@synchronized ChatPersonalMediaDeleteResult(success = false, errorCode = "not_found")
        val items = store.readIndex(directory)
        // An entry that is already gone counts as success, so repeating a delete is harmless.
        val stored = items.firstOrNull { it.kind == item.kind && it.id == item.id }
            ?: return@synchronized ChatPersonalMediaDeleteResult(success = true)
        val file = store.safeItemFile(stored)
        // The file goes first; if it cannot be deleted, the index is left untouched and the entry
        // stays listed.
        if (file != null && !file.delete()) {
            return@synchronized ChatPersonalMediaDeleteResult(success = false, errorCode = "delete_failed")
        }
        val updated = items.filterNot { it.kind == item.kind && it.id == item.id }
        if (!store.writeIndex(directory, updated)) {
            return@synchronized ChatPersonalMediaDeleteResult(success = false, errorCode = "storage_unavailable")
        }
        store.pruneEmptyDirectories(directory)
        return@synchronized ChatPersonalMediaDeleteResult(success = true)
    }
}
