/*
 * Decides whether a message's media fields describe acceptable strict media. A positive media id
 * passes when the source is blank or library. A zero media id needs a blank or uploaded source and
 * a URL that ChatUploadedMediaUrlPolicy parses to this same message id. Its type must also match
 * the extension and MIME type: sticker png or webp with the same image MIME, audio mp3, or video
 * mp4.
 */
package ru.ralmeno.app

internal object ChatMessageMediaIdentityPolicy {
    fun isValidStrictMedia(
        messageId: Long,
        imageUrl: String,
        mediaId: Long,
        source: String,
        type: String,
        url: String,
        thumbUrl: String,
        mimeType: String,
    ): Boolean {
        val cleanSource = source.trim()
        val cleanType = type.trim()
        val cleanUrl = url.trim()
        val cleanMimeType = mimeType.trim()
        // These checks run before the source check. For example, mediaId 5 with source "uploaded"
        // returns false at the next line.
        if (messageId <= 0L || cleanUrl.isBlank() || mediaId < 0L) return false
        if (mediaId > 0L) return cleanSource.isBlank() || cleanSource == SOURCE_LIBRARY
        if (cleanSource.isNotBlank() && cleanSource != SOURCE_UPLOADED) return false
        val parsed = ChatUploadedMediaUrlPolicy.parse(cleanUrl) ?: return false
        if (parsed.messageId != messageId) return false
        return when (cleanType) {
            TYPE_STICKER -> when (parsed.extension) {
                "png" -> cleanMimeType == "image/png"
                "webp" -> cleanMimeType == "image/webp"
                else -> false
            }
            TYPE_AUDIO -> parsed.extension == "mp3" && cleanMimeType in UPLOADED_AUDIO_MIMES
            TYPE_VIDEO -> parsed.extension == "mp4" && cleanMimeType in UPLOADED_VIDEO_MIMES
            else -> false
        }
    }

    private const val SOURCE_LIBRARY = "library"
    private const val SOURCE_UPLOADED = "uploaded"
    private const val TYPE_AUDIO = "audio"
    private const val TYPE_STICKER = "sticker"
    private const val TYPE_VIDEO = "video"
    private val UPLOADED_STICKER_MIMES = setOf("image/png", "image/webp")
    private val UPLOADED_AUDIO_MIMES = setOf("audio/mpeg", "audio/mp3", "audio/x-mp3")
    private val UPLOADED_VIDEO_MIMES = setOf("video/mp4")
}
