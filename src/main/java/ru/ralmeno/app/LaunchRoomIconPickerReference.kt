/*
 * Wraps the coordinator's launchRoomIconPicker as a (Room) -> Unit callback that forwards each
 * room unchanged.
 */
package ru.ralmeno.app

internal class LaunchRoomIconPickerReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(p1: ChatAdminRoomManagementApiClient.Room) {
        receiver.launchRoomIconPicker(p1)
    }
}
