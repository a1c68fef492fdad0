package ru.ralmeno.app

import java.net.URI
import java.util.Locale

/**
 * Which link-preview players may be loaded into an embedded WebView: https pages of known video
 * and audio services, and only their embed paths, so a preview can never turn an arbitrary page
 * into in-app web content.
 */
internal object ChatEmbeddedWebViewPolicy {
    private const val MAX_URL_LENGTH = 2048

    private val EMBED_PATH_PREFIXES: Map<String, List<String>> = mapOf(
        "www.youtube.com" to listOf("/embed/"),
        "youtube.com" to listOf("/embed/"),
        "www.youtube-nocookie.com" to listOf("/embed/"),
        "player.vimeo.com" to listOf("/video/"),
        "vk.com" to listOf("/video_ext.php"),
        "vkvideo.ru" to listOf("/video_ext.php"),
        "rutube.ru" to listOf("/play/embed/"),
        "open.spotify.com" to listOf("/embed/"),
        "w.soundcloud.com" to listOf("/player/")
    )

    fun isTrustedEmbeddedPlaybackUrl(url: String): Boolean {
        val raw = url.trim()
        if (raw.isEmpty() || raw.length > MAX_URL_LENGTH) return false
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        // Credentials or an explicit port would let the same host name lead somewhere else.
        if (uri.rawUserInfo != null || (uri.port != -1 && uri.port != 443)) return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val path = uri.rawPath.orEmpty()
        if (path.contains("..")) return false
        return EMBED_PATH_PREFIXES[host]?.any { prefix -> path.startsWith(prefix) } == true
    }
}
