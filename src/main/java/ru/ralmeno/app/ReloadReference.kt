/*
 * Wraps the coordinator's reload as a no-argument callback returning nothing.
 */
package ru.ralmeno.app

internal class ReloadReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : () -> Unit {
    override fun invoke() {
        receiver.reload()
    }
}
