/*
 * Reports a persist attempt: whether it succeeded, the payload, and an error code.
 */
package ru.ralmeno.app

data class ChatOutgoingMediaPersistResult(
    val ok: Boolean,
    val payload: ChatOutgoingMediaPayload? = null,
    val error: String = ""
)
