/*
 * Sends a read acknowledgement up to the given message and ignores any failure, then always
 * requests an unread-count refresh.
 */
package ru.ralmeno.app

internal suspend fun GrindChatShellActivity.sendQuickReplyAck(owner: Long, roomId: Long, safeMsgId: Long) {
        runCatching {
                ChatMessageReadAckApiClient.acknowledge(owner, roomId, roomChatId = 0L, lastVisibleMessageId = safeMsgId)
        }
        ChatGlobalMessageNotifier.requestUnreadRefresh("quick_reply_ack")
}
