/*
 * Turns toggleMessageSelection into a function of a message id, forwarding every call to the
 * activity.
 */
package ru.ralmeno.app

private class MessageListToggleRef(private val receiver: GrindChatShellActivity) : (Long) -> Unit {
    override fun invoke(messageId: Long) = receiver.toggleMessageSelection(messageId)
}
