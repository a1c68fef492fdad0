/*
 * Sorts messages by remote id with non-positive ids last: 5, 0, 3 becomes 3, 5, 0.
 */
package ru.ralmeno.app

private val GrindChatShellActivity.localLastMessageIdComparator
    get() = compareBy<ChatNativeApiClient.Message> { message ->
        val remoteId = message.id
        if (remoteId > 0L) remoteId else Long.MAX_VALUE
    }
