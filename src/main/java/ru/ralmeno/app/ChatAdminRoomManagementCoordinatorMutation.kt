/*
 * Performs one admin write request and folds its outcome into the coordinator's state. A failure
 * keeps the list and shows the error, and an icon change is patched in place. Other successes
 * notify directory listeners and then reload the full snapshot. Each state change ends with
 * render(true).
 */
package ru.ralmeno.app

import android.view.View
import android.widget.Toast
import java.util.concurrent.CancellationException
import ru.ralmeno.app.ChatAdminRoomManagementUiController.State

internal suspend fun ChatAdminRoomManagementCoordinator.runMutation(
    request: suspend () -> ChatAdminRoomManagementApiClient.ActionResult,
    overlay: View,
    owner: Long,
    requestGeneration: Long,
    directoryRoomId: Long = 0L,
    deletedChatId: Long = 0L,
    deletedRoom: Boolean = false
) {
    try {
        val result = request()
        // The request suspends, so a result arriving after the overlay, owner or generation
        // changed is dropped without touching state.
        if (!isCurrent(overlay, owner, requestGeneration)) return
        if (!result.ok) {
            // Показываем текст ошибки, текущий список оставляем на экране.
            state = state.copy(error = result.message.ifBlank { errorMessage(result.error) }, pendingAction = "")
            Toast.makeText(activity, state.error, Toast.LENGTH_LONG).show()
            render(true); return
        }
        // The response's room id wins, and the caller's id is the fallback: roomId 0 with
        // directoryRoomId 7 gives 7, and roomId 5 gives 5.
        val iconRoomId = result.roomId.takeIf { it > 0L } ?: directoryRoomId
        if ((result.action == "set_room_icon" || result.action == "remove_room_icon") &&
            iconRoomId > 0L && result.iconUrl != null
        ) {
            // URL иконки берём из ответа сервера и сообщаем о нём через onRoomIconChanged.
            state = state.copy(
                loading = false, error = "",
                rooms = state.rooms.map { room ->
                    if (room.id == iconRoomId) room.copy(iconUrl = result.iconUrl) else room
                },
                pendingAction = "")
            onRoomIconChanged(iconRoomId, result.iconUrl)
            render(true); return
        }
        // An icon action that reaches this line lacked a positive room id or an icon URL, so it is
        // shown as a bad server answer.
        if (result.action == "set_room_icon" || result.action == "remove_room_icon") {
            state = state.copy(error = "Некорректный ответ сервера", pendingAction = "")
            render(true); return
        }
        if (directoryRoomId > 0L || result.action in setOf(
                "create_room", "set_room_secret", "delete_room",
                "create_chat", "delete_chat"
            )
        ) {
            // Изменения каталога передаём через onDirectoryMutation.
            onDirectoryMutation(iconRoomId, deletedChatId, deletedRoom)
        }
        if (!isCurrent(overlay, owner, requestGeneration)) return
        // After a successful write, the whole list is fetched again. On success a new State built
        // from its rooms replaces the old one, and on failure the current rooms stay.
        val refreshed = ChatAdminRoomManagementApiClient.snapshot(owner)
        if (!isCurrent(overlay, owner, requestGeneration)) return
        state = if (refreshed.ok) State(rooms = refreshed.rooms)
        else state.copy(
            loading = false,
            error = refreshed.message.ifBlank { errorMessage(refreshed.error) },
            pendingAction = ""
        )
        render(true)
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine stops. Any other failure becomes a generic
        // message if the screen is still current.
        if (t is CancellationException) throw t
        if (!isCurrent(overlay, owner, requestGeneration)) return
        state = state.copy(loading = false, error = "Операция не выполнена", pendingAction = "")
        Toast.makeText(activity, state.error, Toast.LENGTH_LONG).show()
        render(true)
    }
}
