/*
 * Finds the room chat a push notification points to and opens it through the activity. The loader
 * looks first in the in-memory list, then in the repository cache, and finally forces a network
 * refresh. Any list it obtains is stored in the activity's cachedRoomChats map under the room id.
 * After each suspending repository call it checks isDirectoryRequestCurrent with the owner and
 * navigation token captured at construction, and stops silently if the request has gone stale. The
 * outcome is one of three: the chat's messages, the room's chat list, or an error code.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException

internal class RoomChatFromPushLoader(
    private val memoryChats: List<ChatNativeApiClient.RoomChat>?,
    private val activity: GrindChatShellActivity,
    private val ownerAtStart: Long,
    private val room: ChatNativeApiClient.Room,
    private val navigationToken: Long,
    private val roomChatId: Long,
) {

    suspend operator fun invoke() {
        try {
            // A non-null memory list, even an empty one, skips the cache read entirely.
            var chats = memoryChats
            if (chats == null) {
                val cached = activity.chatDirectoryRepository.readRoomChats(ownerAtStart, room.id)
                if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                    return
                }
                if (cached != null) {
                    chats = cached.chats
                    activity.cachedRoomChats = activity.cachedRoomChats + (room.id to cached.chats)
                }
            }
            var target = chats?.firstOrNull { it.id == roomChatId }
            if (target == null) {
                // The pushed chat is not known locally, so fetch the room's chats regardless of age.
                val refreshed = activity.chatDirectoryRepository.refreshRoomChatsIfStale(
                    ownerAtStart,
                    room.id,
                    force = true,
                )
                if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                    return
                }
                if (refreshed != null) {
                    chats = refreshed.chats
                    activity.cachedRoomChats = activity.cachedRoomChats + (room.id to refreshed.chats)
                    target = refreshed.chats.firstOrNull { it.id == roomChatId }
                }
            }
            when {
                target != null -> activity.loadMessages(room, target)
                // Reached when the pushed chat was not found but some chat list exists, including
                // an empty one.
                chats != null -> activity.showRoomChats(room, chats)
                else -> activity.showRoomChatsError(
                    room,
                    code = if (activity.chatNetworkMonitor.canAttemptTransport()) {
                        "room_chat_not_found"
                    } else {
                        "offline_no_directory_cache"
                    },
                )
            }
        } catch (error: Throwable) {
            // Cancellation must propagate to the coroutine scope.
            if (error is CancellationException) {
                throw error
            }
            // Errors raised after the request went stale are dropped instead of being shown.
            if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                return
            }
            activity.showRoomChatsError(
                room,
                code = "native_exception:${error.javaClass.simpleName}",
            )
        }
    }
}
