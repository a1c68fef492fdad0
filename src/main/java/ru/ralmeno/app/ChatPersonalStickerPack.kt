/*
 * Sticker pack record; stickerCount defaults to items.size yet may differ.
 */
package ru.ralmeno.app

data class ChatPersonalStickerPack(
    val id: Long,
    val name: String,
    val sortOrder: Int,
    val items: List<ChatPersonalStickerItem> = emptyList(),
    val stickerCount: Int = items.size
)
