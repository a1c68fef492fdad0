/*
 * Turns a personal media library item into a send source, or returns null when it cannot be sent.
 * resolve moves the blocking work onto the IO dispatcher and hands it to resolveBlocking. That
 * method checks ownership, asks the store for the file and normalizes the MIME type. It then
 * checks the type, presentation and file size before it builds the result.
 */
package ru.ralmeno.app

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ChatPersonalMediaSendSourceResolver {
    suspend fun resolve(
        ownerAppUserId: Long,
        item: ChatPersonalMediaItem,
        store: ChatPersonalMediaLibraryStore
    ): ChatPersonalMediaSendSource? = withContext(Dispatchers.IO) {
        resolveBlocking(
            ownerAppUserId = ownerAppUserId,
            item = item,
            store = store
        )
    }

    internal fun resolveBlocking(
        ownerAppUserId: Long,
        item: ChatPersonalMediaItem,
        store: ChatPersonalMediaLibraryStore
    ): ChatPersonalMediaSendSource? {
        // Rejects non-positive owner ids and items owned by another user before any file access.
        if (ownerAppUserId <= 0L || item.ownerAppUserId != ownerAppUserId) {
            return null
        }
        val file = store.safeFile(ownerAppUserId, item) ?: return null
        // Lowercased with Locale.US so the MIME set lookups do not depend on the device locale.
        val normalizedMime = item.mimeType.trim().lowercase(Locale.US)
        if (!isSupportedPersonalSource(item.presentation, normalizedMime, file.length())) {
            return null
        }
        return ChatPersonalMediaSendSource(
            ownerAppUserId = ownerAppUserId,
            filePath = file.absolutePath,
            mimeType = normalizedMime,
            presentation = ChatMediaPresentationPolicy.normalize(item.presentation),
            width = item.width.coerceAtLeast(0),
            height = item.height.coerceAtLeast(0),
            originMediaLibraryId = item.originMediaLibraryId.coerceAtLeast(0L)
        )
    }

    private fun isSupportedPersonalSource(
        rawPresentation: String,
        mimeType: String,
        sizeBytes: Long
    ): Boolean {
        if (mimeType in ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES) {
            // Video GIFs are only accepted as images of at most 20 MiB
            return ChatMediaPresentationPolicy.normalize(rawPresentation) == "image" &&
                sizeBytes in 1L..20_971_520L
        }
        return ChatMediaPresentationPolicy.isValidForMime(rawPresentation, mimeType, sizeBytes)
    }
}
