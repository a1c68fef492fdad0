package ru.ralmeno.app

/**
 * error defaults to empty, so a success needs only ok set.
 */
data class ChatPersonalMediaDeleteResult(
    val ok: Boolean,
    val error: String = ""
)
