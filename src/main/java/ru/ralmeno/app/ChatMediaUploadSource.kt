/*
 * Holds a picked attachment's owner, file path, display name, MIME type, size and hash for upload,
 * copied field for field from a `ChatAttachmentDraft`.
 */
package ru.ralmeno.app

import java.io.File

internal data class ChatMediaUploadSource(
    val ownerAppUserId: Long,
    val filePath: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String
) {
    fun file(): File = File(filePath)

    companion object {
        fun fromDraft(draft: ChatAttachmentDraft): ChatMediaUploadSource =
            ChatMediaUploadSource(draft.ownerAppUserId, draft.filePath, draft.displayName, draft.mimeType, draft.sizeBytes, draft.sha256)
    }
}
