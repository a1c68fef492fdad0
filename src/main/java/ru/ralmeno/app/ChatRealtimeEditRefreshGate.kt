/*
 * Decides how to update a chat list after a realtime edit event by comparing the messages before
 * and after a refresh. Non-edit events are ignored and identical lists wait for confirmation.
 * Exactly one changed row, with the same ids in the same order, is patched in place. Anything else
 * triggers a full rebuild.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatRealtimeEditRefreshGate {
    private val editEventTypes = setOf(
        "message_edit",
        "message_edited",
        "message_update",
        "message_updated",
    )

    fun decide(
        eventType: String,
        eventMessageId: Long,
        currentMessages: List<ChatNativeApiClient.Message>,
        refreshedMessages: List<ChatNativeApiClient.Message>,
    ): ChatRealtimeEditRefreshDecision {
        // The event type is trimmed and lowercased with Locale.US, so " Message_Edited " matches.
        if (eventType.trim().lowercase(Locale.US) !in editEventTypes) {
            return ChatRealtimeEditRefreshDecision.NotEditEvent
        }
        // This relies on list and Message equality, so a refresh with no differences yields
        // AwaitConfirmation instead of a redraw.
        if (currentMessages == refreshedMessages) {
            return ChatRealtimeEditRefreshDecision.AwaitConfirmation
        }
        if (currentMessages.size != refreshedMessages.size) {
            return ChatRealtimeEditRefreshDecision.FullRebuild
        }
        // If the sizes are equal but an id differs at any index, for example after a reorder, then
        // positions have shifted and a single-row patch would target the wrong row.
        val idsChanged = currentMessages.indices.any {
            currentMessages[it].id != refreshedMessages[it].id
        }
        if (idsChanged) {
            return ChatRealtimeEditRefreshDecision.FullRebuild
        }

        val changedIndices = currentMessages.indices.filter {
            currentMessages[it] != refreshedMessages[it]
        }
        // Two or more edited rows fall back to a full rebuild.
        if (changedIndices.size != 1) {
            return ChatRealtimeEditRefreshDecision.FullRebuild
        }

        val refreshedMessage = refreshedMessages[changedIndices.single()]
        if (refreshedMessage.id <= 0L) {
            return ChatRealtimeEditRefreshDecision.FullRebuild
        }
        // An event id of 0 or below is treated as unknown and skips this match, while a positive
        // id must name the changed row.
        if (eventMessageId > 0L && eventMessageId != refreshedMessage.id) {
            return ChatRealtimeEditRefreshDecision.FullRebuild
        }
        return ChatRealtimeEditRefreshDecision.ApplySingleRow(refreshedMessage.id)
    }
}
