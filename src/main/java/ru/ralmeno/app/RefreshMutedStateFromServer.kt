/*
 * Fetches a room chat's notification mode from the server, stores it locally and redraws the mute
 * button. This happens only if the answer still matches the current owner, chat and requested ids.
 */
package ru.ralmeno.app

import android.widget.FrameLayout
import android.widget.ImageView
import java.util.concurrent.CancellationException

internal suspend fun GrindChatShellActivity.refreshMutedStateFromServer(
        room: ChatNativeApiClient.Room,
        chat: ChatNativeApiClient.RoomChat,
        ownerAtButtonCreation: Long,
        requestRoomId: Long,
        requestRoomChatId: Long,
        icon: ImageView,
        layout: FrameLayout
) {
        val remote = try {
                ChatNativeApiClient.getRoomChatNotifications(
                        expectedOwnerAppUserId = ownerAtButtonCreation,
                        roomId = requestRoomId,
                        roomChatId = requestRoomChatId
                )
        } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops, and every other error is
                // treated as no answer.
                throw cancelled
        } catch (e: Throwable) {
                null
        }

        if (remote?.ok != true) return
        if (currentLocalCacheOwnerAppUserId() != ownerAtButtonCreation) return
        if (!isStillActiveChat(room, chat)) return
        // Each guard drops a stale answer, since a changed owner, a switched chat or a reply for
        // other ids would store the wrong mode.
        if (remote.roomId != requestRoomId || remote.roomChatId != requestRoomChatId) return

        ChatGlobalMessageNotifier.setRoomChatNotificationModeLocal(
                context = this,
                appUserId = ownerAtButtonCreation,
                roomId = requestRoomId,
                roomChatId = requestRoomChatId,
                mode = remote.mode
        )

        renderMutedState(ownerAtButtonCreation, room, chat, icon, layout)
}
