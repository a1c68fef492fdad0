/*
 * Classifies send-result error strings as terminal by normalizing them and checking them against a
 * fixed set; two of the codes are public constants.
 */
package ru.ralmeno.app

/**
 * Closed set of send-result errors that are treated as terminal.
 */
object ChatSendTerminalOutcome {
    const val MESSAGE_DELETED = "message_deleted"
    const val IDEMPOTENCY_MESSAGE_MISSING = "idempotency_message_missing"

    private val terminalErrors = setOf(
        MESSAGE_DELETED,
        IDEMPOTENCY_MESSAGE_MISSING,
        "room_not_found",
        "room_chat_not_found",
        "forbidden",
        "bad_room_id",
        "bad_room_chat_id",
        "message_too_long",
        "bad_client_message_id",
    )

    fun isTerminalError(error: String): Boolean {
        // Because of trimming and lowercasing, " Forbidden " matches. Blank or unknown codes
        // return false.
        val normalized = error.trim().lowercase()
        return normalized in terminalErrors
    }
}
