/*
 * Wraps the coordinator as a two-argument function value, so calling it with a room and a chat
 * forwards to confirmDeleteChat.
 */
package ru.ralmeno.app

internal class ConfirmDeleteChatReference(
    private val coordinator: ChatAdminRoomManagementCoordinator
) : (ChatAdminRoomManagementApiClient.Room, ChatAdminRoomManagementApiClient.RoomChat) -> Unit {
    override fun invoke(room: ChatAdminRoomManagementApiClient.Room, chat: ChatAdminRoomManagementApiClient.RoomChat) =
        coordinator.confirmDeleteChat(room, chat)
}
