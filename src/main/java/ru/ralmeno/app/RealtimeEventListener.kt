/*
 * Dispatches realtime events to the activity in a fixed order: the typing diagnostic and the
 * message_new notification check run for every event of those types, then all handling stops
 * unless the chat layer is resumed and the transport supervisor holds an active lease.
 */
package ru.ralmeno.app

internal class RealtimeEventListener(
    private val activity: GrindChatShellActivity,
) : ChatRealtimeClient.Listener {
    override fun onRealtimeEvent(event: ChatRealtimeClient.Event) {
        if (event.type == "typing") {
            activity.recordTypingDiagnostic(
                "event=typing_event_received typing=${event.isTyping} chat_resumed=${activity.chatLayerResumed} active_lease=${activity.targetTransportSupervisor.hasActiveLease()}",
            )
        }
        if (event.type == "message_new") {
            activity.checkAndShowInAppDirectNotification(event)
        }
        if (!activity.chatLayerResumed || !activity.targetTransportSupervisor.hasActiveLease()) return
        if (event.type == "typing") {
            activity.handleRemoteTyping(event)
            return
        }
        if (event.type == "user_presence") {
            // Presence events don't trigger a message refresh.
            return
        }
        // Poll events carrying a poll are applied directly before the refresh request that each
        // remaining event type triggers.
        val poll = event.poll
        if (activity.isPollEvent(event) && poll != null) {
            activity.applyPollUpdate(poll)
        }
        activity.requestActiveMessagesRefresh(event.type, userInitiated = true, event = event)
    }
}
