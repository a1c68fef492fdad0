/*
 * Forwards the typing coordinator's send calls to the activity, returning its result unchanged.
 */
package ru.ralmeno.app

internal class TypingCoordinatorSender(private val activity: GrindChatShellActivity) : ChatTypingCoordinator.Sender {
    override fun send(target: ChatTarget, typing: Boolean): Boolean =
        activity.sendTypingFromCoordinator(target, typing)
}
