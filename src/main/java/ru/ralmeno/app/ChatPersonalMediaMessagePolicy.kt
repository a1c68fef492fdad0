/*
 * Decides whether a chat message's media can be saved to the personal media library and, if so, as
 * a sticker or a GIF. sourceForMessage normalises the media type, MIME type and URL, guesses a
 * missing MIME type from the URL path, and builds a cleaned title. It then tries each kind in a
 * fixed order: sticker, video GIF with a library id, image GIF, and finally the message's uploaded
 * image URL judged by its file extension. The first match returns a ChatPersonalMediaSource, and a
 * message that matches none returns null.
 */
package ru.ralmeno.app

import java.net.URI
import java.util.Locale

object ChatPersonalMediaMessagePolicy {
    private val gifImageMimes = setOf("image/gif", "image/webp")
    private val gifVideoMimes = ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES
    private val stickerMimes = setOf("image/png", "image/webp")

    internal fun sourceForMessage(message: ChatNativeApiClient.Message): ChatPersonalMediaSource? {
        val media = message.media
        val mediaType = media?.type.orEmpty().trim().lowercase(Locale.US)
        val isPersonalSticker = mediaType == "personal_sticker" || message.mediaKind.equals("personal_sticker", ignoreCase = true)
        // Personal stickers can only be saved from the user's own messages.
        if (isPersonalSticker && !message.isMe) return null
        val declaredMime = media?.mimeType.orEmpty().trim().lowercase(Locale.US)
        val mediaUrl = media?.url.orEmpty().trim()
        // A declared MIME type always wins; only a blank one is guessed from the URL, so a path
        // ending in ".GIF" gives "image/gif".
        val effectiveMime = declaredMime.ifBlank { mimeFromUrl(mediaUrl) }
        val safeTitle = safeTitle(media?.title.orEmpty(), message.content, mediaType)

        // Because non-own personal stickers already returned null, a personal sticker reaching
        // here is accepted whatever its MIME type or URL.
        val personalSticker = isSticker(mediaType, effectiveMime, mediaUrl) || (isPersonalSticker && message.isMe)
        if (personalSticker) {
            val title = safeTitle.ifBlank { "Сохранённый стикер" }
            // A negative or missing media id is stored as 0.
            return ChatPersonalMediaSource(
                ChatPersonalMediaKind.STICKER,
                mediaUrl,
                title,
                effectiveMime,
                media?.id?.coerceAtLeast(0L) ?: 0L,
            )
        }
        // Checked before image GIFs, so a video GIF is only recognised when the raw id is
        // positive; a zero or negative id falls through to the later checks.
        if (isVideoGif(mediaType, effectiveMime, mediaUrl, media?.id ?: 0L)) {
            return ChatPersonalMediaSource(
                ChatPersonalMediaKind.GIF,
                mediaUrl,
                safeTitle.ifBlank { "Сохранённый GIF" },
                effectiveMime,
                media?.id?.coerceAtLeast(0L) ?: 0L,
            )
        }
        if (isImageGif(mediaType, effectiveMime, mediaUrl)) {
            return ChatPersonalMediaSource(
                ChatPersonalMediaKind.GIF,
                mediaUrl,
                safeTitle.ifBlank { "Сохранённый GIF" },
                effectiveMime,
            )
        }
        // The last fallback reads message.imageUrl, not media.url, and takes the MIME type from
        // the parsed extension rather than from any declared value.
        val imageUrl = message.imageUrl.trim()
        val uploadedAsset = ChatUploadedMediaUrlPolicy.parse(imageUrl)
        return when (uploadedAsset?.extension) {
            "gif" -> ChatPersonalMediaSource(
                ChatPersonalMediaKind.GIF,
                imageUrl,
                safeTitle.ifBlank { "Сохранённый GIF" },
                "image/gif",
            )
            "png", "webp" -> ChatPersonalMediaSource(
                ChatPersonalMediaKind.STICKER,
                imageUrl,
                safeTitle.ifBlank { "Сохранённый стикер" },
                if (uploadedAsset?.extension == "png") "image/png" else "image/webp",
            )
            else -> null
        }
    }

    private fun isSticker(type: String, mime: String, url: String): Boolean =
        type == "sticker" && mime in stickerMimes && isAllowedStickerUrl(url)

    /**
     * A type of "gif" with an image/webp MIME passes, but a "gif" whose MIME is image/png fails
     * the second condition.
     */
    private fun isImageGif(type: String, mime: String, url: String): Boolean =
        (type == "gif" || mime == "image/gif") &&
            mime in gifImageMimes &&
            isAllowedGifUrl(url)

    /**
     * Taken together, the two MIME conditions mean the MIME type must be a video GIF type even
     * when the type is "gif".
     */
    private fun isVideoGif(type: String, mime: String, url: String, mediaLibraryId: Long): Boolean =
        mediaLibraryId > 0L &&
            (type == "gif" || mime in gifVideoMimes) &&
            mime in gifVideoMimes &&
            ChatGifLibraryPolicy.isTrustedAssetUrl(url)

    private fun isAllowedGifUrl(value: String): Boolean =
        ChatGifLibraryPolicy.isTrustedAssetUrl(value) || ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(value)

    private fun isAllowedStickerUrl(value: String): Boolean =
        ChatStickerLibraryPolicy.isTrustedAssetUrl(value) || ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(value)

    /**
     * A blank title falls back to a fixed label for gif or sticker types, otherwise to the first
     * 80 characters of the message text. Control characters become spaces and whitespace runs
     * collapse, so "  a\tb\n" becomes "a b", capped at 120 characters.
     */
    private fun safeTitle(value: String, content: String, mediaType: String): String {
        val raw = value.trim()
            .ifBlank {
                if (mediaType == "gif") "Сохранённый GIF"
                else if (mediaType == "sticker") "Сохранённый стикер"
                else content.trim().take(80)
            }
        return raw
            .replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)
    }

    private fun mimeFromUrl(rawUrl: String): String {
        // Only the path is inspected, so query strings are ignored; a URL that fails to parse
        // gives an empty path and therefore no MIME type.
        val path = runCatching { URI(rawUrl.trim()).path.orEmpty() }.getOrDefault("").lowercase(Locale.US)
        return when {
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".webp") -> "image/webp"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".mp4") -> "video/mp4"
            path.endsWith(".webm") -> "video/webm"
            else -> ""
        }
    }
}
