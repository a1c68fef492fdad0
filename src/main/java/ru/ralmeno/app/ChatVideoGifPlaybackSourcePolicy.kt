/*
 * Decides whether a video GIF URL may be streamed directly. The URL must not be a protected
 * delivery URL, must look like mp4 or webm, and must pass ChatGifLibraryPolicy.isTrustedAssetUrl.
 * The three-argument overload also requires the gif media type before deferring to the
 * one-argument check.
 */
package ru.ralmeno.app

import java.util.Locale

/**
 * Прямой стриминг video GIF разрешён только для доверенных asset URL с mp4/webm источником;
 * защищённые URL доставки вложений напрямую не стримятся.
 */
internal object ChatVideoGifPlaybackSourcePolicy {

    fun shouldStreamDirect(rawUrl: String): Boolean {
        val url = rawUrl.trim()
        if (url.isBlank()) return false
        if (ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(url)) return false
        if (!isVideoGif(url, mimeType = "")) return false
        return ChatGifLibraryPolicy.isTrustedAssetUrl(url)
    }

    fun shouldStreamDirect(rawUrl: String, mimeType: String, mediaType: String): Boolean {
        val url = rawUrl.trim()
        if (url.isBlank()) return false
        if (!mediaType.trim().equals("gif", ignoreCase = true)) return false
        if (!isVideoGif(url, mimeType)) return false
        // The single-argument check reruns isVideoGif with an empty MIME type, so the URL path
        // must still end in .mp4 or .webm even when mimeType is video/mp4.
        return shouldStreamDirect(url)
    }

    private fun isVideoGif(url: String, mimeType: String): Boolean {
        val normalizedMimeType = mimeType.trim().lowercase(Locale.US)
        if (normalizedMimeType == "video/mp4" || normalizedMimeType == "video/webm") {
            return true
        }
        // The query is dropped before the suffix test, so 'clip.MP4?x=1' counts as mp4.
        val path = url.substringBefore('?').lowercase(Locale.US)
        return path.endsWith(".mp4") || path.endsWith(".webm")
    }
}
