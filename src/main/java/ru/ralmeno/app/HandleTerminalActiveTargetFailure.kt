/*
 * Handles a chat target that can no longer be used. It drops the room or room chat from the
 * directory cache, reconciles the owner's whole local cache inventory, and force-refreshes the
 * matching directory list. It then shows that list without the failed target and toasts the user
 * message. Each step runs only while the same owner and navigation token are current, and the
 * check repeats after every suspending step so a stale run stops before touching UI state.
 */
package ru.ralmeno.app

import android.util.Log
import android.widget.Toast

internal suspend fun GrindChatShellActivity.handleTerminalActiveTargetFailure(
    ownerAtStart: Long,
    navigationToken: Long,
    destination: ChatActiveTargetTerminalPolicy.Destination,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
    userMessage: String
) {
    // Owners of zero or less are ignored entirely.
    if (ownerAtStart <= 0) return
    if (!isDirectoryRequestCurrent(ownerAtStart, navigationToken)) return

    when (destination) {
        ChatActiveTargetTerminalPolicy.Destination.ROOMS -> {
            chatDirectoryRepository.removeRoomFromCache(ownerAtStart, room.id)
        }
        ChatActiveTargetTerminalPolicy.Destination.ROOM_CHATS -> {
            chatDirectoryRepository.removeRoomChatFromCache(ownerAtStart, room.id, chat.id)
        }
    }
    if (!isDirectoryRequestCurrent(ownerAtStart, navigationToken)) return

    // An owner change during reconciliation ends the run silently. Other rejections are logged,
    // and the refresh still goes ahead.
    when (val inventorySync = localCacheAuthoritativeSyncOrchestrator.reconcileCompleteOwnerInventory(ownerAtStart)) {
        is ChatLocalCacheOwnerInventorySyncResult.Applied -> Unit
        is ChatLocalCacheOwnerInventorySyncResult.Rejected -> {
            if (inventorySync.error == "owner_changed") return
            Log.w("GrindChatShellActivity", "Terminal target cache inventory reconciliation failed: ${inventorySync.error}")
        }
    }
    if (!isDirectoryRequestCurrent(ownerAtStart, navigationToken)) return

    when (destination) {
        ChatActiveTargetTerminalPolicy.Destination.ROOMS -> {
            val refreshedRooms = chatDirectoryRepository.refreshRoomsIfStale(
                ownerAppUserId = ownerAtStart,
                force = true
            )
            if (!isDirectoryRequestCurrent(ownerAtStart, navigationToken)) return
            if (refreshedRooms != null) {
                // The failed room is filtered out even if the server still lists it; for example,
                // rooms 1, 2, 3 with room 2 failing show as 1, 3.
                val safeRooms = refreshedRooms.rooms.filterNot { it.id == room.id }
                cachedRooms = safeRooms
                showRooms(safeRooms)
            } else {
                showRoomsError("directory_unavailable")
            }
            Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show()
        }
        ChatActiveTargetTerminalPolicy.Destination.ROOM_CHATS -> {
            val refreshedChats = chatDirectoryRepository.refreshRoomChatsIfStale(
                ownerAppUserId = ownerAtStart,
                roomId = room.id,
                force = true
            )
            if (!isDirectoryRequestCurrent(ownerAtStart, navigationToken)) return
            if (refreshedChats != null) {
                val safeChats = refreshedChats.chats.filterNot { it.id == chat.id }
                // Replaces only this room's entry in the chat map, keeping other rooms' cached
                // chats.
                cachedRoomChats = cachedRoomChats + (room.id to safeChats)
                showRoomChats(room, safeChats)
            } else {
                showRoomChatsError(room, "directory_unavailable")
            }
            Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show()
        }
    }
}
