package ru.ralmeno.app

import java.net.URI
import java.util.Locale

/**
 * The built-in GIF library's rules, the twin of ChatStickerLibraryPolicy: assets come only from
 * the library's own https prefix, as GIF, WebP, MP4 or WebM within the size the poster loader
 * and the player accept.
 */
internal object ChatGifLibraryPolicy {
    const val MAX_ITEM_BYTES = 20L * 1024L * 1024L
    const val MAX_DIMENSION = 8192
    const val MAX_PIXELS = 24_000_000L

    private const val ASSET_HOST = "chat.sample-app.example"
    private const val ASSET_PREFIX = "/assets/chat-media/gifs/"
    private val allowedMimeTypes = setOf("image/gif", "image/webp", "video/mp4", "video/webm")
    // Thumbnails may also be plain stills.
    private val allowedExtensions = setOf(".gif", ".webp", ".mp4", ".webm", ".png", ".jpg", ".jpeg")

    fun isAllowedMimeType(mimeType: String): Boolean =
        mimeType.trim().lowercase(Locale.US) in allowedMimeTypes

    fun isTrustedAssetUrl(raw: String): Boolean {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.host.equals(ASSET_HOST, ignoreCase = true)) return false
        if (uri.port != -1 && uri.port != 443) return false
        if (!uri.userInfo.isNullOrBlank()) return false
        if (!uri.query.isNullOrBlank() || !uri.fragment.isNullOrBlank()) return false
        val path = uri.rawPath.orEmpty()
        if (!path.startsWith(ASSET_PREFIX)) return false
        if (path.contains("//") || path.contains("/../") || path.endsWith("/..") || '\\' in path) return false
        val normalizedPath = path.lowercase(Locale.US)
        // Encoded dots and slashes could walk out of the prefix after the literal checks.
        if ("%2e" in normalizedPath || "%2f" in normalizedPath || "%5c" in normalizedPath) return false
        return allowedExtensions.any { normalizedPath.endsWith(it) } &&
            path.length in ASSET_PREFIX.length + 1..700
    }

    fun isSafeItem(
        id: Long,
        url: String,
        thumbUrl: String?,
        mimeType: String,
        fileSize: Long,
        width: Int?,
        height: Int?,
    ): Boolean {
        if (id <= 0L || !isAllowedMimeType(mimeType)) return false
        if (!isTrustedAssetUrl(url)) return false
        if (!thumbUrl.isNullOrBlank() && !isTrustedAssetUrl(thumbUrl)) return false
        if (fileSize !in 0L..MAX_ITEM_BYTES) return false
        if ((width == null) != (height == null)) return false
        if (width != null && height != null) {
            if (width <= 0 || height <= 0) return false
            if (width > MAX_DIMENSION || height > MAX_DIMENSION) return false
            if (width.toLong() * height.toLong() > MAX_PIXELS) return false
        }
        return true
    }

    /** Same shape as the sticker fingerprint: "42:0" for item 42 without a reply. */
    fun sendFingerprint(mediaLibraryId: Long, replyToMessageId: Long?): String =
        listOf(
            mediaLibraryId.coerceAtLeast(0L),
            replyToMessageId?.coerceAtLeast(0L) ?: 0L,
        ).joinToString(":")

    fun isRetryable(error: String): Boolean =
        when (error.trim()) {
            "media_library_busy",
            "rate_limited",
            "network_timeout",
            "network_error",
            "server_error",
            "invalid_json",
            "empty_response",
            -> true

            else -> false
        }
}
