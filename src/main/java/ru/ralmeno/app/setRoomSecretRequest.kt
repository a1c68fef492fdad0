/*
 * Sets a room's secret flag to enabled via the API client, acting as the coordinator's owner user.
 */
package ru.ralmeno.app

suspend fun setRoomSecretRequest(
    coordinator: ChatAdminRoomManagementCoordinator,
    room: ChatAdminRoomManagementApiClient.Room,
    enabled: kotlin.Boolean
): ChatAdminRoomManagementApiClient.ActionResult {
    return ChatAdminRoomManagementApiClient.setRoomSecret(
        coordinator.ownerAppUserId,
        room.id,
        enabled
    )
}
