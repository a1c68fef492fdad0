/*
 * Runs one user search for the add-member dialog and fills the results list with users not yet in
 * the room. After the debounce it requires isCurrent and a showing dialog, calls searchUsers, then
 * checks both again before touching any views. Tapping a candidate opens a role picker, which
 * dismisses the search dialog and submits addMember through mutate.
 */
package ru.ralmeno.app

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.delay

internal suspend fun ChatAdminRoomManagementCoordinator.searchAndShowUsers(
    query: String,
    overlay: View?,
    owner: Long,
    requestGeneration: Long,
    dialog: AlertDialog,
    results: LinearLayout,
    status: TextView,
    room: ChatAdminRoomManagementApiClient.Room
) {
    // Debounce typed queries; a blank query loads right away.
    delay(if (query.isBlank()) 0L else 280L)
    // A null overlay or a failed check skips the network call entirely.
    if (overlay == null || !isCurrent(overlay, owner, requestGeneration) || !dialog.isShowing) return
    val response = ChatAdminRoomManagementApiClient.searchUsers(owner, query)
    // Re-checked because the dialog can close, or the check can change, while searchUsers
    // suspends.
    if (!isCurrent(overlay, owner, requestGeneration) || !dialog.isShowing) return
    results.removeAllViews()
    if (!response.ok) {
        status.text = response.message.ifBlank { errorMessage(response.error) }
        return
    }
    // If the room is missing from state.rooms, the set is empty and no user is filtered out.
    val memberIds = state.rooms.firstOrNull { it.id == room.id }?.members.orEmpty()
        .map { it.userId }.toHashSet()
    val users = response.users.filter { it.userId !in memberIds }
    status.text = if (users.isEmpty()) "Подходящих пользователей нет" else "Найдено: ${users.size}"
    users.forEach { user ->
        results.addView(userCandidateRow(user) {
            AlertDialog.Builder(activity)
                .setTitle(user.username)
                .setItems(arrayOf("Участник", "Модератор")) { _, which ->
                    dialog.dismiss()
                    // Item 0 gives "member" and item 1 gives "moderator"; for room 5 and user 42,
                    // the mutate key is "add_member:5:42".
                    val role = if (which == 1) "moderator" else "member"
                    mutate("add_member:${room.id}:${user.userId}", 0L, 0L, false) {
                        ChatAdminRoomManagementApiClient.addMember(ownerAppUserId, room.id, user.userId, role)
                    }
                }
                .create()
                .also { showTrackedDialog(it) }
        })
    }
}
