/*
 * Deletes a chat via the API client as the coordinator's owner user; the result passes through
 * unchanged.
 */
package ru.ralmeno.app

suspend fun deleteChatRequest(
    coordinator: ChatAdminRoomManagementCoordinator,
    chat: ChatAdminRoomManagementApiClient.RoomChat
): ChatAdminRoomManagementApiClient.ActionResult {
    return ChatAdminRoomManagementApiClient.deleteChat(
        coordinator.ownerAppUserId,
        chat.id
    )
}
