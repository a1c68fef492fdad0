/*
 * Result of resolving outgoing media: success flag, source, payload, error text.
 */
package ru.ralmeno.app

internal data class ChatOutgoingMediaResolveResult(
    val ok: Boolean,
    val source: ChatMediaUploadSource? = null,
    val payload: ChatOutgoingMediaPayload? = null,
    val error: String = ""
)
