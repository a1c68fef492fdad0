/*
 * Wraps the coordinator's showAddMemberDialog as a (Room) -> Unit callback that forwards each room
 * unchanged.
 */
package ru.ralmeno.app

internal class ShowAddMemberDialogReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(p1: ChatAdminRoomManagementApiClient.Room) {
        receiver.showAddMemberDialog(p1)
    }
}
