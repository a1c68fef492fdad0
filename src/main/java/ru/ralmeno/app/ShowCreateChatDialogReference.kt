/*
 * Lets the coordinator's showCreateChatDialog be passed around as a function value that takes a
 * room.
 */
package ru.ralmeno.app

internal class ShowCreateChatDialogReference(
    private val coordinator: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(room: ChatAdminRoomManagementApiClient.Room) = coordinator.showCreateChatDialog(room)
}
