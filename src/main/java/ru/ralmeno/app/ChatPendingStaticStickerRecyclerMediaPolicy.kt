/*
 * Decides whether a static sticker on the user's own pending chat message may be shown from a
 * local file, returning a verdict with a short reason code. Callers fill an Input with identity,
 * delivery, ownership and file-format facts. evaluate checks them in a fixed order and stops at
 * the first failure, so the reason names the earliest failed check.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatPendingStaticStickerRecyclerMediaPolicy {
    data class Evidence(
        val supported: Boolean,
        val reason: String
    )

    data class Input(
        val messageId: Long,
        val isMe: Boolean,
        val deliveryStatus: String,
        val pendingEntryMatches: Boolean,
        val ownerAppUserId: Long,
        val localIdentityMatches: Boolean,
        val ownerScopedLocalFile: Boolean,
        val mediaType: String,
        val mimeType: String,
        val extension: String
    )

    internal fun evaluate(input: Input): Evidence {
        /**
         * Only negative IDs count as local pending messages: -5 passes, while 0 and 12 are
         * rejected.
         */
        if (input.messageId >= 0L) {
            return Evidence(false, "not_negative_local_id")
        }
        if (!input.isMe) {
            return Evidence(false, "not_own_message")
        }
        if (input.ownerAppUserId <= 0L) {
            return Evidence(false, "missing_owner")
        }
        if (!input.pendingEntryMatches) {
            return Evidence(false, "pending_identity_mismatch")
        }
        /**
         * Text fields are trimmed and lowercased with Locale.US before comparing, so " Sent "
         * becomes "sent" and passes, while "delivered" fails.
         */
        val deliveryStatus = input.deliveryStatus.trim().lowercase(Locale.US)
        if (deliveryStatus !in allowedDeliveryStatuses) {
            return Evidence(false, "pending_delivery_status_invalid")
        }
        if (input.mediaType.trim().lowercase(Locale.US) != "sticker") {
            return Evidence(false, "pending_sticker_type_required")
        }
        val mime = input.mimeType.trim().lowercase(Locale.US)
        val extension = input.extension.trim().lowercase(Locale.US)
        /**
         * A "image/webp" MIME type with extension "png" passes both set checks but fails the
         * mismatch check below.
         */
        if (mime !in setOf("image/png", "image/webp")) {
            return Evidence(false, "pending_png_webp_mime_required")
        }
        if (extension !in setOf("png", "webp")) {
            return Evidence(false, "pending_png_webp_extension_required")
        }
        // MIME type and extension must name the same image format
        if ((mime == "image/png") != (extension == "png")) {
            return Evidence(false, "pending_mime_extension_mismatch")
        }
        if (!input.localIdentityMatches) {
            return Evidence(false, "pending_local_identity_mismatch")
        }
        if (!input.ownerScopedLocalFile) {
            return Evidence(false, "pending_owner_file_rejected")
        }
        return Evidence(true, "pending_local_static_sticker")
    }

    /**
     * "failed" and "sent" are accepted alongside in-flight states, as long as the message ID is
     * still negative.
     */
    private val allowedDeliveryStatuses = setOf(
        "sending",
        "queued",
        "waiting_network",
        "failed",
        "sent"
    )
}
