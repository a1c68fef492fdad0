/*
 * Maps an owner and message id to a local file that can preview one of the owner's own confirmed
 * media messages. sourceForItem builds a source from a personal library item, registerConfirmed
 * binds it to a server message, and resolve returns it only while the message URL and the file
 * still match. Every file must be a regular, non-empty file under the canonical library root and
 * must not be a symlink. One lock guards the map, and clearOwner and clear drop entries.
 */
package ru.ralmeno.app

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.Locale

/**
 * In-memory registry of local media sources for confirmed "my" messages.
 *
 * It never persists Android file paths. Entries are process-local and evicted in
 * least-recently-used order once the count limit is exceeded.
 */
class ChatSenderLocalMediaRegistry(context: Context) {
    companion object {
        private const val MAX_ENTRIES = 128
    }

    /**
     * Null when the root cannot be resolved. In that case isAllowedFile rejects every file, so
     * nothing can be built or registered.
     */
    private val root: File? = runCatching {
        ChatPersonalMediaLibraryStore.rootDirectory(context.applicationContext).canonicalFile
    }.getOrNull()

    private data class Entry(
        val ownerAppUserId: Long,
        val messageId: Long,
        val canonicalUrl: String,
        val source: ChatSenderLocalMediaSource
    )

    private val lock = Any()
    /**
     * The final true makes this an access-ordered map. Reads in resolve move an entry to the tail,
     * so the head is always the least recently used entry.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)

    fun sourceForItem(
        ownerAppUserId: Long,
        item: ChatPersonalMediaItem,
        store: ChatPersonalMediaLibraryStore
    ): ChatSenderLocalMediaSource? {
        if (ownerAppUserId <= 0L || item.ownerAppUserId != ownerAppUserId) return null
        val file = store.safeFile(ownerAppUserId, item) ?: return null
        if (!isAllowedFile(file)) return null
        val mime = item.mimeType.trim().lowercase(Locale.US)
        // The size is read from the file on disk, not from item metadata, so the policy checks the
        // real length.
        if (!isSupportedPersonalSource(item.presentation, mime, file.length())) return null
        return ChatSenderLocalMediaSource(
            ownerAppUserId = ownerAppUserId,
            filePath = file.absolutePath,
            mimeType = mime,
            presentation = ChatMediaPresentationPolicy.normalize(item.presentation),
            width = item.width.coerceAtLeast(0),
            height = item.height.coerceAtLeast(0),
            originMediaLibraryId = item.originMediaLibraryId.coerceAtLeast(0L),
        )
    }

    fun registerConfirmed(
        ownerAppUserId: Long,
        message: ChatNativeApiClient.Message,
        source: ChatSenderLocalMediaSource
    ): Boolean {
        if (ownerAppUserId <= 0L || source.ownerAppUserId != ownerAppUserId) return false
        if (!message.isMe || message.id <= 0L) return false
        // Without a URL, resolve has nothing to compare against later, so the message is not
        // stored.
        val canonicalUrl = canonicalUrl(message) ?: return false
        if (!isValidSource(source)) return false
        synchronized(lock) {
            entries[key(ownerAppUserId, message.id)] = Entry(ownerAppUserId, message.id, canonicalUrl, source)
            // Removes entries from the head until at most 128 remain. For example, the 129th
            // distinct insert evicts exactly one entry.
            while (entries.size > MAX_ENTRIES) {
                val eldest = entries.entries.iterator()
                if (!eldest.hasNext()) break
                eldest.next()
                eldest.remove()
            }
        }
        return true
    }

    fun resolve(ownerAppUserId: Long, message: ChatNativeApiClient.Message): ChatSenderLocalMediaSource? {
        if (ownerAppUserId <= 0L || !message.isMe || message.id <= 0L) return null
        val canonicalUrl = canonicalUrl(message) ?: return null
        synchronized(lock) {
            val entryKey = key(ownerAppUserId, message.id)
            val entry = entries[entryKey] ?: return null
            // Owner and id come from the key, so a changed message URL or a file that no longer
            // validates is what removes the entry here. A stale file is then never returned.
            if (entry.ownerAppUserId != ownerAppUserId ||
                entry.messageId != message.id ||
                entry.canonicalUrl != canonicalUrl ||
                !isValidSource(entry.source)
            ) {
                entries.remove(entryKey)
                return null
            }
            return entry.source
        }
    }

    fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        synchronized(lock) {
            entries.entries.removeAll { it.value.ownerAppUserId == ownerAppUserId }
        }
    }

    fun clear() {
        synchronized(lock) { entries.clear() }
    }

    internal fun entryCountForTest(): Int = synchronized(lock) { entries.size }

    private fun isValidSource(source: ChatSenderLocalMediaSource): Boolean {
        if (source.ownerAppUserId <= 0L) return false
        val file = File(source.filePath)
        if (!isAllowedFile(file)) return false
        val mime = source.mimeType.trim().lowercase(Locale.US)
        return isSupportedPersonalSource(source.presentation, mime, file.length())
    }

    private fun isSupportedPersonalSource(rawPresentation: String, mimeType: String, sizeBytes: Long): Boolean {
        // For video-backed GIF types, sizes from 1 to 20,971,520 bytes pass; 0 and 20,971,521
        // fail.
        if (mimeType in ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES) {
            // Personal video-backed GIF is only accepted with image presentation, up to 20 MiB.
            return ChatMediaPresentationPolicy.normalize(rawPresentation) == "image" &&
                sizeBytes in 1L until 20_971_521L
        }
        return ChatMediaPresentationPolicy.isValidForMime(rawPresentation, mimeType, sizeBytes)
    }

    private fun isAllowedFile(file: File): Boolean {
        val expectedRoot = root ?: return false
        // If the link check throws, the file is treated as a link. The check must run before
        // canonicalizing, because canonicalFile would follow the link.
        if (runCatching { Files.isSymbolicLink(file.toPath()) }.getOrDefault(true)) return false
        val canonical = runCatching { file.canonicalFile }.getOrNull() ?: return false
        // The trailing separator excludes the root itself and sibling folders that share its
        // prefix, such as /x/lib2 when the root is /x/lib.
        return canonical.isFile && canonical.length() > 0L && canonical.path.startsWith(expectedRoot.path + File.separator)
    }

    private fun canonicalUrl(message: ChatNativeApiClient.Message): String? {
        // A blank imageUrl falls back to the media URL. If both are blank the result is null.
        return message.imageUrl.trim().ifBlank { message.media?.url?.trim().orEmpty() }.takeIf { it.isNotBlank() }
    }

    /**
     * Both numbers are positive wherever a key is built, so "owner:id" strings stay distinct.
     */
    private fun key(ownerAppUserId: Long, messageId: Long): String = "$ownerAppUserId:$messageId"
}
