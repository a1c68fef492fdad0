/*
 * Maps media presentation kinds to canonical strings and checks that a kind fits an attachment's
 * MIME type and size.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatMediaPresentationPolicy {
    const val IMAGE = "image"
    const val VIDEO = "video"
    const val AUDIO = "audio"
    const val FILE = "file"
    const val STICKER = "sticker"

    private val supported = setOf(IMAGE, STICKER, VIDEO, AUDIO, FILE)
    private val stickerMimes = setOf("image/webp", "image/png")

    fun normalize(raw: String): String {
        val value = raw.trim().lowercase(Locale.US)
        // Unknown kinds fall back to image, so "gallery" becomes "image" and " Video " becomes
        // "video".
        return if (value in supported) value else IMAGE
    }

    /**
     * Checks run in order, video then audio then document, and anything else is treated as an
     * image.
     */
    fun resolveFromMime(mimeType: String): String = when {
        ChatAttachmentPolicy.isVideo(mimeType) -> VIDEO
        ChatAttachmentPolicy.isAudio(mimeType) -> AUDIO
        ChatAttachmentPolicy.isDocument(mimeType) -> FILE
        else -> IMAGE
    }

    fun isValidForMime(rawPresentation: String, rawMimeType: String, sizeBytes: Long): Boolean {
        val presentation = normalize(rawPresentation)
        // The whole trimmed string must be an allowed type; MIME parameters are not removed here.
        val mime = rawMimeType.trim().lowercase(Locale.US)
        if (mime !in ChatAttachmentPolicy.ALLOWED_MIME_TYPES) return false
        if (sizeBytes <= 0L || sizeBytes > ChatAttachmentPolicy.maxBytesForMime(mime)) return false
        if (presentation != STICKER) return true
        // Stickers additionally must be WebP or PNG and no larger than 3 MiB.
        if (mime !in stickerMimes || sizeBytes > 3L * 1024L * 1024L) return false
        return true
    }
}
