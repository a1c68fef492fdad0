/*
 * Wraps the activity's message selection toggle as a function value taking a message id.
 */
package ru.ralmeno.app

internal class MultiselectToggleReference(
    private val activity: GrindChatShellActivity
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        activity.toggleMessageSelection(messageId)
    }
}
