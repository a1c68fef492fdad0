package ru.ralmeno.app

// Nested value classes that describe cached chat identity, calendar days and chat media gallery data.
internal object ChatNativeApiClient {

    /**
     * Data class equality compares both ids, so a cached identity matches only when owner and chat
     * user both agree.
     */
    private data class CachedChatIdentity(val ownerAppUserId: Long, val chatUserId: Long)
    data class CalendarDay(val day: Int, val count: Int, val firstMessageId: Long)

    data class ChatMediaGalleryCounts(
        val photos: Int = 0,
        val audio: Int = 0,
        val files: Int = 0,
        val links: Int = 0,
    )

    /**
     * Optional fields default to empty or zero, never null, so absence shows as blank or zero.
     */
    data class ChatMediaGalleryItem(
        val id: Long,
        val userId: Long,
        val author: String,
        val createdAt: String,
        val dateStr: String,
        val monthLabel: String,
        val category: String,
        val title: String,
        val url: String,
        val thumbUrl: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val durationMs: Long = 0L,
        val durationFormatted: String = "",
        val fileSize: Long = 0L,
        val fileSizeFormatted: String = "",
        val mimeType: String = "",
        val mediaType: String = "",
        val linkUrl: String = "",
        val snippet: String = "",
    )

}
