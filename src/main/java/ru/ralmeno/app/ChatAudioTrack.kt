/*
 * Immutable chat audio track; artist, cover, page link and upload flag have defaults.
 */
package ru.ralmeno.app

data class ChatAudioTrack(
    val id: String,
    val audioUrl: String,
    val title: String,
    val artist: String = "RADIO GRIND",
    val coverUrl: String = "",
    val pageUrl: String = "",
    val isUploading: Boolean = false
)
