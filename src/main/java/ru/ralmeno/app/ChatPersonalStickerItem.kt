package ru.ralmeno.app

import java.util.Locale

data class ChatPersonalStickerItem(
    val id: Long,
    val packId: Long,
    val url: String,
    val path: String,
    val mimeType: String,
    val fileSize: Long,
    val width: Int,
    val height: Int,
    val sortOrder: Int
) {
    /**
     * A blank MIME type becomes image/webp, and Locale.US keeps lowercasing independent of the
     * device locale. Width or height of zero or less becomes null. thumbUrl takes url, not path.
     */
    fun toStickerLibraryItem(): ChatStickerLibraryItem {
        return ChatStickerLibraryItem(
            id = id,
            title = "Стикер #$id",
            url = url,
            thumbUrl = url,
            mimeType = mimeType.trim().lowercase(Locale.US).ifBlank { "image/webp" },
            fileSize = fileSize,
            width = width.takeIf { it > 0 },
            height = height.takeIf { it > 0 }
        )
    }
}
