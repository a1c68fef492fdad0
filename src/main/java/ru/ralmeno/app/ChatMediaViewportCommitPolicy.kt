/*
 * Only inline video-GIF sources may be committed while the viewport is in motion, and all other
 * visual media must wait.
 */
package ru.ralmeno.app

object ChatMediaViewportCommitPolicy {
    enum class PayloadKind {
        INLINE_VIDEO_GIF_SOURCE,
        VISUAL_MEDIA
    }

    internal fun allowsCommitDuringMotion(kind: PayloadKind): Boolean =
        kind == PayloadKind.INLINE_VIDEO_GIF_SOURCE
}
