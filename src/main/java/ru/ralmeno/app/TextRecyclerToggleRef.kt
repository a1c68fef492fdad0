/*
 * Gives the text recycler a selection toggle that forwards each message id to the activity.
 */
package ru.ralmeno.app

private class TextRecyclerToggleRef(private val receiver: GrindChatShellActivity) : (Long) -> Unit {
    override fun invoke(messageId: Long) = receiver.toggleMessageSelection(messageId)
}
