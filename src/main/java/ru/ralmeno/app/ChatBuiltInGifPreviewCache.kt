/*
 * Keeps a two-level poster cache for built-in GIF library items. loadPoster clamps the requested
 * size and hashes it with the item's fields into a key, then looks in an in-memory map and a WebP
 * file under the app cache directory before asking posterLoader to produce a poster. Concurrent
 * requests for one key share a CompletableDeferred, so only the first caller produces, under a
 * semaphore picked by item.isVideo. Produced posters are written to disk through a temp file, and
 * both levels are trimmed oldest first by count and byte limits. close empties memory and releases
 * waiting callers with null.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ChatBuiltInGifPreviewCache(context: Context) {
    private val root = File(context.applicationContext.cacheDir, CACHE_DIRECTORY)
    internal val posterLoader = ChatBuiltInGifPosterLoader(root)
    private val memoryLock = Any()
    /**
     * The true flag makes the map access-ordered, so iteration starts at the least recently used
     * entry; memoryBytes holds the summed bitmapWeight of its values, and both are guarded by
     * memoryLock.
     */
    private val memory = LinkedHashMap<String, Bitmap>(MAX_MEMORY_ITEMS, 0.75f, true)
    private var memoryBytes = 0L

    private val inFlightLock = Any()
    /**
     * An entry lives only while a leader is producing that key; followers look it up here to await
     * the same result.
     */
    private val inFlight = HashMap<String, CompletableDeferred<Bitmap?>>()

    // Video posters get fewer concurrent producers than image posters.
    internal val imageProducerSemaphore = Semaphore(MAX_CONCURRENT_IMAGE_PRODUCERS)
    internal val videoProducerSemaphore = Semaphore(MAX_CONCURRENT_VIDEO_PRODUCERS)

    suspend fun loadPoster(
        item: ChatGifLibraryItem,
        targetWidthPx: Int,
        targetHeightPx: Int,
    ): Bitmap? {
        // A request of 20x1000 becomes 64x640, so the key and the produced poster always use the
        // clamped size.
        val width = targetWidthPx.coerceIn(MIN_TARGET_PX, MAX_TARGET_PX)
        val height = targetHeightPx.coerceIn(MIN_TARGET_PX, MAX_TARGET_PX)
        val key = cacheKey(item, width, height)
        memoryGet(key)?.let { return it }
        readDisk(key)?.let { bitmap ->
            memoryPut(key, bitmap)
            return bitmap
        }
        // The lookup and insert share one lock so two callers for the same key cannot both become
        // leader.
        val (deferred, leader) = synchronized(inFlightLock) {
            val existing = inFlight[key]
            if (existing != null) return@synchronized existing to false
            val created = CompletableDeferred<Bitmap?>()
            inFlight[key] = created
            created to true
        }
        // A follower receives null if the leader failed or was cancelled, or if close ran first.
        if (!leader) return deferred.await()
        return try {
            val bitmap = withContext(Dispatchers.IO) {
                val semaphore = if (item.isVideo) videoProducerSemaphore else imageProducerSemaphore
                semaphore.withPermit {
                    coroutineContext.ensureActive()
                    // Disk is checked again once the permit is held, since the file may have been
                    // written while this call waited.
                    readDisk(key) ?: posterLoader.load(item, width, height)?.also { writeDisk(key, it) }
                }
            }
            if (bitmap != null) memoryPut(key, bitmap)
            deferred.complete(bitmap)
            bitmap
        } catch (cancelled: CancellationException) {
            deferred.complete(null)
            throw cancelled
        } catch (_: Throwable) {
            // A failed poster production yields no poster instead of an error.
            deferred.complete(null)
            null
        } finally {
            synchronized(inFlightLock) {
                // The identity check matters after close: the map may already hold a newer
                // leader's deferred for this key, which must not be removed.
                if (inFlight[key] === deferred) inFlight.remove(key)
            }
        }
    }

    fun close() {
        synchronized(memoryLock) { memory.clear(); memoryBytes = 0L }
        // Deferreds are copied and cleared under the lock, then completed outside it.
        val pending = synchronized(inFlightLock) { inFlight.values.toList().also { inFlight.clear() } }
        pending.forEach { it.complete(null) }
    }

    private fun readDisk(key: String): Bitmap? {
        val file = fileForKey(key)
        // Empty, oversized or non-regular files count as corrupt and are deleted.
        if (!file.isFile || file.length() < 1L || file.length() > MAX_POSTER_FILE_BYTES) {
            if (file.exists()) runCatching { file.delete() }
            return null
        }
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }
            .getOrNull()
            ?.takeIf { it.width > 0 && it.height > 0 }
            ?.also { runCatching { file.setLastModified(System.currentTimeMillis()) } }
            ?: run { runCatching { file.delete() }; null }
    }

    private fun writeDisk(key: String, bitmap: Bitmap) {
        if (!root.exists() && !root.mkdirs() && !root.isDirectory) return
        val target = fileForKey(key)
        // The leading dot and .tmp suffix keep the temp file out of trimDisk's webp filter;
        // nanoTime separates concurrent writers.
        val temp = File(root, ".${target.name}.${System.nanoTime()}.tmp")
        try {
            val compressed = temp.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.WEBP, POSTER_WEBP_QUALITY, output).also {
                    output.flush()
                    // Syncing before the rename makes the bytes reach storage before the file
                    // becomes visible under its final name.
                    runCatching { output.fd.sync() }
                }
            }
            if (!compressed || temp.length() < 1L || temp.length() > MAX_POSTER_FILE_BYTES) {
                runCatching { temp.delete() }
                return
            }
            if (target.exists() && !target.delete()) {
                runCatching { temp.delete() }
                return
            }
            // If rename fails the bytes are copied instead; finally removes the temp in both
            // cases.
            if (!temp.renameTo(target)) temp.copyTo(target, overwrite = true)
            trimDisk()
        } catch (_: Throwable) {
            // Cache write failures are ignored.
        } finally {
            runCatching { temp.delete() }
        }
    }

    private fun memoryGet(key: String): Bitmap? = synchronized(memoryLock) { memory[key] }

    private fun memoryPut(key: String, bitmap: Bitmap) {
        synchronized(memoryLock) {
            val previous = memory.put(key, bitmap)
            // Putting the same bitmap again leaves memoryBytes unchanged.
            if (previous != null && previous !== bitmap) memoryBytes -= bitmapWeight(previous)
            if (previous !== bitmap) memoryBytes += bitmapWeight(bitmap)
            val iterator = memory.entries.iterator()
            // Evicts from the eldest entry until both limits hold, e.g. a 19th item evicts exactly
            // one.
            while ((memory.size > MAX_MEMORY_ITEMS || memoryBytes > MAX_MEMORY_BYTES) && iterator.hasNext()) {
                val removed = iterator.next().value
                memoryBytes -= bitmapWeight(removed)
                iterator.remove()
            }
            if (memoryBytes < 0L) memoryBytes = 0L
        }
    }

    private fun trimDisk() {
        val files = root.listFiles { file -> file.isFile && file.extension == POSTER_EXTENSION }?.sortedBy { it.lastModified() }.orEmpty()
        var totalBytes = files.sumOf { it.length().coerceAtLeast(0L) }
        var count = files.size
        for (file in files) {
            // Files are sorted oldest first; a file whose delete fails is skipped and still counts
            // toward the totals.
            if (totalBytes <= MAX_DISK_BYTES && count <= MAX_DISK_FILES) break
            val length = file.length().coerceAtLeast(0L)
            if (runCatching { file.delete() }.getOrDefault(false)) {
                totalBytes = (totalBytes - length).coerceAtLeast(0L)
                count--
            }
        }
    }

    private fun fileForKey(key: String): File = File(root, "$key.$POSTER_EXTENSION")

    private fun cacheKey(item: ChatGifLibraryItem, width: Int, height: Int): String {
        // Every item field plus the clamped size goes into the key, so any change yields a
        // different file.
        val raw = listOf(
            CACHE_VERSION,
            item.id,
            item.url,
            item.thumbUrl.orEmpty(),
            item.mimeType,
            item.fileSize,
            item.width ?: 0,
            item.height ?: 0,
            width,
            height,
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Produces 64 lowercase hex characters; Locale.US keeps the formatting independent of the
        // device locale.
        return digest.joinToString(separator = "") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xff) }
    }

    /**
     * Falls back to rowBytes times height, and the minimum of 1 gives every entry a positive
     * weight.
     */
    private fun bitmapWeight(bitmap: Bitmap): Long = runCatching { bitmap.allocationByteCount.toLong() }
        .getOrElse { bitmap.rowBytes.toLong() * bitmap.height.toLong() }
        .coerceAtLeast(1L)

    private companion object {
        // Part of both the cache directory and the cache key, so bumping it invalidates old posters.
        const val CACHE_VERSION = 3
        const val CACHE_DIRECTORY = "chat/built_in_gif_posters/v$CACHE_VERSION"
        const val MIN_TARGET_PX = 64
        const val MAX_TARGET_PX = 640
        const val MAX_POSTER_FILE_BYTES = 2L * 1024L * 1024L
        const val MAX_DISK_BYTES = 48L * 1024L * 1024L
        const val MAX_DISK_FILES = 240
        const val MAX_MEMORY_BYTES = 10L * 1024L * 1024L
        const val MAX_MEMORY_ITEMS = 18
        const val POSTER_WEBP_QUALITY = 82
        const val POSTER_EXTENSION = "webp"
        const val MAX_CONCURRENT_IMAGE_PRODUCERS = 2
        const val MAX_CONCURRENT_VIDEO_PRODUCERS = 1
    }
}
