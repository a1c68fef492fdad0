/*
 * Serves resized bitmap previews of built-in sticker library items by checking memory, then a WEBP
 * file on disk, then decoding the item's preview URL through ChatMediaImageLoader. loadPreview
 * rejects items that fail ChatStickerLibraryPolicy, clamps the size and hashes item fields plus
 * size into a key. When several coroutines miss on the same key, one of them registers a shared
 * CompletableDeferred and produces the bitmap, and the others await it. Producers are capped by a
 * semaphore, and each result is written to disk through a temporary file and then put into memory.
 * close empties memory, resolves pending waiters with null and clears the loader.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * In-memory LRU (bounded by item count and bitmap allocation) plus private disk
 * cache for resized, trusted built-in sticker previews.
 */
internal class ChatBuiltInStickerPreviewCache(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(appContext.cacheDir, CACHE_DIRECTORY)
    private val imageLoader = ChatMediaImageLoader(
        memoryBudgetBytes = LOADER_MEMORY_BUDGET_BYTES,
        maxDownloadBytes = MAX_PREVIEW_FILE_BYTES * 3L,
    )
    private val memoryLock = Any()
    /**
     * Access order is enabled, so iteration starts at the least recently read or written entry,
     * which is the end memoryPut evicts from.
     */
    private val memory = LinkedHashMap<String, Bitmap>(MAX_MEMORY_ITEMS, 0.75f, true)
    /**
     * Running sum of bitmapWeight over the map's values, read and written only under memoryLock.
     */
    private var memoryBytes = 0L
    private val inFlightLock = Any()
    /**
     * Holds one deferred per key that a creator is still producing; it is guarded by inFlightLock.
     */
    private val inFlight = HashMap<String, CompletableDeferred<Bitmap?>>()
    /**
     * Limits producers only; coroutines that are awaiting another producer's deferred do not hold
     * a permit.
     */
    private val producerSemaphore = Semaphore(MAX_CONCURRENT_PRODUCERS)

    suspend fun loadPreview(
        item: ChatStickerLibraryItem,
        targetWidthPx: Int,
        targetHeightPx: Int,
    ): Bitmap? {
        if (!ChatStickerLibraryPolicy.isSafeItem(
                id = item.id,
                url = item.url,
                thumbUrl = item.thumbUrl,
                mimeType = item.mimeType,
                fileSize = item.fileSize,
                width = item.width,
                height = item.height,
            ) ||
            !ChatStickerLibraryPolicy.isTrustedAssetUrl(item.previewUrl)
        ) return null
        // Clamping means that, for example, 40x900 and 64x512 map to the same key and cache entry.
        val width = targetWidthPx.coerceIn(MIN_TARGET_PX, MAX_TARGET_PX)
        val height = targetHeightPx.coerceIn(MIN_TARGET_PX, MAX_TARGET_PX)
        val key = cacheKey(item, width, height)
        memoryGet(key)?.let { return it }
        withContext(Dispatchers.IO) { readDisk(key) }?.let {
            memoryPut(key, it)
            return it
        }
        var creator = false
        // The flag is set inside the lock, so exactly one caller per key becomes the creator until
        // its finally block removes the entry.
        val shared = synchronized(inFlightLock) {
            inFlight[key] ?: CompletableDeferred<Bitmap?>().also {
                inFlight[key] = it
                creator = true
            }
        }
        // Waiters receive null if the creator failed, was cancelled, or close ran first.
        if (!creator) return shared.await()
        var result: Bitmap? = null
        try {
            producerSemaphore.withPermit {
                currentCoroutineContext().ensureActive()
                // Memory and disk are checked again because another producer may have stored this
                // key while this coroutine waited for a permit.
                result = memoryGet(key)
                    ?: withContext(Dispatchers.IO) { readDisk(key) }
                    ?: producePreview(item, width, height)?.also { writeDisk(key, it) }
            }
            result?.let { memoryPut(key, it) }
            shared.complete(result)
        } catch (cancelled: CancellationException) {
            // Completing before rethrowing keeps waiters from suspending forever on a cancelled
            // creator.
            shared.complete(null)
            throw cancelled
        } catch (error: Throwable) {
            // A failed producer leaves the preview unavailable instead of failing the caller.
            shared.complete(null)
            return null
        } finally {
            synchronized(inFlightLock) {
                // The identity check keeps a deferred registered by a newer creator, for example
                // after close cleared the map, from being removed.
                if (inFlight[key] === shared) inFlight.remove(key)
            }
        }
        return result
    }

    fun close() {
        synchronized(memoryLock) {
            memory.clear()
            memoryBytes = 0L
        }
        // The snapshot is taken under the lock, and the deferreds are completed outside it.
        val pending = synchronized(inFlightLock) {
            inFlight.values.toList().also { inFlight.clear() }
        }
        pending.forEach { it.complete(null) }
        imageLoader.clear()
    }

    /**
     * Animation is disabled, and any non-bitmap or recycled decode result yields null, so nothing
     * is cached.
     */
    private suspend fun producePreview(
        item: ChatStickerLibraryItem,
        width: Int,
        height: Int,
    ): Bitmap? =
        (imageLoader.loadImage(item.previewUrl, width, height, allowAnimated = false) as?
            ChatMediaImageLoader.DecodedImage.BitmapImage)
            ?.bitmap
            ?.takeIf { !it.isRecycled }

    private fun readDisk(key: String): Bitmap? {
        val file = fileForKey(key)
        val length = file.length()
        // File.length is 0 for a missing file, so a missing, empty or over-1 MiB file counts as a
        // miss, and an existing bad file is deleted.
        if (!file.isFile || length !in 1..MAX_PREVIEW_FILE_BYTES) {
            if (file.exists()) runCatching { file.delete() }
            return null
        }
        val bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
        if (bitmap == null || bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) {
            runCatching { file.delete() }
            return null
        }
        // Touching the timestamp on a hit lets trimDisk's oldest-first order approximate
        // least-recently-used order.
        runCatching { file.setLastModified(System.currentTimeMillis()) }
        return bitmap
    }

    private suspend fun writeDisk(key: String, bitmap: Bitmap) =
        withContext(Dispatchers.IO) {
            if (bitmap.isRecycled) return@withContext
            // If the directory cannot be created, the preview is simply not written to disk.
            if (!root.exists() && !root.mkdirs() && !root.isDirectory) return@withContext
            val target = fileForKey(key)
            // The dot prefix and .tmp suffix keep half-written files out of trimDisk's webp
            // listing and out of fileForKey's names.
            val temporary = File(root, ".${target.name}.${System.nanoTime()}.tmp")
            try {
                val written = FileOutputStream(temporary).use { output ->
                    val ok = bitmap.compress(
                        Bitmap.CompressFormat.WEBP,
                        PREVIEW_WEBP_QUALITY,
                        output,
                    )
                    output.flush()
                    runCatching { output.fd.sync() }
                    ok
                }
                // The size bound is the same 1 MiB range that readDisk accepts, so a file too
                // large to read back is never kept.
                if (written && temporary.length() in 1..MAX_PREVIEW_FILE_BYTES) {
                    if (!target.exists() || target.delete()) {
                        // When rename fails, the file is copied instead, and the finally block
                        // then removes the temporary file.
                        if (!temporary.renameTo(target)) {
                            temporary.copyTo(target, overwrite = true)
                        }
                        trimDisk()
                    }
                }
            } catch (error: Throwable) {
                // A failed write only leaves the preview uncached.
            } finally {
                runCatching { temporary.delete() }
            }
        }

    private fun trimDisk() {
        val files = root.listFiles { file ->
            file.isFile && file.extension.equals(PREVIEW_EXTENSION, ignoreCase = true)
        }.orEmpty().sortedBy { it.lastModified() }
        // Files are deleted oldest first until both limits hold. For example, 301 files totalling
        // under 32 MiB lose only the single oldest.
        var bytes = files.sumOf { it.length().coerceAtLeast(0L) }
        var count = files.size
        for (file in files) {
            if (bytes <= MAX_DISK_BYTES && count <= MAX_DISK_FILES) break
            val size = file.length().coerceAtLeast(0L)
            // A failed delete leaves the totals unchanged, so the loop simply moves on to the next
            // file.
            if (runCatching { file.delete() }.getOrDefault(false)) {
                bytes = (bytes - size).coerceAtLeast(0L)
                count--
            }
        }
    }

    private fun memoryGet(key: String): Bitmap? = synchronized(memoryLock) {
        val bitmap = memory[key] ?: return@synchronized null
        if (bitmap.isRecycled) {
            memory.remove(key)
            // The total is recomputed from the remaining entries rather than subtracted, since the
            // recycled bitmap's size may no longer be reliable.
            memoryBytes = memory.values.sumOf(::bitmapWeight)
            null
        } else {
            bitmap
        }
    }

    private fun memoryPut(key: String, bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        synchronized(memoryLock) {
            val previous = memory.put(key, bitmap)
            // Putting the same bitmap again leaves the byte total unchanged instead of counting it
            // twice.
            if (previous != null && previous !== bitmap) memoryBytes -= bitmapWeight(previous)
            if (previous !== bitmap) memoryBytes += bitmapWeight(bitmap)
            val iterator = memory.entries.iterator()
            // The oldest entries are evicted until there are at most 24 items and at most 10 MiB.
            // A single bitmap heavier than 10 MiB ends up evicting every entry, including itself.
            while (
                (memory.size > MAX_MEMORY_ITEMS || memoryBytes > MAX_MEMORY_BYTES) &&
                iterator.hasNext()
            ) {
                val evicted = iterator.next().value
                memoryBytes -= bitmapWeight(evicted)
                iterator.remove()
            }
            if (memoryBytes < 0L) memoryBytes = 0L
        }
    }

    private fun fileForKey(key: String): File = File(root, "$key.$PREVIEW_EXTENSION")

    /**
     * Null dimensions become 0, and CACHE_VERSION is part of the key, so changing the version
     * changes every key. The result is 64 lowercase hex characters.
     */
    private fun cacheKey(item: ChatStickerLibraryItem, width: Int, height: Int): String {
        val source = listOf(
            CACHE_VERSION,
            item.id,
            item.previewUrl,
            item.mimeType,
            item.fileSize,
            item.width ?: 0,
            item.height ?: 0,
            width,
            height,
        ).joinToString("|")
        return MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }
    }

    /**
     * Uses allocationByteCount, falls back to rowBytes times height if reading it throws, and
     * never returns less than 1.
     */
    private fun bitmapWeight(bitmap: Bitmap): Long =
        runCatching { bitmap.allocationByteCount.toLong() }
            .getOrElse { bitmap.rowBytes.toLong() * bitmap.height }
            .coerceAtLeast(1L)

    private companion object {
        const val CACHE_VERSION = 1
        // The version is part of the path, so each version reads and writes its own directory.
        const val CACHE_DIRECTORY = "chat/built_in_sticker_previews/v$CACHE_VERSION"
        const val PREVIEW_EXTENSION = "webp"
        const val PREVIEW_WEBP_QUALITY = 88
        const val MIN_TARGET_PX = 64
        const val MAX_TARGET_PX = 512
        const val MAX_MEMORY_ITEMS = 24
        const val MAX_MEMORY_BYTES = 10L * 1024L * 1024L
        const val MAX_DISK_FILES = 300
        const val MAX_DISK_BYTES = 32L * 1024L * 1024L
        const val MAX_PREVIEW_FILE_BYTES = 1024L * 1024L
        // The result is 4 MiB; the loader's download limit above works out to 3 MiB.
        const val LOADER_MEMORY_BUDGET_BYTES = MAX_PREVIEW_FILE_BYTES * 4L
        const val MAX_CONCURRENT_PRODUCERS = 2
    }
}
