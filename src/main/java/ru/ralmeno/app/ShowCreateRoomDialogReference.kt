/*
 * Wraps the coordinator's showCreateRoomDialog as a no-argument callback returning nothing.
 */
package ru.ralmeno.app

internal class ShowCreateRoomDialogReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : () -> Unit {
    override fun invoke() {
        receiver.showCreateRoomDialog()
    }
}
