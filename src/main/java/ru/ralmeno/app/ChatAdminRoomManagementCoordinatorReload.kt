/*
 * Loads the admin snapshot for an owner and stores it as a fresh state, or keeps the current rooms
 * with an error, then renders.
 */
package ru.ralmeno.app

import android.view.View
import java.util.concurrent.CancellationException
import ru.ralmeno.app.ChatAdminRoomManagementUiController.State

internal suspend fun ChatAdminRoomManagementCoordinator.runReload(
    owner: Long,
    overlay: View,
    requestGeneration: Long
) {
    try {
        val result = ChatAdminRoomManagementApiClient.snapshot(owner)
        // The snapshot call suspends, so a stale result is discarded, and cancellation is rethrown
        // instead of being shown as an error.
        if (!isCurrent(overlay, owner, requestGeneration)) return
        state = if (result.ok) State(rooms = result.rooms)
        else state.copy(
            error = result.message.ifBlank { errorMessage(result.error) },
            loading = false
        )
        render(true)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        if (!isCurrent(overlay, owner, requestGeneration)) return
        state = state.copy(loading = false, error = "Не удалось загрузить админ-данные")
        render(true)
    }
}
