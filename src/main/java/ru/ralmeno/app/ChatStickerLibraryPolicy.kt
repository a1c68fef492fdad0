/*
 * Checks sticker-library items before they are used. URLs must be https on one fixed host with the
 * default port, with no user info, query or fragment, and a path under the stickers asset prefix
 * ending in .png or .webp. isSafeItem applies that URL check to the main URL and to any non-blank
 * thumbnail URL, and adds bounds on MIME type, size and dimensions. The object also builds a
 * colon-joined send key and sorts error codes into retryable or not.
 */
package ru.ralmeno.app

import java.net.URI
import java.util.Locale

internal object ChatStickerLibraryPolicy {
    const val MAX_ITEM_BYTES = 3L * 1024L * 1024L
    const val MAX_DIMENSION = 4096
    const val MAX_PIXELS = 16_000_000L
    const val DEFAULT_LIMIT = 120
    const val MAX_LIMIT = 300

    private val allowedMimeTypes = setOf("image/png", "image/webp")

    fun isTrustedAssetUrl(raw: String): Boolean {
        // A malformed string makes the URI constructor throw, and runCatching turns that into
        // false; a relative URI has a null scheme and fails the next check.
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.host.equals("chat.sample-app.example", ignoreCase = true)) return false
        // -1 means no explicit port, so only an omitted port or 443 passes.
        if (uri.port != -1 && uri.port != 443) return false
        if (uri.userInfo.isNullOrBlank().not()) return false
        if (uri.query.isNullOrBlank().not() || uri.fragment.isNullOrBlank().not()) return false
        // rawPath keeps percent-escapes undecoded, so encoded dots, slashes and backslashes stay
        // visible to the check below.
        val path = uri.rawPath.orEmpty()
        if (path.startsWith("/assets/chat-media/stickers/").not()) return false
        if (path.contains("//") || path.contains("/../") || path.endsWith("/..") || '\\' in path) {
            return false
        }
        // Lowercasing lets "%2E" and "%2e" match alike.
        val normalizedPath = path.lowercase(Locale.US)
        if (
            "%2e" in normalizedPath ||
            "%2f" in normalizedPath ||
            "%5c" in normalizedPath
        ) {
            return false
        }
        // The prefix alone is 28 characters, so 29 forces something after it;
        // "/assets/chat-media/stickers/a.png" is 33.
        return (
            normalizedPath.endsWith(".png") ||
                normalizedPath.endsWith(".webp")
            ) &&
            path.length in 29..700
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
        val normalizedMime = mimeType.lowercase(Locale.US)
        // The MIME type is lowercased first, so "IMAGE/PNG" passes.
        if (id <= 0L || normalizedMime !in allowedMimeTypes) return false
        if (isTrustedAssetUrl(url).not()) return false
        // A null or blank thumbnail is accepted; only a non-blank one must pass the URL check.
        if (thumbUrl.isNullOrBlank().not() && isTrustedAssetUrl(thumbUrl.orEmpty()).not()) {
            return false
        }
        // Zero bytes passes; the 3 MiB upper bound (3,145,728) is inclusive.
        if (fileSize !in 0L..MAX_ITEM_BYTES) return false
        // Width and height must be both present or both absent.
        if ((width == null) != (height == null)) return false
        if (width != null && height != null) {
            if (width <= 0 || height <= 0) return false
            if (width > MAX_DIMENSION || height > MAX_DIMENSION) return false
            // Long math avoids Int overflow; 4096x4096 gives 16,777,216 pixels, which is rejected
            // even though each side is at the limit.
            val pixels = width.toLong() * height.toLong()
            if (pixels > MAX_PIXELS) return false
        }
        return true
    }

    fun sendFingerprint(
        mediaLibraryId: Long,
        replyToMessageId: Long?,
    ): String {
        // Negative ids clamp to 0 and a null reply becomes 0, so (42, null), (42, 0) and (42, -5)
        // all give "42:0".
        return listOf(
            mediaLibraryId.coerceAtLeast(0L),
            replyToMessageId?.coerceAtLeast(0L) ?: 0L,
        ).joinToString(":")
    }

    fun isRetryable(error: String): Boolean {
        // The match is exact after trimming and case-sensitive; any other code is not retryable.
        return when (error.trim()) {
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
}
