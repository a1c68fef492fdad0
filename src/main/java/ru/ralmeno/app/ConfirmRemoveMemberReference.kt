/*
 * Wraps the coordinator's confirmRemoveMember as a two-argument callback, passing the room and
 * member straight through in the same order.
 */
package ru.ralmeno.app

internal class ConfirmRemoveMemberReference(
    private val receiver: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room, ChatAdminRoomManagementApiClient.Member) -> Unit {
    override fun invoke(
        p1: ChatAdminRoomManagementApiClient.Room,
        p2: ChatAdminRoomManagementApiClient.Member
    ) {
        receiver.confirmRemoveMember(p1, p2)
    }
}
