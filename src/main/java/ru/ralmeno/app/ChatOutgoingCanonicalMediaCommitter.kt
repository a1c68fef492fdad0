/*
 * Copies the local file behind a confirmed outgoing message into the message media disk cache,
 * keyed by the canonical URL the server returned. commitResolved checks the owner and the message
 * id, picks the URL, resolves the local file by payload type, checks the cache policy, then seeds
 * the cache and returns the cached URI string. commit only reports whether that result was
 * non-null. Every rejection or seeding failure ends as null rather than an exception, except
 * cancellation.
 */
package ru.ralmeno.app

import android.content.Context
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Seeds the authenticated message-cache disk layer with the local source of a confirmed
 * outgoing message, stored under the canonical URL returned with the confirmed message.
 */
class ChatOutgoingCanonicalMediaCommitter(
    context: Context,
    private val queueManager: ChatOutgoingQueueManager,
    private val messageDiskCache: ChatMessageMediaDiskCache,
) {
    /**
     * Only the application context is kept; it is used to resolve library media preview URLs.
     */
    private val appContext = context.applicationContext

    suspend fun commit(
        room: ChatNativeApiClient.Room,
        ownerAppUserId: Long,
        item: ChatOutgoingQueueItem,
        confirmedMessage: ChatNativeApiClient.Message,
    ): Boolean = commitResolved(room, ownerAppUserId, item, confirmedMessage) != null

    suspend fun commitResolved(
        room: ChatNativeApiClient.Room,
        ownerAppUserId: Long,
        item: ChatOutgoingQueueItem,
        confirmedMessage: ChatNativeApiClient.Message,
    ): ChatOutgoingCanonicalMediaCommitResult? {
        // Rejects a missing owner, an item queued by a different owner, and a message without a
        // positive server id.
        if (ownerAppUserId <= 0L ||
            item.ownerAppUserId != ownerAppUserId ||
            confirmedMessage.id <= 0L
        ) {
            return null
        }
        // A trimmed imageUrl wins; if it is blank, the trimmed media URL is used instead. For
        // example, imageUrl "  " with media null yields "", so nothing is committed.
        val canonicalUrl = confirmedMessage.imageUrl.trim().ifBlank {
            confirmedMessage.media?.url.orEmpty().trim()
        }
        if (canonicalUrl.isBlank()) return null

        val localSource = resolveSource(item) ?: return null
        val cacheRequest = ChatMessageMediaCachePolicy.forMessage(
            ownerAppUserId,
            room,
            confirmedMessage,
        )
        // The cache policy for this owner, room and message can forbid disk storage, in which case
        // nothing is seeded.
        if (!cacheRequest.allowDiskCache) return null
        // Cancellation is rethrown so coroutine cancellation still propagates; any other failure
        // during seeding counts as not committed.
        return try {
            messageDiskCache.seedFile(
                request = cacheRequest,
                canonicalUrl = canonicalUrl,
                sourceFile = localSource.file,
                contentType = localSource.mimeType,
                allowedContentTypes = ChatAttachmentPolicy.ALLOWED_MIME_TYPES +
                    ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES,
                maxBytes = localSource.maxBytes,
            )?.let { cached ->
                ChatOutgoingCanonicalMediaCommitResult(cached.uriString)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun resolveSource(item: ChatOutgoingQueueItem): Source? {
        return when (item.payloadType) {
            "image" -> queueManager.resolveMedia(item).let { resolved ->
                val source = resolved.source
                // The resolved media must be marked ok and belong to the same owner as the queue
                // item.
                if (!resolved.ok || source == null || source.ownerAppUserId != item.ownerAppUserId) {
                    null
                } else {
                    Source(
                        file = source.file(),
                        mimeType = source.mimeType,
                        maxBytes = ChatAttachmentPolicy.maxBytesForMime(source.mimeType),
                    )
                }
            }

            "library_media" -> queueManager.resolveLibraryMedia(item)?.let { payload ->
                val localPreviewUrl = payload.safeLocalPreviewUrl(
                    appContext,
                    item.ownerAppUserId,
                )
                if (localPreviewUrl.isBlank()) return null
                // The preview URL must be an absolute file URI; a malformed or non-file URI makes
                // File(URI) throw, which is turned into null.
                val file = runCatching { File(URI(localPreviewUrl)) }.getOrNull() ?: return null
                // Library media uses a fixed size cap instead of the per-MIME limit applied to
                // images.
                Source(
                    file = file,
                    mimeType = payload.mimeType,
                    // 20 MiB
                    maxBytes = 20L * 1024L * 1024L,
                )
            }

            else -> null
        }
    }

    private data class Source(
        val file: File,
        val mimeType: String,
        val maxBytes: Long,
    )
}
