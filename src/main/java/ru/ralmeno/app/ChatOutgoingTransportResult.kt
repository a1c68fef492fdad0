/*
 * Outcome of a transport send; every field except ok defaults to zero, null, false or empty.
 */
package ru.ralmeno.app

internal data class ChatOutgoingTransportResult(
    val ok: Boolean,
    val serverMessageId: Long = 0L,
    val canonicalMessage: ChatNativeApiClient.Message? = null,
    val retryable: Boolean = false,
    val error: String = "",
)
