/*
 * Loads images from https URLs, local paths and content URIs, scales them down toward a square
 * pixel size, clips them to rounded corners or a circle, and hands them either to ImageViews or to
 * suspending callers. Each request passes through three levels: an LRU memory map keyed by URL,
 * size and shape, then a disk directory of raw source bytes named by the URL's SHA-256, then the
 * network. All mutable state is shared across threads and guarded by the single lock object;
 * reading and decoding run on the IO dispatcher under a three-permit semaphore. Each launched load
 * ends in exactly one finishLoad or abandonLoad, which releases its key and delivers the result on
 * the main thread to every waiting view still tagged with that key.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ImageLoader {
    private const val CACHE_DIR_NAME = "grind_media_image_cache"
    /**
     * 24 MiB (25,165,824 bytes) of bitmap memory; together with MAX_MEMORY_ITEMS, exceeding either
     * limit triggers eviction in trimMemoryLocked.
     */
    private const val MAX_MEMORY_BYTES = 24L * 1024L * 1024L
    private const val MAX_MEMORY_ITEMS = 110
    private const val MAX_DISK_BYTES = 80L * 1024L * 1024L
    /**
     * Caps one image's bytes from any source: larger downloads, content streams, local files and
     * disk-cache entries are rejected, and oversized cache files are deleted.
     */
    private const val MAX_IMAGE_DOWNLOAD_BYTES = 8L * 1024L * 1024L
    private const val CONNECT_TIMEOUT_MS = 4_500
    private const val READ_TIMEOUT_MS = 4_500
    private const val PRUNE_INTERVAL_WRITES = 35
    private const val MIN_PRUNE_INTERVAL_MS = 20_000L
    /**
     * Preloads beyond this count are dropped, not queued.
     */
    private const val MAX_PRELOAD_IN_FLIGHT = 2

    /**
     * Access-ordered map (third constructor argument true): every get moves the entry to the end,
     * so iteration from the start visits least recently used bitmaps first, which the trim loops
     * rely on. containsKey does not change the order.
     */
    private val memoryCache = LinkedHashMap<String, Bitmap>(MAX_MEMORY_ITEMS, 0.75f, true)
    /**
     * Keys with a launched load not yet finished or abandoned; a second request for the same key
     * only joins pendingTargets instead of starting another download.
     */
    private val loadingKeys = HashSet<String>()
    /**
     * Views waiting on each in-flight key; the whole list is removed when that load finishes or is
     * abandoned.
     */
    private val pendingTargets = LinkedHashMap<String, MutableList<PendingTarget>>()
    /**
     * Key to time of its last failure, also access-ordered, so the least recently touched entry is
     * dropped once there are more than MAX_FAILED_KEYS.
     */
    private val failedKeys = LinkedHashMap<String, Long>(160, 0.75f, true)

    // Цели держим по ключу кеша, а не по строке URL. Так один баннер может
    // безопасно переиспользоваться с другим размером, не подставляя чужую картинку.
    private data class PendingTarget(
        val viewRef: WeakReference<ImageView>,
        val onLoaded: (() -> Unit)?
    )

    // Форма результата задаётся до скачивания и входит в ключ кеша.
    private sealed class Shape {
        // The radius is part of roundedKey, so the same URL at two radii is cached twice.
        data class Rounded(val radiusPx: Int) : Shape()
        object Circle : Shape()
    }

    // Не больше трёх одновременных загрузок и декодов.
    private val semaphore = Semaphore(3)
    /**
     * Guards every mutable field of this object; methods whose names end in Locked assume the
     * caller already holds it.
     */
    private val lock = Any()
    /**
     * finishLoad posts view updates here when a load completes off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A failed key is skipped for five minutes (300,000 ms) before any request may try it again.
     */
    private val FAILED_IMAGE_RETRY_AFTER_MS = 5L * 60L * 1_000L
    private const val MAX_FAILED_KEYS = 160

    /**
     * Running sum of bitmapByteCount over memoryCache values, kept in step by putMemoryLocked and
     * the trim methods.
     */
    private var memoryBytes = 0L
    /**
     * Preloads launched and not yet finished or abandoned; decrements use coerceAtLeast(0), so it
     * never goes negative.
     */
    private var preloadInFlight = 0
    private var writesSinceLastPrune = 0
    private var lastPruneAtMs = 0L

    /**
     * Checks only the memory map for the rounded variant; an unsupported URL returns false without
     * taking the lock.
     */
    fun hasMemory(url: String, targetDp: Int, radiusPx: Int): Boolean {
        val clean = normalizeImageUrl(url) ?: return false
        return synchronized(lock) {
            memoryCache.containsKey(roundedKey(clean, targetDp, radiusPx))
        }
    }

    /**
     * Returns the cached circle bitmap without loading anything; the get also marks the entry as
     * recently used.
     */
    fun peekCircleMemory(url: String, targetDp: Int): Bitmap? {
        val clean = normalizeImageUrl(url) ?: return null
        return synchronized(lock) {
            memoryCache[circleKey(clean, targetDp)]
        }
    }

    fun hasDisk(context: Context, url: String): Boolean {
        val clean = normalizeImageUrl(url) ?: return false
        return try {
            when {
                clean.startsWith("/") || clean.startsWith("file://", ignoreCase = true) -> {
                    val path = if (clean.startsWith("file://", ignoreCase = true)) Uri.parse(clean).path.orEmpty() else clean
                    val file = File(path)
                    file.exists() && file.length() in 1..MAX_IMAGE_DOWNLOAD_BYTES
                }
                else -> {
                    val file = cacheFile(context.applicationContext, clean)
                    file.exists() && file.length() in 1..MAX_IMAGE_DOWNLOAD_BYTES
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Maps system trim levels to how much of the memory cache survives. Checks run from the most
     * severe level down, so the first match wins, and levels below TRIM_MEMORY_RUNNING_LOW leave
     * the cache untouched. Also called with TRIM_MEMORY_COMPLETE when a clip allocation runs out
     * of memory.
     */
    fun onTrimMemory(level: Int) {
        synchronized(lock) {
            when {
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> clearMemoryLocked()
                // Keeps at most 20 percent of the limits: 22 items and about 4.8 MiB.
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE -> trimMemoryToFractionLocked(0.20f)
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> trimMemoryToFractionLocked(0.35f)
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> trimMemoryToFractionLocked(0.50f)
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> trimMemoryToFractionLocked(0.50f)
            }
        }
    }

    /**
     * Warms the memory cache for a rounded image without any view. It returns without launching
     * when the key is already cached, loading or recently failed, or when two preloads are already
     * running, and it reads the source only once with no retry.
     */
    fun preloadRounded(
        context: Context,
        scope: CoroutineScope,
        url: String,
        radiusPx: Int,
        targetDp: Int
    ) {
        val clean = normalizeImageUrl(url) ?: return
        val cacheKey = roundedKey(clean, targetDp, radiusPx)
        synchronized(lock) {
            if (memoryCache.containsKey(cacheKey) || loadingKeys.contains(cacheKey)) return
            if (isFailureFreshLocked(cacheKey)) return
            if (preloadInFlight >= MAX_PRELOAD_IN_FLIGHT) return
            loadingKeys.add(cacheKey)
            // Setting both markers in the same lock block as the checks means two callers cannot
            // launch the same key.
            preloadInFlight += 1
        }

        // Ensures exactly one of finishLoad or abandonLoad runs for this launch, whichever path
        // reaches it first.
        val completionClaimed = AtomicBoolean(false)
        val job = scope.launch {
            val bmp = try {
                loadTransformed(
                    context = context.applicationContext,
                    url = clean,
                    targetDp = targetDp,
                    shape = Shape.Rounded(radiusPx),
                    attempts = 1
                )
            } catch (_: CancellationException) {
                // Cancellation is not recorded as a failure, so the key can be tried again right
                // away.
                if (completionClaimed.compareAndSet(false, true)) {
                    finishLoad(cacheKey, null, isPreload = true, markFailed = false)
                }
                return@launch
            } catch (e: Throwable) {
                if (completionClaimed.compareAndSet(false, true)) {
                    finishLoad(cacheKey, null, isPreload = true, markFailed = true)
                }
                throw e
            }
            if (completionClaimed.compareAndSet(false, true)) {
                finishLoad(cacheKey, bmp, isPreload = true, markFailed = true)
            }
        }
        // Runs even when the coroutine is cancelled before its body starts; without it the key
        // would stay in loadingKeys and the preload count would never drop, blocking later loads
        // of that key.
        job.invokeOnCompletion {
            if (completionClaimed.compareAndSet(false, true)) {
                abandonLoad(cacheKey, isPreload = true)
            }
        }
    }

    /**
     * Binds a rounded image to a view; a URL that fails normalization becomes blank, and load
     * turns that into a cleared view.
     */
    fun loadRounded(
        context: Context,
        scope: CoroutineScope,
        url: String,
        view: ImageView,
        radiusPx: Int,
        targetDp: Int,
        onLoaded: (() -> Unit)? = null
    ) {
        val clean = normalizeImageUrl(url).orEmpty()
        load(
            context = context,
            scope = scope,
            url = clean,
            view = view,
            cacheKey = roundedKey(clean, targetDp, radiusPx),
            targetDp = targetDp,
            shape = Shape.Rounded(radiusPx),
            onLoaded = onLoaded
        )
    }

    /**
     * Same as loadRounded with a centered circular crop keyed by circleKey.
     */
    fun loadCircle(
        context: Context,
        scope: CoroutineScope,
        url: String,
        view: ImageView,
        targetDp: Int,
        onLoaded: (() -> Unit)? = null
    ) {
        val clean = normalizeImageUrl(url).orEmpty()
        load(
            context = context,
            scope = scope,
            url = clean,
            view = view,
            cacheKey = circleKey(clean, targetDp),
            targetDp = targetDp,
            shape = Shape.Circle,
            onLoaded = onLoaded
        )
    }

    /**
     * Returns the bitmap instead of binding a view: it answers from memory, returns null for
     * recently failed keys, and otherwise loads with two attempts and stores the result in the
     * memory cache or the failure map. It does not consult loadingKeys or pendingTargets, so it
     * runs its own load even while a view load for the same key is in flight.
     */
    suspend fun loadRoundedBitmap(context: Context, url: String, radiusPx: Int, targetDp: Int): Bitmap? {
        val clean = normalizeImageUrl(url) ?: return null
        val cacheKey = roundedKey(clean, targetDp, radiusPx)
        synchronized(lock) {
            if (isFailureFreshLocked(cacheKey)) return null
            memoryCache[cacheKey]?.let { return it }
        }
        val bmp = loadTransformed(
            context = context.applicationContext,
            url = clean,
            targetDp = targetDp,
            shape = Shape.Rounded(radiusPx),
            attempts = 2
        )
        synchronized(lock) {
            if (bmp != null) {
                failedKeys.remove(cacheKey)
                putMemoryLocked(cacheKey, bmp)
            } else {
                markLoadFailedLocked(cacheKey)
            }
        }
        return bmp
    }

    /**
     * Circle counterpart of loadRoundedBitmap, with the same order of checks.
     */
    suspend fun loadCircleBitmap(context: Context, url: String, targetDp: Int): Bitmap? {
        val clean = normalizeImageUrl(url) ?: return null
        val cacheKey = circleKey(clean, targetDp)
        synchronized(lock) {
            if (isFailureFreshLocked(cacheKey)) return null
            memoryCache[cacheKey]?.let { return it }
        }
        val bmp = loadTransformed(
            context = context.applicationContext,
            url = clean,
            targetDp = targetDp,
            shape = Shape.Circle,
            attempts = 2
        )
        synchronized(lock) {
            if (bmp != null) {
                failedKeys.remove(cacheKey)
                putMemoryLocked(cacheKey, bmp)
            } else {
                markLoadFailedLocked(cacheKey)
            }
        }
        return bmp
    }

    /**
     * Shared view path: tags the view, answers from memory when possible, and otherwise registers
     * the view as a waiter, launching a load only if none is already running for this key.
     */
    private fun load(
        context: Context,
        scope: CoroutineScope,
        url: String,
        view: ImageView,
        cacheKey: String,
        targetDp: Int,
        shape: Shape,
        onLoaded: (() -> Unit)?
    ) {
        val clean = url.trim()
        // Set before every early return. finishLoad updates a view only while its tag still equals
        // this key, so a view reused for another image ignores the older result.
        view.tag = cacheKey

        // Blank or unsupported input clears the view instead of leaving a previous image in it.
        if (clean.isBlank() || !isSupportedImageUrl(clean)) {
            clearImageSafely(view)
            return
        }

        val cached = synchronized(lock) {
            // A key that failed within the last five minutes is not retried, and the view is
            // cleared.
            if (isFailureFreshLocked(cacheKey)) {
                clearImageSafely(view)
                return
            }
            memoryCache[cacheKey]
        }
        // A memory hit is shown without a fade, and onLoaded runs at once on the caller's thread.
        if (cached != null) {
            setImageBitmapImmediate(view, cached)
            onLoaded?.invoke()
            return
        }

        val shouldLaunch = synchronized(lock) {
            // The waiter is added even when a load is already running, so all views asking for one
            // key are served by a single load.
            pendingTargets.getOrPut(cacheKey) { ArrayList() }.add(
                PendingTarget(WeakReference(view), onLoaded)
            )
            if (loadingKeys.contains(cacheKey)) {
                false
            } else {
                loadingKeys.add(cacheKey)
                true
            }
        }
        if (!shouldLaunch) return

        // Same once-only completion guard as in preloadRounded.
        val completionClaimed = AtomicBoolean(false)
        val job = scope.launch {
            val bmp = try {
                loadTransformed(
                    context = context.applicationContext,
                    url = clean,
                    targetDp = targetDp,
                    shape = shape,
                    attempts = 2
                )
            } catch (_: CancellationException) {
                if (completionClaimed.compareAndSet(false, true)) {
                    finishLoad(cacheKey, null, isPreload = false, markFailed = false)
                }
                return@launch
            } catch (_: Throwable) {
                if (completionClaimed.compareAndSet(false, true)) {
                    finishLoad(cacheKey, null, isPreload = false, markFailed = true)
                }
                return@launch
            }
            if (completionClaimed.compareAndSet(false, true)) {
                finishLoad(cacheKey, bmp, isPreload = false, markFailed = true)
            }
        }
        // Covers cancellation before the body runs, releasing the key and dropping its waiters
        // without touching their views.
        job.invokeOnCompletion {
            if (completionClaimed.compareAndSet(false, true)) {
                abandonLoad(cacheKey, isPreload = false)
            }
        }
    }


    private fun setImageBitmapImmediate(view: ImageView, bitmap: Bitmap) {
        view.animate().cancel()
        view.alpha = 1f
        view.setImageBitmap(bitmap)
    }

    /**
     * Fades only when the view is visible and already shows something, so a first image appears at
     * once; the fade runs from 0.84 to full opacity over 165 ms.
     */
    private fun setImageBitmapWithSoftFade(view: ImageView, bitmap: Bitmap) {
        val shouldFade = view.isShown && view.drawable != null
        // Cancels any running fade first, so an older animation cannot hold alpha below 1 after
        // this image is set.
        view.animate().cancel()
        view.setImageBitmap(bitmap)
        if (!shouldFade) {
            view.alpha = 1f
            return
        }
        view.alpha = 0.84f
        view.animate()
            .alpha(1f)
            .setDuration(165L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Also resets alpha, since a cancelled fade may have left the view partly transparent.
     */
    private fun clearImageSafely(view: ImageView) {
        view.animate().cancel()
        view.alpha = 1f
        view.setImageDrawable(null)
    }

    /**
     * When the key already held a different bitmap, its bytes are subtracted before the new ones
     * are added; then both limits are enforced.
     */
    private fun putMemoryLocked(cacheKey: String, bitmap: Bitmap) {
        val old = memoryCache.put(cacheKey, bitmap)
        if (old != null && old !== bitmap) {
            memoryBytes -= bitmapByteCount(old)
        }
        memoryBytes += bitmapByteCount(bitmap)
        trimMemoryLocked()
    }

    /**
     * Evicts from the least recently used end until both the item and byte limits hold; evicted
     * bitmaps are only dropped from the map, not recycled. The clamp stops the running total from
     * going negative.
     */
    private fun trimMemoryLocked() {
        val iterator = memoryCache.entries.iterator()
        while ((memoryCache.size > MAX_MEMORY_ITEMS || memoryBytes > MAX_MEMORY_BYTES) && iterator.hasNext()) {
            val next = iterator.next()
            memoryBytes -= bitmapByteCount(next.value)
            iterator.remove()
        }
        if (memoryBytes < 0L) memoryBytes = 0L
    }

    /**
     * Trims toward a share of the normal limits. For fraction 0.5 that is 55 items and 12 MiB. Any
     * positive fraction keeps a budget of at least one item and one byte, and zero empties the
     * map.
     */
    private fun trimMemoryToFractionLocked(fraction: Float) {
        val safeFraction = fraction.coerceIn(0f, 1f)
        val targetItems = (MAX_MEMORY_ITEMS * safeFraction).toInt().coerceAtLeast(if (safeFraction > 0f) 1 else 0)
        val targetBytes = (safeFraction * MAX_MEMORY_BYTES.toDouble()).toLong().coerceAtLeast(if (safeFraction > 0f) 1L else 0L)
        val iterator = memoryCache.entries.iterator()
        while ((memoryCache.size > targetItems || memoryBytes > targetBytes) && iterator.hasNext()) {
            val next = iterator.next()
            memoryBytes -= bitmapByteCount(next.value)
            iterator.remove()
        }
        if (memoryBytes < 0L) memoryBytes = 0L
    }

    private fun clearMemoryLocked() {
        memoryCache.clear()
        memoryBytes = 0L
    }

    /**
     * allocationByteCount covers the whole allocation; if reading it throws, rowBytes times height
     * is used instead. For example, a 200 px wide RGB_565 bitmap has 400 bytes per row, so 200
     * rows give 80,000 bytes.
     */
    private fun bitmapByteCount(bitmap: Bitmap): Long {
        return runCatching { bitmap.allocationByteCount.toLong() }
            .getOrElse { (bitmap.rowBytes.toLong() * bitmap.height.toLong()).coerceAtLeast(0L) }
    }

    /**
     * Releases a key whose coroutine ended without finishLoad. Waiters are dropped without any
     * change to their views, and no failure is recorded.
     */
    private fun abandonLoad(cacheKey: String, isPreload: Boolean = false) {
        synchronized(lock) {
            loadingKeys.remove(cacheKey)
            if (isPreload) preloadInFlight = (preloadInFlight - 1).coerceAtLeast(0)
            pendingTargets.remove(cacheKey)
        }
    }

    /**
     * Under the lock it caches the bitmap and clears any old failure, or marks a failure unless
     * markFailed is false, then releases the key and takes the waiters. Views are updated outside
     * the lock. A waiter whose view was collected or retagged is skipped, and onLoaded is called
     * only on success.
     */
    private fun finishLoad(cacheKey: String, bitmap: Bitmap?, isPreload: Boolean = false, markFailed: Boolean = true) {
        val targets = synchronized(lock) {
            if (bitmap != null) {
                failedKeys.remove(cacheKey)
                putMemoryLocked(cacheKey, bitmap)
            } else if (markFailed) {
                markLoadFailedLocked(cacheKey)
            }
            loadingKeys.remove(cacheKey)
            if (isPreload) preloadInFlight = (preloadInFlight - 1).coerceAtLeast(0)
            pendingTargets.remove(cacheKey).orEmpty()
        }
        if (targets.isEmpty()) return

        val runUiUpdates = {
            targets.forEach { target ->
                val targetView = target.viewRef.get() ?: return@forEach
                if (targetView.tag == cacheKey) {
                    if (bitmap != null) {
                        setImageBitmapWithSoftFade(targetView, bitmap)
                        target.onLoaded?.invoke()
                    } else {
                        clearImageSafely(targetView)
                    }
                }
            }
        }
        // Views must be touched on the main thread, and the launching scope may run this
        // completion on any dispatcher.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runUiUpdates()
        } else {
            mainHandler.post { runUiUpdates() }
        }
    }

    /**
     * Reads the bytes, decodes them scaled toward a square of targetDp converted to pixels, then
     * clips them to the shape. It runs on the IO dispatcher and holds one of three permits through
     * the read, decode and clip, so at most three of these run at once.
     */
    private suspend fun loadTransformed(
        context: Context,
        url: String,
        targetDp: Int,
        shape: Shape,
        attempts: Int
    ): Bitmap? = withContext(Dispatchers.IO) {
        semaphore.withPermit {
            val targetPx = context.dp(targetDp)
            val bytes = getBytesWithRetry(context, url, attempts) ?: return@withPermit null
            val source = decodeScaled(bytes, targetPx, targetPx) ?: return@withPermit null

            when (shape) {
                is Shape.Rounded -> roundBitmap(source, shape.radiusPx.toFloat()).also {
                    // The source is recycled only when a new bitmap was made. roundBitmap and
                    // circleBitmap return the source itself when they skip the clip or run out of
                    // memory, and that bitmap is then the result.
                    if (it !== source) source.recycle()
                }
                Shape.Circle -> circleBitmap(source).also {
                    if (it !== source) source.recycle()
                }
            }
        }
    }

    /**
     * Tries up to attempts times, and at least once, waiting 350 ms between tries but not after
     * the last. With attempts 2 the sequence is: try, pause 350 ms, try, then return null.
     */
    private suspend fun getBytesWithRetry(context: Context, url: String, attempts: Int): ByteArray? {
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            getBytes(context, url)?.let { return it }
            if (attempt < attempts - 1) {
                delay(350L)
            }
        }
        return null
    }

    /**
     * Sources are tried in order: local file or content URI, then the disk cache, then the
     * network. Downloaded bytes are written to disk only when a bounds-only decode finds positive
     * dimensions, so bodies that do not decode as images are returned for this attempt but never
     * cached.
     */
    private fun getBytes(context: Context, url: String): ByteArray? {
        readLocalBytes(context, url)?.let { return it }
        readFromDisk(context, url)?.let { return it }
        val downloaded = downloadBytes(url) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(downloaded, 0, downloaded.size, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) writeToDisk(context, url, downloaded)
        return downloaded
    }

    /**
     * Oversized entries are deleted instead of read. A hit refreshes the file's modification time,
     * which pruneDiskCache uses as its recency order.
     */
    private fun readFromDisk(context: Context, url: String): ByteArray? = try {
        val file = cacheFile(context, url)
        if (!file.exists() || file.length() <= 0L) {
            null
        } else if (file.length() > MAX_IMAGE_DOWNLOAD_BYTES) {
            file.delete()
            null
        } else {
            file.setLastModified(System.currentTimeMillis())
            file.readBytes()
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Writes to a .tmp sibling and renames it onto the target, so on a successful rename the
     * target appears only when complete. If the rename fails, the temp file is copied over the
     * target and then deleted. Every error is swallowed because the caller already holds the
     * bytes.
     */
    private fun writeToDisk(context: Context, url: String, bytes: ByteArray) { try {
        val dir = cacheDir(context)
        if (!dir.exists()) dir.mkdirs()
        val file = cacheFile(context, url)
        val parent = file.parentFile ?: return
        if (bytes.size.toLong() > MAX_IMAGE_DOWNLOAD_BYTES) return
        val tmp = File(parent, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        file.setLastModified(System.currentTimeMillis())
        // Each successful write counts toward the next prune.
        pruneDiskCacheIfNeeded(dir)
    } catch (_: Throwable) {
    } }

    private fun readLocalBytes(context: Context, url: String): ByteArray? = try {
        when {
            url.startsWith("file://", ignoreCase = true) -> {
                val path = Uri.parse(url).path ?: return null
                File(path).takeIf { it.exists() && it.length() in 1..MAX_IMAGE_DOWNLOAD_BYTES }?.readBytes()
            }
            url.startsWith("content://", ignoreCase = true) -> {
                context.contentResolver.openInputStream(Uri.parse(url))?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        total += read
                        if (total > MAX_IMAGE_DOWNLOAD_BYTES) return null
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
            url.startsWith("/") -> {
                File(url).takeIf { it.exists() && it.length() in 1..MAX_IMAGE_DOWNLOAD_BYTES }?.readBytes()
            }
            else -> null
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Only https is fetched. A non-2xx status or a declared length above 8 MiB gives null; an
     * unknown length (-1) passes, and the streamed total is checked instead. Any exception gives
     * null, and the connection is disconnected in every case.
     */
    private fun downloadBytes(url: String): ByteArray? {
        if (!isNetworkImageUrl(url)) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            val declaredLength = conn.contentLengthLong
            if (declaredLength > MAX_IMAGE_DOWNLOAD_BYTES) return null
            conn.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                    if (total > MAX_IMAGE_DOWNLOAD_BYTES) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } catch (_: Throwable) {
            null
        } finally {
            conn?.disconnect()
        }
    }


    /**
     * True while the last failure is under five minutes old. An expired entry is removed as a side
     * effect, and the lookup moves the entry to the recent end of the access order.
     */
    private fun isFailureFreshLocked(cacheKey: String): Boolean {
        val failedAt = failedKeys[cacheKey] ?: return false
        val fresh = System.currentTimeMillis() - failedAt < FAILED_IMAGE_RETRY_AFTER_MS
        if (!fresh) failedKeys.remove(cacheKey)
        return fresh
    }

    /**
     * Records or refreshes the failure time, then evicts the least recently touched entries until
     * at most 160 remain.
     */
    private fun markLoadFailedLocked(cacheKey: String) {
        failedKeys[cacheKey] = System.currentTimeMillis()
        while (failedKeys.size > MAX_FAILED_KEYS) {
            val iterator = failedKeys.entries.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            } else {
                break
            }
        }
    }

    private fun normalizeImageUrl(url: String): String? {
        val clean = url.trim()
        if (clean.isBlank()) return null
        return when {
            clean.startsWith("https://", ignoreCase = true) -> clean
            clean.startsWith("file://", ignoreCase = true) -> clean
            clean.startsWith("content://", ignoreCase = true) -> clean
            clean.startsWith("/") -> clean
            // http:// допускается только для своего домена и переводится на https://
            clean.startsWith("http://", ignoreCase = true) -> {
                // A parse failure yields an empty host, which matches neither test.
                val host = runCatching { Uri.parse(clean).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
                if (host == "media-app.example" || host.endsWith(".media-app.example")) {
                    "https://" + clean.substringAfter("://")
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private fun isSupportedImageUrl(url: String): Boolean = normalizeImageUrl(url) != null

    /**
     * Only https counts as network, because normalizeImageUrl has already rewritten the accepted
     * http case.
     */
    private fun isNetworkImageUrl(url: String): Boolean = url.startsWith("https://", ignoreCase = true)

    /**
     * A bounds-only pass reads the size without allocating pixels. The real decode then uses a
     * power-of-two sample size and RGB_565, which takes 2 bytes per pixel instead of 4 and has no
     * alpha. Undecodable bytes leave outWidth and outHeight at -1, giving sample size 1, and the
     * second decode returns null.
     */
    private fun decodeScaled(bytes: ByteArray, targetW: Int, targetH: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, targetW, targetH)
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /**
     * Doubles the sample size while halving again would still leave both sides at or above the
     * target, so a larger source decodes no smaller than the target. Example: 2000 x 1500 toward
     * 300 x 300 passes at 1000 and 750, then at 500 and 375, then stops at 250, giving 4 and a 500
     * x 375 decode.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Returns the source unchanged for a radius of 0.5 px or less. Otherwise it draws the source
     * into a new ARGB_8888 bitmap through a rounded-rectangle clip, so the corners stay
     * transparent. If that allocation runs out of memory, the memory cache is cleared and the
     * unrounded source is returned.
     */
    private fun roundBitmap(src: Bitmap, radius: Float): Bitmap {
        if (radius <= 0.5f) return src
        val out = try {
            Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        } catch (err: OutOfMemoryError) {
            onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            return src
        }
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, src.width.toFloat(), src.height.toFloat())
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        canvas.clipPath(path)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /**
     * Crops the centered square from the source (400 x 300 gives size 300 at x 50, y 0), then
     * draws it through a circular clip into a new ARGB_8888 bitmap and recycles the intermediate
     * square. On OutOfMemoryError the memory cache is cleared and the uncropped source is
     * returned.
     */
    private fun circleBitmap(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val x = (src.width - size) / 2
        val y = (src.height - size) / 2
        var square = src
        val out = try {
            square = if (src.width == size && src.height == size) src else Bitmap.createBitmap(src, x, y, size, size)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        } catch (err: OutOfMemoryError) {
            if (square !== src) square.recycle()
            onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            return src
        }
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path().apply { addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW) }
        canvas.clipPath(path)
        canvas.drawBitmap(square, 0f, 0f, paint)
        if (square !== src) square.recycle()
        return out
    }

    /**
     * Counts writes under the lock and prunes after 35 writes, or after more than 5 writes once
     * over 20 s have passed since the last prune; for example, 6 writes at 21 s prune. Resetting
     * the counters inside the same lock block lets only one writer claim a given prune.
     */
    private fun pruneDiskCacheIfNeeded(dir: File) {
        val now = System.currentTimeMillis()
        val shouldPrune = synchronized(lock) {
            writesSinceLastPrune += 1
            val byCount = writesSinceLastPrune >= PRUNE_INTERVAL_WRITES
            val byTime = now - lastPruneAtMs > MIN_PRUNE_INTERVAL_MS && writesSinceLastPrune > 5
            if (byCount || byTime) {
                writesSinceLastPrune = 0
                lastPruneAtMs = now
                true
            } else {
                false
            }
        }
        if (!shouldPrune) return
        pruneDiskCache(dir)
    }

    /**
     * Deletes the oldest-modified files first until the directory is at or under 80 MiB. A failed
     * delete leaves its size in the total, and files whose length cannot be read count as zero.
     */
    private fun pruneDiskCache(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty().sortedByDescending { it.lastModified() }
        var total = files.sumOf { runCatching { it.length() }.getOrDefault(0L) }
        for (file in files.asReversed()) {
            if (total <= MAX_DISK_BYTES) break
            val size = runCatching { file.length() }.getOrDefault(0L)
            if (file.delete()) total -= size
        }
    }

    private fun roundedKey(url: String, targetDp: Int, radiusPx: Int) = "$url|$targetDp|$radiusPx"
    private fun circleKey(url: String, targetDp: Int) = "$url|$targetDp|circle"

    private fun cacheDir(context: Context): File = File(context.cacheDir, CACHE_DIR_NAME)
    /**
     * Disk entries hold raw source bytes keyed by URL only, so every size and shape of one URL
     * shares a file.
     */
    private fun cacheFile(context: Context, url: String): File = File(cacheDir(context), sha256(url))

    /**
     * Rounds down and never returns less than 1; for example, 48 dp at density 2.75 gives 132 px.
     */
    private fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /**
     * Produces a 64-character lowercase hex name, so any URL maps to a flat file name with no path
     * separators.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
    }
}
