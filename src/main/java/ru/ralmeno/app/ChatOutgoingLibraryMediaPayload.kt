/*
 * Models one library media item queued for sending, stored as JSON. The factories build it from a
 * library item (remote URL only) or a send source (local file only), and decode parses stored
 * JSON; each of these returns null unless isStructurallyValid passes. A preview URL comes from a
 * checked local file first and otherwise from a trusted remote URL.
 */
package ru.ralmeno.app

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.Locale
import org.json.JSONObject

internal data class ChatOutgoingLibraryMediaPayload(
    val mediaLibraryId: Long,
    val localFilePath: String,
    val remotePreviewUrl: String,
    val mimeType: String,
    val title: String,
    val width: Int,
    val height: Int,
) {
    /**
     * Checks limits without touching the file system: a positive id, an allowed MIME type, at
     * least one source, a local path only for video GIF MIME types, and sizes within bounds.
     * Example: 4000x6000 passes at exactly 24,000,000 pixels, while 4001x6000 fails the area cap.
     */
    fun isStructurallyValid(): Boolean {
        val normalizedMime = mimeType.trim().lowercase(Locale.US)
        return mediaLibraryId > 0L &&
            ChatGifLibraryPolicy.isAllowedMimeType(normalizedMime) &&
            localFilePath.length <= MAX_PATH_LENGTH &&
            remotePreviewUrl.length <= MAX_URL_LENGTH &&
            (localFilePath.isNotBlank() || remotePreviewUrl.isNotBlank()) &&
            (remotePreviewUrl.isBlank() || ChatGifLibraryPolicy.isTrustedAssetUrl(remotePreviewUrl)) &&
            (localFilePath.isBlank() || normalizedMime in ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES) &&
            title.length <= MAX_TITLE_LENGTH &&
            width in 0..8192 &&
            height in 0..8192 &&
            (width == 0) == (height == 0) &&
            width.toLong() * height.toLong() <= 24_000_000L
    }

    /**
     * Writes the keys that decode reads, always with the current version, so a decoded legacy
     * payload is re-encoded as version 2.
     */
    fun encode(): String = JSONObject().apply {
        put("version", VERSION)
        put("media_library_id", mediaLibraryId)
        put("local_file_path", localFilePath)
        put("remote_preview_url", remotePreviewUrl)
        put("mime_type", mimeType)
        put("title", title)
        put("width", width.coerceAtLeast(0))
        put("height", height.coerceAtLeast(0))
    }.toString()

    // Only files that are not symlinks and resolve inside the owner's library directory are exposed.
    fun safeLocalPreviewUrl(context: Context, ownerAppUserId: Long): String {
        // Every failed check returns an empty string, which lets safePreviewUrl fall back on
        // blankness.
        if (!isStructurallyValid() || ownerAppUserId <= 0L || localFilePath.isBlank()) return ""
        val root = runCatching {
            File(ChatPersonalMediaLibraryStore.rootDirectory(context), ownerAppUserId.toString()).canonicalFile
        }.getOrNull() ?: return ""
        val rawFile = File(localFilePath)
        // If the link check throws, the file is treated as a link and rejected.
        if (runCatching { Files.isSymbolicLink(rawFile.toPath()) }.getOrDefault(true)) return ""
        val file = runCatching { rawFile.canonicalFile }.getOrNull() ?: return ""
        // The trailing separator stops a sibling directory such as 123 from matching the root for
        // owner 12.
        if (!file.path.startsWith(root.path + File.separator)) return ""
        // Only regular files of 1 byte to 20 MiB yield a file: URI.
        return if (file.isFile && file.length() in 1L..(20L * 1024L * 1024L)) file.toURI().toString() else ""
    }

    fun safePreviewUrl(context: Context, ownerAppUserId: Long): String =
        safeLocalPreviewUrl(context, ownerAppUserId).ifBlank {
            remotePreviewUrl.takeIf(ChatGifLibraryPolicy::isTrustedAssetUrl).orEmpty()
        }

    companion object {
        private const val VERSION = 2
        private const val LEGACY_VERSION = 1
        private const val MAX_PATH_LENGTH = 1_600
        private const val MAX_URL_LENGTH = 900
        private const val MAX_TITLE_LENGTH = 120

        /**
         * Blank titles become GIF and null sizes become 0.
         */
        fun fromLibraryItem(item: ChatGifLibraryItem): ChatOutgoingLibraryMediaPayload? {
            val payload = ChatOutgoingLibraryMediaPayload(
                mediaLibraryId = item.id,
                localFilePath = "",
                remotePreviewUrl = item.url.trim(),
                mimeType = item.mimeType.trim().lowercase(Locale.US),
                title = item.title.trim().take(MAX_TITLE_LENGTH).ifBlank { "GIF" },
                width = item.width?.coerceAtLeast(0) ?: 0,
                height = item.height?.coerceAtLeast(0) ?: 0,
            )
            return payload.takeIf { it.isStructurallyValid() }
        }

        /**
         * Because only a local path is set, validation here also demands a video GIF MIME type.
         */
        fun fromSource(source: ChatPersonalMediaSendSource): ChatOutgoingLibraryMediaPayload? {
            val payload = ChatOutgoingLibraryMediaPayload(
                mediaLibraryId = source.originMediaLibraryId,
                localFilePath = source.filePath,
                remotePreviewUrl = "",
                mimeType = source.mimeType.trim().lowercase(Locale.US),
                title = "GIF",
                width = source.width.coerceAtLeast(0),
                height = source.height.coerceAtLeast(0),
            )
            return payload.takeIf { it.isStructurallyValid() }
        }

        /**
         * Parse errors and unknown versions yield null. Version 1 payloads get an empty remote URL
         * even if the key is present.
         */
        fun decode(raw: String): ChatOutgoingLibraryMediaPayload? = runCatching {
            val json = JSONObject(raw)
            val version = json.optInt("version", 0)
            if (version != VERSION && version != LEGACY_VERSION) return@runCatching null
            ChatOutgoingLibraryMediaPayload(
                mediaLibraryId = json.optLong("media_library_id", 0L),
                localFilePath = json.optString("local_file_path", "").trim(),
                remotePreviewUrl = if (version >= VERSION) json.optString("remote_preview_url", "").trim() else "",
                mimeType = json.optString("mime_type", "").trim().lowercase(Locale.US),
                title = json.optString("title", "GIF").trim().take(MAX_TITLE_LENGTH).ifBlank { "GIF" },
                width = json.optInt("width", 0).coerceAtLeast(0),
                height = json.optInt("height", 0).coerceAtLeast(0),
            ).takeIf { it.isStructurallyValid() }
        }.getOrNull()
    }
}
