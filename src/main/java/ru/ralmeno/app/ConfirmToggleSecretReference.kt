/*
 * Wraps the coordinator's confirmToggleSecret as a (Room) -> Unit callback that forwards each room
 * unchanged.
 */
package ru.ralmeno.app

internal class ConfirmToggleSecretReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room) -> Unit {
    override fun invoke(p1: ChatAdminRoomManagementApiClient.Room) {
        receiver.confirmToggleSecret(p1)
    }
}
