/*
 * Wraps the coordinator's confirmRemoveRoomIcon as a (Room) -> Unit callback that forwards each
 * room unchanged.
 */
package ru.ralmeno.app

internal class ConfirmRemoveRoomIconReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(p1: ChatAdminRoomManagementApiClient.Room) {
        receiver.confirmRemoveRoomIcon(p1)
    }
}
