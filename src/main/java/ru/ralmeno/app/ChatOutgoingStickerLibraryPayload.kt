/*
 * Builds, checks, serializes and parses the payload of an outgoing sticker taken from the media
 * library. Values from a library item or from JSON are normalized first: text is trimmed, the MIME
 * type lowercased, the title capped and given a fallback when blank, and negative sizes clamped to
 * 0. A payload is then kept only if isStructurallyValid holds; otherwise null is returned. encode
 * writes version 1 JSON, which decode reads back; decode returns null for any other version or for
 * any parse failure.
 */
package ru.ralmeno.app

import java.util.Locale

import org.json.JSONObject

data class ChatOutgoingStickerLibraryPayload(
    val mediaLibraryId: Long,
    val remotePreviewUrl: String,
    val mimeType: String,
    val title: String,
    val width: Int,
    val height: Int,
) {
    val isStructurallyValid: Boolean
        get() {
            // The MIME type is normalized again here because the constructor can also be called
            // directly with raw values.
            val normalizedType = mimeType.trim().lowercase(Locale.US)
            // The area limit can reject sizes whose sides are each in range: 4096x4096 gives
            // 16,777,216 and fails, while 4000x4000 gives exactly 16,000,000 and passes.
            return mediaLibraryId > 0L &&
                ChatStickerLibraryPolicy.isTrustedAssetUrl(remotePreviewUrl) &&
                (normalizedType == "image/png" || normalizedType == "image/webp") &&
                title.length <= MAX_TITLE_LENGTH &&
                width in 0..4096 &&
                height in 0..4096 &&
                // Dimensions are either both unknown (0) or both known.
                (width == 0) == (height == 0) &&
                (width <= 0 || width.toLong() * height.toLong() <= 16_000_000L)
        }

    /**
     * Validity is checked again on every call, so an invalid payload yields an empty string rather
     * than its URL.
     */
    fun safePreviewUrl(): String = remotePreviewUrl.takeIf { isStructurallyValid }.orEmpty()

    /**
     * Only the sizes are clamped here, so a directly constructed payload with an unnormalized MIME
     * type or title is written as it is.
     */
    fun encode(): String = JSONObject().apply {
        put("version", VERSION)
        put("media_library_id", mediaLibraryId)
        put("remote_preview_url", remotePreviewUrl)
        put("mime_type", mimeType)
        put("title", title)
        put("width", width.coerceAtLeast(0))
        put("height", height.coerceAtLeast(0))
    }.toString()

    companion object {
        private const val VERSION: Int = 1
        private const val MAX_TITLE_LENGTH: Int = 120

        // A missing width or height becomes 0, meaning unknown, so an item with a width but no
        // height fails the rule that both are known or both unknown, and null is returned.
        fun fromLibraryItem(item: ChatStickerLibraryItem): ChatOutgoingStickerLibraryPayload? {
            return ChatOutgoingStickerLibraryPayload(
                item.id,
                item.url.trim(),
                item.mimeType.trim().lowercase(Locale.US),
                item.title.trim().take(MAX_TITLE_LENGTH).ifBlank { "Стикер" },
                item.width?.coerceAtLeast(0) ?: 0,
                item.height?.coerceAtLeast(0) ?: 0,
            ).takeIf { it.isStructurallyValid }
        }

        fun decode(raw: String): ChatOutgoingStickerLibraryPayload? {
            return runCatching {
                val json = JSONObject(raw)
                // Returning from the lambda makes any version other than 1 give null without
                // throwing an exception.
                if (json.optInt("version", 0) != VERSION) return@runCatching null
                ChatOutgoingStickerLibraryPayload(
                    json.optLong("media_library_id", 0L),
                    json.optString("remote_preview_url", "").trim(),
                    json.optString("mime_type", "").trim().lowercase(Locale.US),
                    json.optString("title", "Стикер").trim().take(MAX_TITLE_LENGTH).ifBlank { "Стикер" },
                    json.optInt("width", 0).coerceAtLeast(0),
                    json.optInt("height", 0).coerceAtLeast(0),
                ).takeIf { it.isStructurallyValid }
            }.getOrNull()
        }
    }
}
