/*
 * Describes a personal media item by kind, URL and title.
 */
package ru.ralmeno.app

internal data class ChatPersonalMediaSource(
    val kind: ChatPersonalMediaKind,
    val url: String,
    val title: String,
    val expectedMimeType: String = "",
    val originMediaLibraryId: Long = 0
)
