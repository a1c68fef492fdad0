/*
 * Confirms and runs the deletion of a direct chat room. requestDelete shows a confirmation dialog,
 * and its positive button starts a coroutine that calls the delete API, clears queued outgoing
 * items for the room, removes the room from the directory cache and reports through onDeleted. A
 * generation counter and an owner id check let each step drop its result once release or a newer
 * launch has moved on. mutationJob keeps a second deletion from starting while one is active.
 */
package ru.ralmeno.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatDirectRoomDeleteCoordinator(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val currentOwnerAppUserId: () -> Long,
    private val isCurrentDirectRoom: (Long) -> Boolean,
    private val directoryRepository: ChatDirectoryRepository,
    private val outgoingQueueManager: ChatOutgoingQueueManager,
    private val onDeleted: (Long) -> Unit
) {
    private var dialog: AlertDialog? = null
    private var mutationJob: Job? = null
    // Bumped on every new request and on release so stale results are ignored.
    private var generation = 0L

    /**
     * Shows the dialog only for a positive id of a direct room that is still the open room of a
     * signed-in owner, and only when no deletion is running; the owner id is captured here so the
     * confirmed action deletes for the same account.
     */
    fun requestDelete(room: ChatNativeApiClient.Room) {
        if (room.id <= 0L ||
            room.roomType != PRIVATE_ROOM_TYPE ||
            mutationJob?.isActive == true
        ) {
            return
        }
        val ownerAppUserId = currentOwnerAppUserId()
        if (ownerAppUserId <= 0L || !isCurrentDirectRoom(room.id)) {
            return
        }
        dialog?.dismiss()
        val next = AlertDialog.Builder(activity)
            .setTitle("Удалить личный чат?")
            .setMessage(
                "Диалог с " + room.title +
                    " и все сообщения в нём будут безвозвратно удалены для обоих участников."
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                deleteConfirmed(ownerAppUserId, room.id)
            }
            .create()
        // The identity check keeps a late dismiss of a replaced dialog from clearing the newer
        // one.
        next.setOnDismissListener {
            if (dialog === next) {
                dialog = null
            }
        }
        next.show()
        dialog = next
    }

    /**
     * Bumping generation makes every later isRequestCurrent check in a running job fail, so a late
     * job shows no toast and does not call onDeleted.
     */
    fun release() {
        generation += 1L
        mutationJob?.cancel()
        mutationJob = null
        dialog?.dismiss()
        dialog = null
    }

    private fun deleteConfirmed(ownerAppUserId: Long, roomId: Long) {
        // Rechecks when the button is tapped, since the owner or the open room may have changed
        // while the dialog was up.
        if (mutationJob?.isActive == true || !isCurrent(ownerAppUserId, roomId)) {
            return
        }
        // Each launch takes a fresh generation; a later release or launch makes isRequestCurrent
        // false for this one.
        val requestGeneration = ++generation
        val job = scope.launch {
            try {
                val result = ChatDirectRoomDeleteApiClient.delete(ownerAppUserId, roomId)
                if (!isRequestCurrent(ownerAppUserId, requestGeneration)) {
                    return@launch
                }
                if (!result.ok) {
                    Toast.makeText(
                        activity,
                        result.message.ifBlank { errorText(result.error) },
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                // Failures while clearing the queue are swallowed, so a delete the server accepted
                // still removes the room locally.
                runCatching {
                    outgoingQueueManager.itemsForTarget(
                        ownerAppUserId,
                        PRIVATE_ROOM_TYPE,
                        roomId,
                        0L,
                        roomId
                    ).forEach { item -> outgoingQueueManager.deleteAndCleanup(item) }
                }
                if (!isRequestCurrent(ownerAppUserId, requestGeneration)) {
                    return@launch
                }
                directoryRepository.removeRoomFromCache(ownerAppUserId, roomId)
                if (isRequestCurrent(ownerAppUserId, requestGeneration)) {
                    onDeleted(roomId)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (isRequestCurrent(ownerAppUserId, requestGeneration)) {
                    Toast.makeText(
                        activity,
                        "Не удалось удалить личный чат",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Clears the field only while no newer generation exists, so it never nulls a job
                // started later.
                if (generation == requestGeneration) {
                    mutationJob = null
                }
            }
        }
        mutationJob = job
    }

    private fun isCurrent(ownerAppUserId: Long, roomId: Long): Boolean =
        ownerAppUserId > 0L &&
            roomId > 0L &&
            currentOwnerAppUserId() == ownerAppUserId &&
            isCurrentDirectRoom(roomId)

    /**
     * Unlike isCurrent, this ignores the room and checks the generation, so a result still applies
     * after the user leaves the room but not after release.
     */
    private fun isRequestCurrent(ownerAppUserId: Long, expectedGeneration: Long): Boolean =
        ownerAppUserId > 0L &&
            expectedGeneration == generation &&
            currentOwnerAppUserId() == ownerAppUserId

    /**
     * Maps a server error code to a user message; for example "timeout" gives the no-connection
     * text, and unknown codes give the generic failure text.
     */
    private fun errorText(error: String): String =
        when (error.trim()) {
            "owner_changed", "auth_required" -> "Аккаунт чата изменился"
            "bad_room_id",
            "room_not_found",
            "direct_room_forbidden" -> "Личный чат больше недоступен"
            "timeout", "network_error", "chat_token_error" -> "Нет связи с сервером"
            "invalid_delete_contract" -> "Сервер вернул некорректный ответ"
            else -> "Не удалось удалить личный чат"
        }

    private companion object {
        const val PRIVATE_ROOM_TYPE = "direct"
    }
}
