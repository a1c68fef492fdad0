/*
 * Classifies one chat media item as displayable static media or not, returning a yes/no flag with
 * a short reason token. The inspect function is a separate proof step that checks, against its own
 * message, whether an image URL is an uploaded WebP. Its flag and reason match the protected-image
 * fields of Input, which evaluate reads. Evaluate runs a fixed chain of rejections on the
 * normalized type, MIME and extension, and the first check that fails decides the result. A WebP
 * passes only when the protected flag agrees with the item's own attributes.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatStaticMediaRecyclerMediaPolicy {
    /**
     * Keep the proof step narrow: only a protected uploaded static WebP for the
     * same message can bypass the WebP exclusion.
     */
    internal data class ProtectedStaticImageEvidence(
        val supported: Boolean,
        val reason: String
    )

    /**
     * Checks run in order and the first failure wins, so messageId 0 with a blank URL reports
     * invalid_message_id. The parser's extension is compared as returned against lowercase "webp".
     */
    internal fun inspectProtectedUploadedStaticImage(
        messageId: Long,
        imageUrl: String,
        hasMediaAttachment: Boolean
    ): ProtectedStaticImageEvidence {
        if (messageId <= 0L) {
            return ProtectedStaticImageEvidence(
                supported = false,
                reason = "invalid_message_id"
            )
        }
        if (imageUrl.isBlank()) {
            return ProtectedStaticImageEvidence(
                supported = false,
                reason = "missing_image_url"
            )
        }
        /**
         * A message with a separate media attachment never qualifies, whatever its URL says.
         */
        if (hasMediaAttachment) {
            return ProtectedStaticImageEvidence(
                supported = false,
                reason = "separate_media_present"
            )
        }
        val parsed = ChatUploadedMediaUrlPolicy.parse(imageUrl)
            ?: return ProtectedStaticImageEvidence(
                supported = false,
                reason = "protected_url_parse_failed"
            )
        if (parsed.messageId != messageId) {
            return ProtectedStaticImageEvidence(
                supported = false,
                reason = "protected_message_id_mismatch"
            )
        }
        if (parsed.extension != "webp") {
            return ProtectedStaticImageEvidence(
                supported = false,
                reason = "protected_extension_not_webp"
            )
        }
        return ProtectedStaticImageEvidence(
            supported = true,
            reason = "protected_uploaded_static_webp"
        )
    }

    /**
     * Shortcut for callers that need only the flag and can drop the reason.
     */
    internal fun isProtectedUploadedStaticImage(
        messageId: Long,
        imageUrl: String,
        hasMediaAttachment: Boolean
    ): Boolean = inspectProtectedUploadedStaticImage(
        messageId = messageId,
        imageUrl = imageUrl,
        hasMediaAttachment = hasMediaAttachment
    ).supported

    /**
     * evaluate trims and lowercases every string here, so callers may pass values in any case. An
     * unset protected reason reaches the decision as webp_semantic_not_evaluated.
     */
    data class Input(
        val primaryUrl: String,
        val mimeType: String,
        val mediaType: String,
        val extension: String,
        val protectedUploadedStaticImage: Boolean = false,
        val protectedUploadedStaticImageReason: String = "not_evaluated",
        val protectedUploadedSticker: Boolean = false,
        val protectedUploadedStickerReason: String = "not_evaluated",
        val pendingLocalFirstSticker: Boolean = false,
        val pendingLocalFirstStickerReason: String = "not_evaluated"
    )

    data class Decision(
        val supported: Boolean,
        val reason: String
    )

    /**
     * The order of checks matters. The gif media type beats everything, MIME checks come before
     * extension checks, and the protected WebP exemption is applied only after gif and video MIME
     * types are rejected.
     */
    internal fun evaluate(input: Input): Decision {
        val primaryUrl = input.primaryUrl.trim()
        if (primaryUrl.isBlank()) {
            return Decision(supported = false, reason = "missing_url")
        }
        val mime = input.mimeType.trim().lowercase(Locale.US)
        val mediaType = input.mediaType.trim().lowercase(Locale.US)
        val extension = input.extension.trim().lowercase(Locale.US)

        if (mediaType == "gif") {
            return Decision(supported = false, reason = "gif_type")
        }

        /**
         * A blank media type is allowed, so items of unknown type fall through to the MIME and
         * extension checks.
         */
        val approvedStaticMediaType =
            mediaType.isBlank() ||
            mediaType in setOf("image", "photo", "sticker", "emoji")

        if (!approvedStaticMediaType) {
            return Decision(supported = false, reason = "unsupported_media_type")
        }

        if (mime.startsWith("video/")) {
            return Decision(supported = false, reason = "video_mime")
        }

        if (mime.contains("gif")) {
            return Decision(supported = false, reason = "gif_mime")
        }

        /**
         * The caller's flag counts only when the item's own attributes fit. For example, a flag of
         * true with extension "webp" and media type "sticker" gives false, so the item is rejected
         * below.
         */
        val protectedUploadedStaticImage =
            input.protectedUploadedStaticImage &&
            extension == "webp" &&
            (mediaType.isBlank() || mediaType == "image" || mediaType == "photo") &&
            (mime.isBlank() || mime == "image/webp")

        if (mime.contains("webp") && !protectedUploadedStaticImage) {
            return Decision(supported = false, reason = "webp_mime")
        }

        /**
         * Example: the evidence reason "Protected URL parse-failed!" becomes the token
         * protected_url_parse_failed_.
         */
        if (extension == "webp" && !protectedUploadedStaticImage) {
            // Sanitize the evidence reason into a short token for the decision reason.
            val rawSemanticReason = input.protectedUploadedStaticImageReason.trim()
                .lowercase(Locale.US)
                .replace(Regex("[^a-z0-9_]+"), "_")
                .take(40)
                .ifBlank { "unknown" }

            return Decision(
                supported = false,
                reason = "webp_semantic_$rawSemanticReason"
            )
        }

        /**
         * These extensions reject the item even when the MIME type claims jpeg or png.
         */
        return when (extension) {
            "gif", "mp4", "mov", "webm" ->
                Decision(supported = false, reason = "animated_or_video_extension")

            else -> {
                // Only a WebP can reach this point with the flag set, because a protected item's
                // extension is always webp.
                if (protectedUploadedStaticImage) {
                    return Decision(
                        supported = true,
                        reason = "protected_uploaded_static_webp"
                    )
                }

                val staticMime =
                    mime == "image/jpeg" ||
                    mime == "image/jpg" ||
                    mime == "image/png"

                val staticExtension =
                    extension == "jpg" ||
                    extension == "jpeg" ||
                    extension == "png"

                // Either signal is enough on its own. MIME "image/png" with a blank extension is
                // supported, while a blank MIME with extension "bmp" gives unknown_static_payload.
                if (staticMime || staticExtension) {
                    Decision(
                        supported = true,
                        reason = "static_jpeg_or_png"
                    )
                } else {
                    Decision(
                        supported = false,
                        reason = "unknown_static_payload"
                    )
                }
            }
        }
    }
}
