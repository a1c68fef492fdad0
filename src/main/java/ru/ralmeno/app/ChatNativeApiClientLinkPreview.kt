/*
 * Asks the chat server for a preview of a link. The trimmed URL is length-checked and sent,
 * encoded, as a query parameter with a chat token, and the reply's text fields are trimmed into a
 * LinkPreview. Media URLs pass through cleanPreviewMediaUrl. The player URL is kept only when
 * ChatEmbeddedWebViewPolicy.isTrustedEmbeddedPlaybackUrl accepts it, and is otherwise returned
 * empty.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatNativeApiClient.linkPreviewBlock(url: String): ChatNativeApiClient.LinkPreview = withContext(Dispatchers.IO) {
    val cleanUrl = url.trim()
    // Blank input, or input longer than 2048 characters after trimming, is rejected before any
    // token is requested.
    if (cleanUrl.isBlank() || cleanUrl.length > 2048) {
        return@withContext ChatNativeApiClient.LinkPreview(
            ok = false,
            error = "bad_url",
        )
    }
    val access = issueCurrentChatToken(true)
    if (!access.ok || access.token.isBlank()) {
        return@withContext ChatNativeApiClient.LinkPreview(
            ok = false,
            error = access.error.ifBlank { "chat_token_error" },
        )
    }
    val encoded = java.net.URLEncoder.encode(cleanUrl, "UTF-8")
    val result = getJson("https://chat.example/api/mobile/chat/link_preview.php?url=$encoded", access)
    if (!result.ok) {
        return@withContext ChatNativeApiClient.LinkPreview(ok = false, error = result.error)
    }
    val json = result.json ?: return@withContext ChatNativeApiClient.LinkPreview(ok = false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.LinkPreview(
            ok = false,
            error = json.optString("error", json.optString("message", "preview_unavailable")),
        )
    }
    // The reply may name a different URL from the one requested. The trimmed input is used only
    // when url is missing.
    val returnedUrl = json.optString("url", cleanUrl).trim()
    val playerUrl = cleanPreviewMediaUrl(json.optString("player_url", ""))
    // A null from cleanPreviewMediaUrl skips the policy check. A null and a rejected URL both end
    // up as an empty playerUrl below.
    val safePlayerUrl = playerUrl?.takeIf(ChatEmbeddedWebViewPolicy::isTrustedEmbeddedPlaybackUrl)
    return@withContext ChatNativeApiClient.LinkPreview(
        ok = true,
        url = returnedUrl,
        siteName = json.optString("site_name", "").trim(),
        title = json.optString("title", "").trim(),
        description = json.optString("description", "").trim(),
        image = cleanPreviewMediaUrl(json.optString("image", "")),
        videoUrl = cleanPreviewMediaUrl(json.optString("video_url", "")),
        videoType = json.optString("video_type", "").trim(),
        audioUrl = cleanPreviewMediaUrl(json.optString("audio_url", "")),
        playerUrl = safePlayerUrl.orEmpty(),
    )
}
