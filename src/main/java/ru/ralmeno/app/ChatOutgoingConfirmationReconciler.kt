/*
 * Swaps an optimistic message for its server-confirmed version in a message list, keeping its
 * position and removing duplicates. It also reports whether the server copy was already in the
 * list.
 */
package ru.ralmeno.app

object ChatOutgoingConfirmationReconciler {
    data class Result(
        val messages: List<ChatNativeApiClient.Message>,
        val serverAlreadyVisible: Boolean,
    )

    internal fun reconcile(
        currentMessages: List<ChatNativeApiClient.Message>,
        tempMessageId: Long,
        confirmedMessage: ChatNativeApiClient.Message,
    ): Result {
        require(tempMessageId < 0L) { "tempMessageId must be negative" }
        require(confirmedMessage.id > 0L) { "confirmed message id must be positive" }

        /**
         * Checked against the input list, before any replacement.
         */
        val serverAlreadyVisible = currentMessages.any { it.id == confirmedMessage.id }
        val next = ArrayList<ChatNativeApiClient.Message>(currentMessages.size.coerceAtLeast(1))
        var replacementInserted = false
        currentMessages.forEach { message ->
            when {
                // Only the first match for either id is replaced, and later matches are dropped.
                // For example, [A, temp, B, confirmed] becomes [A, confirmed, B].
                message.id == tempMessageId || message.id == confirmedMessage.id -> {
                    if (!replacementInserted) {
                        next.add(confirmedMessage)
                        replacementInserted = true
                    }
                }

                else -> next.add(message)
            }
        }
        /**
         * If neither id is present, the confirmed message is appended at the end.
         */
        if (!replacementInserted) {
            next.add(confirmedMessage)
        }
        return Result(messages = next, serverAlreadyVisible = serverAlreadyVisible)
    }
}
