/*
 * Holds a resolved local media file to send, with its owner, MIME type, presentation and
 * dimensions.
 */
package ru.ralmeno.app

import java.io.File

internal data class ChatPersonalMediaSendSource(
    val ownerAppUserId: Long,
    val filePath: String,
    val mimeType: String,
    val presentation: String,
    val width: Int,
    val height: Int,
    val originMediaLibraryId: Long = 0L
) {
    /**
     * Any normalized presentation other than sticker, including image, maps to gif.
     */
    val mediaType: String
        get() = if (ChatMediaPresentationPolicy.normalize(presentation) == "sticker") {
            "sticker"
        } else {
            "gif"
        }

    val previewUrl: String
        get() = File(filePath).toURI().toString()
}
