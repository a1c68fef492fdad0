package ru.ralmeno.app

/**
 * By default there is no item, alreadySaved is false and message is empty.
 */
data class ChatPersonalMediaSaveResult(
    val saved: Boolean,
    val item: ChatPersonalMediaItem? = null,
    val alreadySaved: Boolean = false,
    val message: String = "",
)
