/*
 * Deletes a room via the API client as the coordinator's owner user, returning the client's action
 * result.
 */
package ru.ralmeno.app

suspend fun deleteRoomRequest(
    coordinator: ChatAdminRoomManagementCoordinator,
    room: ChatAdminRoomManagementApiClient.Room
): ChatAdminRoomManagementApiClient.ActionResult {
    return ChatAdminRoomManagementApiClient.deleteRoom(
        coordinator.ownerAppUserId,
        room.id
    )
}
