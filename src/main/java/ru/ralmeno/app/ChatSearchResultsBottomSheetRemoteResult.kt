/*
 * Forwards the query with the sheet's roomId and roomChatId to ChatNativeApiClient.searchMessages,
 * suspending until it returns.
 */
package ru.ralmeno.app

internal suspend fun searchRemoteMessages(
    sheet: ChatSearchResultsBottomSheet,
    trimmed: String
): ChatNativeApiClient.SearchMessagesResult {
    return ChatNativeApiClient.searchMessages(sheet.roomId, sheet.roomChatId, trimmed)
}
