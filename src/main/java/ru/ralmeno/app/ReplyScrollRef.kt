/*
 * Forwards a reply target message id to the activity's scrollToReplyMessage.
 */
package ru.ralmeno.app

internal class ReplyScrollRef(
    private val activity: GrindChatShellActivity,
) : (Long) -> Unit {
    override fun invoke(replyToMessageId: Long) {
        activity.scrollToReplyMessage(replyToMessageId)
    }
}
