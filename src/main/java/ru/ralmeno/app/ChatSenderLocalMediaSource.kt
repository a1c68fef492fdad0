/*
 * Describes a local preview file. previewUrl turns the path into a file URI, and mediaType reports
 * "sticker" only for a normalized sticker presentation and "gif" for everything else.
 */
package ru.ralmeno.app

import java.io.File

/**
 * Immutable sender-local preview source.
 */
data class ChatSenderLocalMediaSource(
    val ownerAppUserId: Long,
    val filePath: String,
    val mimeType: String,
    val presentation: String,
    val width: Int,
    val height: Int,
    val originMediaLibraryId: Long = 0L,
) {
    val previewUrl: String get() = File(filePath).toURI().toString()
    val mediaType: String get() = if (ChatMediaPresentationPolicy.normalize(presentation) == "sticker") "sticker" else "gif"
}
