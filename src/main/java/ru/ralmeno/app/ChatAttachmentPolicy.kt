package ru.ralmeno.app

import java.security.MessageDigest
import java.util.Locale

/**
 * What a chat attachment may be. The type is taken from the file's first bytes, never from its
 * name, and must be one the server stores (the same set ChatUploadedMediaUrlPolicy serves back);
 * each kind has its own size cap.
 */
internal object ChatAttachmentPolicy {
    private const val MIB = 1024L * 1024L
    // Cached images are validated only up to 12 MiB (ChatMediaPayloadIntegrity), so a bigger photo
    // could be sent but never kept.
    private const val MAX_IMAGE_BYTES = 10L * MIB
    private const val MAX_VIDEO_BYTES = 50L * MIB
    private const val MAX_AUDIO_BYTES = 20L * MIB
    private const val MAX_DOCUMENT_BYTES = 20L * MIB
    private const val MAX_DISPLAY_NAME_CHARS = 120

    private val IMAGE_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp", "image/gif")
    private val VIDEO_MIME_TYPES = setOf("video/mp4")
    private val AUDIO_MIME_TYPES = setOf("audio/mpeg", "audio/ogg", "audio/wav")
    private val DOCUMENT_MIME_TYPES = setOf(
        "application/pdf",
        "application/zip",
        "application/msword",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "text/plain"
    )

    val ALLOWED_MIME_TYPES: Set<String> =
        IMAGE_MIME_TYPES + VIDEO_MIME_TYPES + AUDIO_MIME_TYPES + DOCUMENT_MIME_TYPES

    private val EXTENSIONS = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
        "image/gif" to "gif",
        "video/mp4" to "mp4",
        "audio/mpeg" to "mp3",
        "audio/ogg" to "ogg",
        "audio/wav" to "wav",
        "application/pdf" to "pdf",
        "application/zip" to "zip",
        "application/msword" to "doc",
        "application/vnd.ms-excel" to "xls",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "text/plain" to "txt"
    )

    /**
     * The type named by a file's first 16 bytes, or null when they match no allowed format. ZIP
     * containers (docx, xlsx) read as application/zip and OLE files (doc, xls) as
     * application/msword; plain text has no signature and is never detected here.
     */
    fun detectMime(header: ByteArray): String? {
        fun at(index: Int, vararg values: Int): Boolean =
            header.size >= index + values.size &&
                values.indices.all { (header[index + it].toInt() and 0xFF) == values[it] }
        fun ascii(index: Int, text: String): Boolean = at(index, *text.map { it.code }.toIntArray())
        return when {
            at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "image/gif"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "image/webp"
            ascii(0, "RIFF") && ascii(8, "WAVE") -> "audio/wav"
            ascii(4, "ftyp") -> "video/mp4"
            ascii(0, "ID3") -> "audio/mpeg"
            // An MPEG audio frame starts with 11 set sync bits; layer bits 00 are reserved.
            header.size >= 2 && (header[0].toInt() and 0xFF) == 0xFF &&
                (header[1].toInt() and 0xE0) == 0xE0 && (header[1].toInt() and 0x06) != 0 -> "audio/mpeg"
            ascii(0, "OggS") -> "audio/ogg"
            ascii(0, "%PDF-") -> "application/pdf"
            at(0, 0x50, 0x4B, 0x03, 0x04) -> "application/zip"
            at(0, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1) -> "application/msword"
            else -> null
        }
    }

    fun isVideo(mimeType: String): Boolean = normalize(mimeType) in VIDEO_MIME_TYPES

    fun isAudio(mimeType: String): Boolean = normalize(mimeType) in AUDIO_MIME_TYPES

    fun isDocument(mimeType: String): Boolean = normalize(mimeType) in DOCUMENT_MIME_TYPES

    /** 0 for a type that is not allowed, so every size fails. */
    fun maxBytesForMime(mimeType: String): Long {
        val mime = normalize(mimeType)
        return when (mime) {
            in IMAGE_MIME_TYPES -> MAX_IMAGE_BYTES
            in VIDEO_MIME_TYPES -> MAX_VIDEO_BYTES
            in AUDIO_MIME_TYPES -> MAX_AUDIO_BYTES
            in DOCUMENT_MIME_TYPES -> MAX_DOCUMENT_BYTES
            else -> 0L
        }
    }

    /**
     * A file name safe inside a multipart header and on disk: no path, quotes or control
     * characters, at most MAX_DISPLAY_NAME_CHARS, always ending in the extension of its type.
     */
    fun safeDisplayName(name: String, mimeType: String): String {
        val extension = EXTENSIONS[normalize(mimeType)] ?: "bin"
        val base = name.substringAfterLast('/').substringAfterLast('\\')
            .map { char -> if (char.isLetterOrDigit() || char in " ._-()[]") char else '_' }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '.')
        val stem = if (base.lowercase(Locale.US).endsWith(".$extension")) {
            base.dropLast(extension.length + 1)
        } else {
            base
        }.trim(' ', '.').take(MAX_DISPLAY_NAME_CHARS - extension.length - 1)
        return "${stem.ifBlank { "file" }}.$extension"
    }

    /**
     * The SHA-256 (hex) of everything that makes two media sends the same message: caption,
     * reply, mentions, file content and how it is shown. The queue compares it to catch a draft
     * that changed between composing and queueing.
     */
    fun payloadFingerprint(
        text: String,
        replyToMessageId: Long?,
        mentionUserIds: List<Long>,
        sha256: String,
        sizeBytes: Long,
        mimeType: String,
        presentation: String
    ): String {
        val canonical = listOf(
            "v1",
            text,
            (replyToMessageId?.takeIf { it > 0L } ?: 0L).toString(),
            mentionUserIds.joinToString(","),
            sha256.trim().lowercase(Locale.US),
            sizeBytes.toString(),
            normalize(mimeType),
            ChatMediaPresentationPolicy.normalize(presentation)
        ).joinToString("\n") { part -> "${part.length}:$part" }
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun normalize(mimeType: String): String =
        mimeType.substringBefore(';').trim().lowercase(Locale.US)
}
