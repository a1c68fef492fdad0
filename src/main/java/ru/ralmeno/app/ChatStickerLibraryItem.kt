/*
 * Holds one sticker library entry; previewUrl uses the thumbnail when it is non-blank and falls
 * back to the full URL otherwise.
 */
package ru.ralmeno.app

data class ChatStickerLibraryItem(
    val id: Long,
    val title: String,
    val url: String,
    val thumbUrl: String?,
    val mimeType: String,
    val fileSize: Long,
    val width: Int?,
    val height: Int?,
) {
    val previewUrl: String
        get() = if (thumbUrl.isNullOrBlank()) url else thumbUrl
}
