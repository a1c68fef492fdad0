package ru.ralmeno.app

/**
 * Server failures that must not fall back to a full read, and where the user is sent after them.
 */
object ChatActiveTargetTerminalPolicy {
    /**
     * ROOMS is the fallback for every error; ROOM_CHATS only for the two chat-level errors.
     */
    enum class Destination { ROOMS, ROOM_CHATS }

    /**
     * Codes are trimmed before matching, so surrounding whitespace still matches. Any unlisted
     * code is not terminal.
     */
    internal fun isTerminal(error: String): Boolean =
        when (error.trim()) {
            "room_not_found",
            "room_chat_not_found",
            "room_chat_inactive",
            "forbidden",
            -> true

            else -> false
        }

    /**
     * A full read is used as a fallback unless the owner changed or the failure is terminal.
     */
    internal fun shouldFallbackToFullSnapshot(error: String): Boolean =
        error.trim() != "owner_changed" && !isTerminal(error)

    internal fun destination(error: String, isDirectRoom: Boolean): Destination =
        when {
            // Direct rooms always go to ROOMS, even for the chat-level errors that otherwise lead
            // to ROOM_CHATS.
            isDirectRoom -> Destination.ROOMS
            error.trim() == "room_chat_inactive" || error.trim() == "room_chat_not_found" -> Destination.ROOM_CHATS
            else -> Destination.ROOMS
        }

    /**
     * Unknown codes get the same text as room_chat_not_found.
     */
    internal fun userMessage(error: String): String =
        when (error.trim()) {
            "forbidden" -> "Доступ к этому чату закрыт."
            "room_not_found" -> "Комната больше недоступна."
            "room_chat_inactive" -> "Этот чат был скрыт администратором."
            "room_chat_not_found" -> "Этот чат больше недоступен."
            else -> "Этот чат больше недоступен."
        }
}
