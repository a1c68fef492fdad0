/*
 * Sorts raw media type and MIME strings plus a video flag into a fixed set of media kinds, and
 * checks whether a media binding is usable. `classify` picks the kind. `validateBinding` takes
 * that kind with the message id and pixel sizes and collects named violations into a
 * `BindingValidation`, which counts as valid only when the list is empty.
 */
package ru.ralmeno.app

object ChatMediaRecyclerShadowContract {
    enum class MediaKind(val wireName: String) {
        STATIC_IMAGE("image"),
        ANIMATED_IMAGE("animated_image"),
        VIDEO_GIF("video_gif"),
        VIDEO_PREVIEW("video_preview"),
        STICKER("sticker"),
        EMOJI("emoji"),
        UNKNOWN("unknown")
    }

    internal data class BindingValidation(
        val stableId: Long?,
        val kind: MediaKind,
        val violations: List<String>
    ) {
        val valid: Boolean get() = violations.isEmpty()
    }

    /**
     * Checks run top to bottom, so a sticker or emoji type wins even when `isVideo` is true. For
     * example, ("", "image/gif", false) gives ANIMATED_IMAGE because the gif test comes before the
     * image test, and a blank type with an unrecognised MIME still gives STATIC_IMAGE.
     */
    internal fun classify(mediaType: String, mimeType: String, isVideo: Boolean): MediaKind {
        val normalizedType = mediaType.trim().lowercase()
        val normalizedMimeType = mimeType.trim().lowercase()
        return when {
            normalizedType == "sticker" -> MediaKind.STICKER
            normalizedType == "emoji" -> MediaKind.EMOJI
            isVideo && (normalizedType == "gif" || normalizedMimeType.contains("gif")) -> MediaKind.VIDEO_GIF
            isVideo -> MediaKind.VIDEO_PREVIEW
            normalizedType == "gif" || normalizedMimeType.contains("gif") -> MediaKind.ANIMATED_IMAGE
            normalizedType == "image" || normalizedMimeType.startsWith("image/") || normalizedType.isBlank() -> MediaKind.STATIC_IMAGE
            else -> MediaKind.UNKNOWN
        }
    }

    internal fun validateBinding(
        messageId: Long,
        targetWidthPx: Int,
        lockedHeightPx: Int,
        kind: MediaKind
    ): BindingValidation {
        // A null stable id marks the message id as unusable, and the conversion rule itself
        // belongs to `ChatVirtualMessageAdapterFoundation`.
        val stableId = ChatVirtualMessageAdapterFoundation.stableIdForMessageId(messageId)
        // Every failed check is recorded, not just the first, so width 0 with UNKNOWN kind yields
        // two violations.
        val violations = buildList {
            if (stableId == null) add("invalid_message_id")
            if (targetWidthPx <= 0) add("invalid_target_width")
            if (lockedHeightPx <= 0) add("invalid_locked_height")
            if (kind == MediaKind.UNKNOWN) add("unknown_media_kind")
        }
        return BindingValidation(
            stableId = stableId,
            kind = kind,
            violations = violations
        )
    }
}
