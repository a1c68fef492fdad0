/*
 * Decides whether a media input describes a GIF that may be played as an animated image, returning
 * a verdict with a short reason code. Checks run in a fixed order, so the first failing rule
 * supplies the reason.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatAnimatedImageRecyclerMediaPolicy {
    data class Decision(
        val supported: Boolean,
        val reason: String
    )

    internal fun evaluate(input: ChatStaticMediaRecyclerMediaPolicy.Input): Decision {
        /**
         * Whitespace-only URLs count as missing.
         */
        if (input.primaryUrl.trim().isBlank()) return Decision(false, "missing_url")
        val mime = input.mimeType.trim().lowercase(Locale.US)
        val type = input.mediaType.trim().lowercase(Locale.US)
        val ext = input.extension.trim().lowercase(Locale.US)
        if (mime.startsWith("video/")) return Decision(false, "video_mime")
        if (ext in setOf("mp4", "mov", "webm")) return Decision(false, "video_extension")
        if (type == "sticker" || type == "emoji") return Decision(false, "non_message_image_type")
        /**
         * A blank media type passes; only a non-blank unlisted type is rejected.
         */
        if (type.isNotBlank() && type !in setOf("gif", "image", "photo")) return Decision(false, "unsupported_media_type")
        if (ext != "gif") return Decision(false, "image_gif_extension_required")
        /**
         * A blank or octet-stream MIME passes, so extension gif with blank MIME and type yields
         * animated_image_gif.
         */
        if (mime.isNotBlank() && mime != "image/gif" && mime != "application/octet-stream") return Decision(false, "image_gif_mime_mismatch")
        return Decision(true, "animated_image_gif")
    }
}
