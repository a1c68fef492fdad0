/*
 * Carries a credential load outcome: a success flag, an optional credential and error text.
 */
package ru.ralmeno.app

internal data class ChatRealtimeCredentialLoadResult(
    val ok: Boolean,
    val credential: ChatRealtimeCredential? = null,
    val error: String = ""
)
