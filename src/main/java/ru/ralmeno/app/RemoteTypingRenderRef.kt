/*
 * Passes each typing indicator state, including null, unchanged to the activity's
 * renderRemoteTypingIndicator.
 */
package ru.ralmeno.app

internal class RemoteTypingRenderRef(
    private val activity: GrindChatShellActivity,
) : (ChatRemoteTypingIndicatorController.State?) -> Unit {
    override fun invoke(p1: ChatRemoteTypingIndicatorController.State?) {
        activity.renderRemoteTypingIndicator(p1)
    }
}
