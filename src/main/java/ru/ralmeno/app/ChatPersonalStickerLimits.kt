/*
 * Holds default personal sticker caps; maxFileBytes defaults to 2,097,152 bytes.
 */
package ru.ralmeno.app

data class ChatPersonalStickerLimits(
    val maxPacks: Int = 10,
    val maxPerPack: Int = 50,
    val maxPerUser: Int = 500,
    val maxFilesPerRequest: Int = 12,
    val maxFileBytes: Long = 2L * 1024L * 1024L
)
