package ru.ralmeno.app

/**
 * Every run hands the same captured surface, room, chat, messages, scroll choice and pinned
 * message to applyRoomMessagesToSurface.
 */
internal class RoomMessagesApplyRunnable(
    val activity: GrindChatShellActivity,
    val surface: ChatTextMessageRecyclerSurface,
    val target: ChatTarget,
    val room: ChatNativeApiClient.Room,
    val chat: ChatNativeApiClient.RoomChat,
    val messages: List<*>,
    val scrollToBottom: Boolean,
    val pinnedMessage: ChatNativeApiClient.PinnedMessage
) : Runnable {
    override fun run() {
        GrindChatShellActivity.applyRoomMessagesToSurface(this.activity, this.surface, this.target, this.room, this.chat, this.messages, this.scrollToBottom, this.pinnedMessage)
    }
}
