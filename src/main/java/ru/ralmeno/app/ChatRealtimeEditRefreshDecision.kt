/*
 * Outcome of the edit refresh gate: ignore non-edit events, wait when nothing changed, patch one
 * row by id, or rebuild the whole list.
 */
package ru.ralmeno.app

internal sealed class ChatRealtimeEditRefreshDecision {
    data object NotEditEvent : ChatRealtimeEditRefreshDecision()

    data object AwaitConfirmation : ChatRealtimeEditRefreshDecision()

    data class ApplySingleRow(
        val messageId: Long,
    ) : ChatRealtimeEditRefreshDecision()

    data object FullRebuild : ChatRealtimeEditRefreshDecision()
}
