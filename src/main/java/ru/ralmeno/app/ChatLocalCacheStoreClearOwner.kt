/*
 * Deletes one owner's rows from the cached messages, target state and tombstone tables in one
 * transaction, so all three clear together or none do.
 */
package ru.ralmeno.app

internal suspend fun ChatLocalCacheStore.clearOwnerRecords(ownerAppUserId: Long) {
    // Non-positive owner ids are ignored.
    if (ownerAppUserId <= 0L) return
    val db = database.writableDatabase
    db.beginTransaction()
    try {
        val ownerArg = arrayOf(ownerAppUserId.toString())
        db.delete("chat_cached_messages", "owner_app_user_id = ?", ownerArg)
        db.delete("chat_cached_target_state", "owner_app_user_id = ?", ownerArg)
        db.delete("chat_message_tombstones", "owner_app_user_id = ?", ownerArg)
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
