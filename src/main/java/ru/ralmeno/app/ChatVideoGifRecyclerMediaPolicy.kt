/*
 * Decides whether a recycler media input is a supported animated video GIF and returns the reason
 * code of the first rule that fails. The checks run in order: a URL is present, the type is blank,
 * gif or video, the media is not MOV, the MIME type is blank or allowed, and mp4 or webm is shown
 * by extension or MIME type.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatVideoGifRecyclerMediaPolicy {

    internal data class Decision(
        val supported: Boolean,
        val reason: String,
    )

    internal fun evaluate(input: ChatStaticMediaRecyclerMediaPolicy.Input): Decision {
        val url = input.primaryUrl.trim()
        if (url.isBlank()) return Decision(supported = false, reason = "missing_url")

        val mime = input.mimeType.trim().lowercase(Locale.US)
        val type = input.mediaType.trim().lowercase(Locale.US)
        val extension = input.extension.trim().lowercase(Locale.US)

        if (type.isNotBlank() && type != "gif" && type != "video") {
            return Decision(supported = false, reason = "video_gif_type_required")
        }

        /**
         * MOV is checked before the MIME rule, so it gets its own reason even when the MIME type
         * is blank or octet-stream.
         */
        if (extension == "mov" || mime == "video/quicktime") {
            return Decision(supported = false, reason = "video_gif_mov_unsupported")
        }

        /**
         * application/octet-stream passes this check but is neither mp4 nor webm by MIME type, so
         * it then needs an mp4 or webm extension.
         */
        if (mime.isNotBlank() && mime !in setOf("video/mp4", "video/webm", "application/octet-stream")) {
            return Decision(supported = false, reason = "video_gif_mime_mismatch")
        }

        val mp4ByExtension = extension == "mp4"
        val webmByExtension = extension == "webm"
        val mp4ByMime = mime == "video/mp4"
        val webmByMime = mime == "video/webm"
        if (!mp4ByExtension && !webmByExtension && !mp4ByMime && !webmByMime) {
            return Decision(supported = false, reason = "video_gif_mp4_webm_required")
        }

        return Decision(supported = true, reason = "animated_video_gif")
    }

}
