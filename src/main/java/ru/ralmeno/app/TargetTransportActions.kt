/*
 * Lets the transport supervisor start, ensure or stop the chat target's transport by forwarding
 * each action, with its lease and reason, to the activity.
 */
package ru.ralmeno.app

internal class TargetTransportActions(private val activity: GrindChatShellActivity) : ChatTargetTransportSupervisor.Actions {
    override fun startOrEnsure(lease: ChatTargetTransportSupervisor.Lease, reason: String, immediateRefresh: Boolean) {
        activity.handleTargetTransportStartOrEnsure(lease, reason, immediateRefresh)
    }

    override fun stop(reason: String) = activity.stopTargetTransportNow(reason)
}
