/*
 * Carries the Chat screen's unsent work through a Bundle so that it survives activity recreation.
 * The screen calls write with its live values while saving instance state. Later, read rebuilds
 * one immutable value from the same keys, and matches tells whether that value belongs to the room
 * and room chat now being opened. A positive room id marks the whole record: write stores nothing
 * without it, and read returns null without it.
 */
package ru.ralmeno.app

import android.os.Bundle
import java.io.File

/**
 * Transient Chat-screen state kept across activity recreation: composer text and selection, the
 * attachment and the reply target.
 */
internal data class ChatActivityRecreationState(
    val roomId: Long,
    val roomChatId: Long,
    val composerDraft: String?,
    val selectionStart: Int,
    val selectionEnd: Int,
    val attachmentFilePath: String? = null,
    val attachmentDisplayName: String? = null,
    val attachmentMimeType: String? = null,
    val attachmentSizeBytes: Long = 0L,
    val attachmentSha256: String? = null,
    val attachmentWidth: Int = 0,
    val attachmentHeight: Int = 0,
    val replyMessageId: Long = 0L,
) {
    /**
     * Both ids must be equal, so a record saved for another chat of the same room does not match.
     */
    internal fun matches(roomId: Long, roomChatId: Long): Boolean =
        this.roomId == roomId && this.roomChatId == roomChatId

    companion object {
        private const val KEY_ROOM_ID = "chat_recreation_room_id"
        private const val KEY_ROOM_CHAT_ID = "chat_recreation_room_chat_id"
        private const val KEY_COMPOSER_DRAFT = "chat_recreation_composer_draft"
        private const val KEY_SELECTION_START = "chat_recreation_selection_start"
        private const val KEY_SELECTION_END = "chat_recreation_selection_end"
        private const val KEY_ATTACHMENT_PATH = "chat_rec_att_path"
        private const val KEY_ATTACHMENT_NAME = "chat_rec_att_name"
        private const val KEY_ATTACHMENT_MIME = "chat_rec_att_mime"
        private const val KEY_ATTACHMENT_SIZE = "chat_rec_att_size"
        private const val KEY_ATTACHMENT_SHA = "chat_rec_att_sha"
        private const val KEY_ATTACHMENT_W = "chat_rec_att_w"
        private const val KEY_ATTACHMENT_H = "chat_rec_att_h"
        private const val KEY_REPLY_MESSAGE_ID = "chat_rec_reply_msg_id"

        /**
         * Each key is read with a default, so fields that write skipped come back as null, 0 or -1
         * for the selection; for example, when no draft was saved, selectionStart and selectionEnd
         * are both -1.
         */
        internal fun read(savedInstanceState: Bundle?): ChatActivityRecreationState? {
            val state = savedInstanceState ?: return null
            val roomId = state.getLong(KEY_ROOM_ID, 0L)
            // A null Bundle, a missing room id (read as 0) or a non-positive one yields no state
            // at all.
            if (roomId <= 0L) return null
            return ChatActivityRecreationState(
                roomId = roomId,
                roomChatId = state.getLong(KEY_ROOM_CHAT_ID, 0L),
                composerDraft = state.getString(KEY_COMPOSER_DRAFT),
                selectionStart = state.getInt(KEY_SELECTION_START, -1),
                selectionEnd = state.getInt(KEY_SELECTION_END, -1),
                attachmentFilePath = state.getString(KEY_ATTACHMENT_PATH),
                attachmentDisplayName = state.getString(KEY_ATTACHMENT_NAME),
                attachmentMimeType = state.getString(KEY_ATTACHMENT_MIME),
                attachmentSizeBytes = state.getLong(KEY_ATTACHMENT_SIZE, 0L),
                attachmentSha256 = state.getString(KEY_ATTACHMENT_SHA),
                attachmentWidth = state.getInt(KEY_ATTACHMENT_W, 0),
                attachmentHeight = state.getInt(KEY_ATTACHMENT_H, 0),
                replyMessageId = state.getLong(KEY_REPLY_MESSAGE_ID, 0L),
            )
        }

        internal fun write(
            outState: Bundle,
            roomId: Long,
            roomChatId: Long,
            composerDraft: String?,
            selectionStart: Int,
            selectionEnd: Int,
            attachmentDraft: ChatAttachmentDraft? = null,
            replyMessageId: Long = 0L,
        ) {
            // Writing nothing here keeps read from later building state for an invalid room.
            if (roomId <= 0L) return
            outState.putLong(KEY_ROOM_ID, roomId)
            // Negative room chat ids are stored as 0, the same value read uses when the key is
            // absent.
            outState.putLong(KEY_ROOM_CHAT_ID, roomChatId.coerceAtLeast(0L))
            // Selection bounds are stored only together with the draft text, so they never come
            // back without it.
            if (composerDraft != null) {
                outState.putString(KEY_COMPOSER_DRAFT, composerDraft)
                outState.putInt(KEY_SELECTION_START, selectionStart)
                outState.putInt(KEY_SELECTION_END, selectionEnd)
            }
            // Zero or negative reply ids are left out, and read restores them as 0.
            if (replyMessageId > 0L) outState.putLong(KEY_REPLY_MESSAGE_ID, replyMessageId)
            // The attachment is only kept while its file still exists.
            if (attachmentDraft != null && File(attachmentDraft.filePath).exists()) {
                outState.putString(KEY_ATTACHMENT_PATH, attachmentDraft.filePath)
                outState.putString(KEY_ATTACHMENT_NAME, attachmentDraft.displayName)
                outState.putString(KEY_ATTACHMENT_MIME, attachmentDraft.mimeType)
                outState.putLong(KEY_ATTACHMENT_SIZE, attachmentDraft.sizeBytes)
                outState.putString(KEY_ATTACHMENT_SHA, attachmentDraft.sha256)
                outState.putInt(KEY_ATTACHMENT_W, attachmentDraft.width)
                outState.putInt(KEY_ATTACHMENT_H, attachmentDraft.height)
            }
        }
    }
}
