package ru.ralmeno.app

/**
 * By default there is no item, alreadySaved is false and error is empty.
 */
data class ChatPersonalMediaSaveResult(
    val ok: Boolean,
    val item: ChatPersonalMediaItem? = null,
    val alreadySaved: Boolean = false,
    val error: String = "",
)
