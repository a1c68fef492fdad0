package ru.ralmeno.app

/** Searches messages of a room chat for the given query. */
private class SearchMessagesJob(
    private val room: ChatNativeApiClient.Room,
    private val chat: ChatNativeApiClient.RoomChat,
    private val trimmed: String,
) {
    /**
     * Exceptions from the search are not caught here and reach the caller.
     */
    suspend fun run(): ChatNativeApiClient.SearchMessagesResult =
        ChatNativeApiClient.searchMessages(room.id, chat.id, trimmed)
}
