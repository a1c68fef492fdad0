/*
 * Removes one member, matched by user id, from a room via the API client, acting as the
 * coordinator's owner user.
 */
package ru.ralmeno.app

suspend fun removeMemberRequest(
    coordinator: ChatAdminRoomManagementCoordinator,
    room: ChatAdminRoomManagementApiClient.Room,
    member: ChatAdminRoomManagementApiClient.Member
): ChatAdminRoomManagementApiClient.ActionResult {
    return ChatAdminRoomManagementApiClient.removeMember(
        coordinator.ownerAppUserId,
        room.id,
        member.userId
    )
}
