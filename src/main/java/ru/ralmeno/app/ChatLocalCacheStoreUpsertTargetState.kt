/*
 * Writes one target state row without an explicit transaction and returns whether
 * upsertTargetStateLocked succeeded.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatLocalCacheStore.upsertTargetState(
    state: ChatCachedTargetState,
): Boolean = withContext(Dispatchers.IO) {
    val target = ChatLocalCacheTarget(
        ownerAppUserId = state.ownerAppUserId,
        targetType = state.targetType,
        roomId = state.roomId,
        roomChatId = state.roomChatId,
    )
    // An invalid key or delete-cursor state returns false without a write.
    if (!target.validate() || !state.hasValidDeleteCursorState()) return@withContext false
    val db = database.writableDatabase
    db.upsertTargetStateLocked(state)
}
