package ru.ralmeno.app

/**
 * errorCode defaults to empty, so a success needs only success set.
 */
data class ChatPersonalMediaDeleteResult(
    val success: Boolean,
    val errorCode: String = ""
)
