/*
 * Holds one GIF library entry; isVideo accepts only MP4 and WebM types, and previewUrl falls back
 * to url for a null or blank thumbUrl.
 */
package ru.ralmeno.app

data class ChatGifLibraryItem(
    val id: Long,
    val title: String,
    val url: String,
    val thumbUrl: String?,
    val mimeType: String,
    val fileSize: Long,
    val width: Int?,
    val height: Int?
) {
    val isVideo: Boolean
        get() = mimeType == "video/mp4" || mimeType == "video/webm"

    val previewUrl: String
        get() = thumbUrl?.takeIf { it.isNotBlank() } ?: url
}
