/*
 * Wraps the coordinator's confirmDeleteRoom as a (Room) -> Unit callback that forwards each room.
 */
package ru.ralmeno.app

internal class ConfirmDeleteRoomReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(p1: ChatAdminRoomManagementApiClient.Room) {
        receiver.confirmDeleteRoom(p1)
    }
}
