/*
 * Sends a ghost command's raw text to the room chat on the server for the given owner. A failed
 * result or a thrown error is only logged as a warning, so callers see no failure except
 * cancellation.
 */
package ru.ralmeno.app

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun handleGhostCommand(room: ChatNativeApiClient.Room, chat: ChatNativeApiClient.RoomChat, rawCommand: String, ownerAppUserId: Long) {
        try {
            val result = ChatNativeApiClient.sendMessage(
                roomId = room.id,
                roomChatId = chat.id,
                text = rawCommand,
                expectedOwnerAppUserId = ownerAppUserId
            )
            if (!result.ok) {
                Log.w("GrindChatShellActivity", "Ghost command server sync returned error: ${result.error}")
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown and not logged as a failure.
            if (error is CancellationException) throw error
            Log.w("GrindChatShellActivity", "Ghost command server sync failed", error)
        }
    }
