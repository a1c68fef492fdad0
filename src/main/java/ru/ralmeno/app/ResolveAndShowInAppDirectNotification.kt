/*
 * Fetches the message page around a realtime event's message and, if that gives non-blank text,
 * shows an in-app direct notification on the main thread. runCatching swallows any exception from
 * the fetch or the display, so a failure shows nothing.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.resolveAndShowInAppDirectNotification(
    roomId: Long,
    event: ChatRealtimeClient.Event,
) {
    runCatching {
        val payload = ChatNativeApiClient.messages(
            roomId = roomId,
            roomChatId = 0L,
            aroundId = event.messageId,
        )
        if (payload.ok && payload.messages.isNotEmpty()) {
            // Prefer the event's own message, otherwise the newest one in the page.
            val message = payload.messages.firstOrNull { it.id == event.messageId } ?: payload.messages.last()
            val resolvedText = message.content.trim()
            // Whitespace-only content is dropped: for example, "   " trims to empty and no
            // notification is shown.
            if (resolvedText.isNotBlank()) {
                withContext(Dispatchers.Main) {
                    showDirectNotificationOnMain(roomId, event, resolvedText)
                }
            }
        }
    }
}
