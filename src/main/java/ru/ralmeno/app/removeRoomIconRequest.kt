/*
 * Clears a room's icon via the API client as the coordinator's owner user, returning its action
 * result.
 */
package ru.ralmeno.app

suspend fun removeRoomIconRequest(
    coordinator: ChatAdminRoomManagementCoordinator,
    room: ChatAdminRoomManagementApiClient.Room
): ChatAdminRoomManagementApiClient.ActionResult {
    return ChatAdminRoomManagementApiClient.removeRoomIcon(
        coordinator.ownerAppUserId,
        room.id
    )
}
