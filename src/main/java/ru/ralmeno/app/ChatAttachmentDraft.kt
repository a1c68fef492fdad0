/*
 * Holds an imported attachment's file path, name, MIME, size, preview bitmap and dimensions;
 * fingerprint and client message id default to empty.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import java.io.File

data class ChatAttachmentDraft(
    val ownerAppUserId: Long,
    val filePath: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val previewBitmap: Bitmap,
    val width: Int,
    val height: Int,
    val payloadFingerprint: String = "",
    val clientMessageId: String = ""
) {
    /**
     * Builds a new File from the path on each call; existence isn't checked.
     */
    fun file(): File = File(filePath)
}
