/*
 * Decides whether a sticker can use static recycler rendering and gives a reason string either
 * way. It requires a non-blank URL, the type sticker, and a MIME type and extension that are both
 * PNG or both WebP. After that, the source must be a trusted library URL, a protected upload or a
 * pending local-first sticker. A separate helper builds the protected-upload evidence from message
 * and media fields.
 */
package ru.ralmeno.app

import java.util.Locale

object ChatStaticStickerRecyclerMediaPolicy {
    data class Decision(
        val supported: Boolean,
        val reason: String,
    )

    internal fun evaluate(input: ChatStaticMediaRecyclerMediaPolicy.Input): Decision {
        val url = input.primaryUrl.trim()
        if (url.isBlank()) return Decision(false, "sticker_missing_url")
        val mime = input.mimeType.trim().lowercase(Locale.US)
        val type = input.mediaType.trim().lowercase(Locale.US)
        val extension = input.extension.trim().lowercase(Locale.US)
        if (type != "sticker") return Decision(false, "sticker_type_required")
        if (mime != "image/png" && mime != "image/webp") {
            return Decision(false, "sticker_png_webp_mime_required")
        }
        if (extension != "png" && extension != "webp") {
            return Decision(false, "sticker_png_webp_extension_required")
        }
        /**
         * Cross-checks the format; MIME image/webp with extension png yields
         * sticker_mime_extension_mismatch.
         */
        if ((mime == "image/png") != (extension == "png")) {
            return Decision(false, "sticker_mime_extension_mismatch")
        }
        val trustedLibrarySticker = ChatStickerLibraryPolicy.isTrustedAssetUrl(url)
        val protectedUploadedSticker = input.protectedUploadedSticker
        val pendingLocalFirstSticker = input.pendingLocalFirstSticker
        if (!trustedLibrarySticker && !protectedUploadedSticker && !pendingLocalFirstSticker) {
            val pendingReason = input.pendingLocalFirstStickerReason.trim()
            // The pending reason is preferred unless it is blank or not_evaluated, in which case
            // the protected-upload reason is used.
            val semanticReason = if (pendingReason.isNotBlank() && pendingReason != "not_evaluated") {
                pendingReason
            } else {
                input.protectedUploadedStickerReason
            }
            // The reason is cleaned to fit into a code; "Bad URL!" becomes bad_url_, giving
            // sticker_source_bad_url_, at most 40 characters are kept, and a blank result becomes
            // unknown.
            val reason = semanticReason
                .trim()
                .lowercase(Locale.US)
                .replace(Regex("[^a-z0-9_]+"), "_")
                .take(40)
                .ifBlank { "unknown" }
            return Decision(false, "sticker_source_$reason")
        }
        return Decision(
            supported = true,
            reason = when {
                // A pending local-first sticker gets its own reason even when it is also trusted
                // or protected.
                pendingLocalFirstSticker -> "pending_local_static_sticker"
                else -> "static_sticker"
            },
        )
    }

    internal data class ProtectedUploadedStickerEvidence(
        val supported: Boolean,
        val reason: String,
    )

    internal fun inspectProtectedUploadedSticker(
        messageId: Long,
        imageUrl: String,
        mediaId: Long,
        mediaType: String,
        mediaUrl: String,
        thumbUrl: String,
        mimeType: String,
    ): ProtectedUploadedStickerEvidence = when {
        /**
         * Cases are tried in order, so the first failing rule names the reason.
         */
        messageId <= 0L -> ProtectedUploadedStickerEvidence(false, "invalid_message_id")
        /**
         * Only a media id of zero counts as uploaded media here; any other value is rejected.
         */
        mediaId != 0L -> ProtectedUploadedStickerEvidence(false, "not_uploaded_media")
        imageUrl.isBlank() -> ProtectedUploadedStickerEvidence(false, "missing_image_url")
        mediaUrl.isBlank() -> ProtectedUploadedStickerEvidence(false, "missing_media_url")
        /**
         * Type and MIME are trimmed and lowercased before the strict identity check.
         */
        ChatMessageMediaIdentityPolicy.isValidStrictMedia(
            messageId = messageId,
            imageUrl = imageUrl,
            mediaId = mediaId,
            source = "",
            type = mediaType.trim().lowercase(Locale.US),
            url = mediaUrl,
            thumbUrl = thumbUrl,
            mimeType = mimeType.trim().lowercase(Locale.US),
        ) -> ProtectedUploadedStickerEvidence(true, "protected_uploaded_sticker")
        else -> ProtectedUploadedStickerEvidence(false, "strict_identity_rejected")
    }
}
