package ru.ralmeno.app

import java.io.File

data class ChatPersonalMediaItem(
    val id: String,
    val ownerAppUserId: Long,
    val kind: ChatPersonalMediaKind,
    val title: String,
    val filePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val createdAt: Long,
    val lastUsedAt: Long,
    // Id медии в библиотеке, из которой взят item; 0, если такого id нет.
    val originMediaLibraryId: Long = 0,
) {
    /**
     * File.toURI makes a relative filePath absolute against the working directory, giving a file:
     * URI.
     */
    val previewUrl: String
        get() = File(filePath).toURI().toString()

    // GIF, чей MIME-тип входит в список видео-GIF хранилища.
    val isVideoGif: Boolean
        get() = kind == ChatPersonalMediaKind.GIF && mimeType in ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES

    // Ссылкой на библиотеку можно отправить только видео-GIF с известным id в библиотеке.
    val canSendByLibraryReference: Boolean
        get() = isVideoGif && originMediaLibraryId > 0

    /**
     * Any kind other than STICKER, video GIFs included, is presented as "image".
     */
    val presentation: String
        get() = if (kind == ChatPersonalMediaKind.STICKER) "sticker" else "image"
}
