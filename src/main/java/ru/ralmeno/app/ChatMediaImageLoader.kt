/*
 * Fetches chat images and video frames and turns them into size-limited bitmaps or animated
 * drawables. Each public load first normalizes the URL, clamps the target size and builds a cache
 * key grouped by size bucket and owner. The key then goes to loadBitmap, which checks a weighted
 * LRU cache and lets all callers asking for the same key share one decode. Bytes come from
 * downloadImageSingleFlight, which shares one fetch per owner and URL and tries local files, then
 * the message disk cache, then HTTP, with a short cooldown per identity after a failed request.
 * inFlightLock guards both in-flight maps and the cooldown map, and decodeSemaphore limits
 * decoding to three at a time.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Whatever memoryBudgetBytes is passed, it is clamped to 8–24 MiB before the cache uses it.
 * maxDownloadBytes caps network reads, disk-cache reads and writes, and local file reads alike.
 */
class ChatMediaImageLoader(
    memoryBudgetBytes: Long = defaultMemoryBudgetBytes(),
    private val maxDownloadBytes: Long = MAX_IMAGE_DOWNLOAD_BYTES,
    localMediaRoot: File? = null,
    additionalLocalMediaRoots: Collection<File> = emptyList(),
    private val messageDiskCache: ChatMessageMediaDiskCache? = null,
    private val staticMediaRecyclerDiagnostics: ChatStaticMediaRecyclerDiagnostics? = null
) {
    /**
     * Each root is resolved to its canonical form once, at construction. A root whose canonical
     * path cannot be resolved is dropped, and duplicate paths are merged. An empty list makes
     * every file URL fail normalizeUrl.
     */
    private val localMediaRoots = listOfNotNull(localMediaRoot)
        .plus(additionalLocalMediaRoots)
        .mapNotNull { root -> runCatching { root.canonicalFile }.getOrNull() }
        .distinctBy { it.path }
    /**
     * width and height are the intended display size. For BitmapImage they default to the bitmap's
     * own size. For DrawableImage they are the fitted size, which the pre-P path does not apply to
     * the drawable itself.
     */
    sealed class DecodedImage {
        abstract val width: Int
        abstract val height: Int

        data class BitmapImage(
            val bitmap: Bitmap,
            override val width: Int = bitmap.width,
            override val height: Int = bitmap.height
        ) : DecodedImage()

        data class DrawableImage(
            val drawable: Drawable,
            override val width: Int,
            override val height: Int
        ) : DecodedImage()
    }

    /**
     * Holds at most 48 bitmaps, weighted by bitmapByteCount. Only non-null static results are
     * stored; animated drawables are never cached here.
     */
    private val bitmapCache = ChatBoundedLruCache<String, Bitmap>(
        maxEntries = MAX_MEMORY_ITEMS,
        maxWeight = memoryBudgetBytes.coerceIn(MIN_MEMORY_BUDGET_BYTES, MAX_MEMORY_BUDGET_BYTES),
        weightOf = { bitmap -> bitmapByteCount(bitmap) }
    )
    /**
     * Shared work runs here rather than in the caller's scope, so a caller that is cancelled while
     * awaiting does not cancel the decode or download for other callers. SupervisorJob keeps one
     * failed child from cancelling its siblings; only clear() cancels entries.
     */
    private val singleFlightScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlightLock = Any()
    /**
     * Keyed by cache key, so two different target buckets for the same URL decode separately.
     */
    private val inFlightBitmaps = HashMap<String, Deferred<Bitmap?>>()
    /**
     * Keyed by downloadIdentityKey, which has no size part, so one fetch serves every target size
     * of the same owner and URL.
     */
    private val inFlightDownloads = HashMap<String, Deferred<DownloadedImage?>>()
    // Access-ordered so the least recently touched identity is evicted first.
    private val networkFailureCooldownUntilMs = LinkedHashMap<String, Long>(64, 0.75f, true)
    /**
     * The permit covers everything a loadBitmap producer does. When the producer also downloads,
     * as in the static and preview paths, the network time counts against the three permits too.
     */
    private val decodeSemaphore = Semaphore(MAX_CONCURRENT_DECODES)

    fun requestKey(
        rawUrl: String,
        targetWidthPx: Int,
        targetHeightPx: Int,
        animated: Boolean,
        ownerAppUserId: Long = 0L
    ): String {
        val cleanUrl = normalizeUrl(rawUrl).orEmpty()
        return buildCacheKey(
            normalizedUrl = cleanUrl,
            width = targetWidthPx,
            height = targetHeightPx,
            kind = if (animated) "animated" else "static",
            ownerAppUserId = ownerAppUserId
        )
    }

    /**
     * Returns the first frame as a bitmap only when the URL looks like a GIF or WebP and the
     * downloaded bytes confirm animation. Otherwise it returns null, and null is not cached, so
     * the next call tries again. The owner is clamped to zero or above before it goes into the
     * key.
     */
    suspend fun loadAnimatedRecyclerPreview(
        rawUrl: String,
        targetWidthPx: Int,
        targetHeightPx: Int,
        cacheRequest: ChatMessageMediaCacheRequest? = null
    ): Bitmap? {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return null
        if (!isAnimatedImageCandidateUrl(normalizedUrl)) return null
        val width = targetWidthPx.sanitizeTarget()
        val height = targetHeightPx.sanitizeTarget()
        val cacheKey = buildCacheKey(
            normalizedUrl = normalizedUrl,
            width = width,
            height = height,
            kind = "animated_preview",
            ownerAppUserId = cacheRequest?.ownerAppUserId?.coerceAtLeast(0L) ?: 0L
        )
        return loadBitmap(cacheKey) {
            val downloaded = downloadImageSingleFlight(normalizedUrl, cacheRequest) ?: return@loadBitmap null
            // Bytes that are not animated give null here, not a still image, even though they were
            // fetched.
            if (!isAnimatedImage(downloaded.bytes, downloaded.contentType)) return@loadBitmap null
            decodeStatic(downloaded.bytes, downloaded.contentType, width, height)
        }
    }

    /**
     * Takes the plain static path when animation is not allowed or the URL does not look animated.
     * Otherwise it downloads first and lets the bytes decide between an animated drawable and a
     * static bitmap.
     */
    suspend fun loadImage(
        rawUrl: String,
        targetWidthPx: Int,
        targetHeightPx: Int,
        allowAnimated: Boolean,
        cacheRequest: ChatMessageMediaCacheRequest? = null
    ): DecodedImage? {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return null
        val width = targetWidthPx.sanitizeTarget()
        val height = targetHeightPx.sanitizeTarget()
        val cacheKey = buildCacheKey(normalizedUrl, width, height, "bitmap", cacheRequest?.ownerAppUserId ?: 0L)
        if (!allowAnimated || !isAnimatedImageCandidateUrl(normalizedUrl)) {
            return loadBitmap(cacheKey) {
                val downloaded = downloadImageSingleFlight(normalizedUrl, cacheRequest) ?: return@loadBitmap null
                decodeStatic(downloaded.bytes, downloaded.contentType, width, height)
            }?.let { DecodedImage.BitmapImage(it) }
        }

        // Both branches share the "bitmap" key. A bitmap cached by an earlier static load of the
        // same URL and bucket is therefore returned here, and no animated decode is attempted.
        bitmapCache.get(cacheKey)?.let { return DecodedImage.BitmapImage(it) }
        // Unlike the static branch, this download runs outside the decode semaphore. Only
        // loadAnimated and the fallback decode take a permit.
        val downloaded = withContext(Dispatchers.IO) {
            downloadImageSingleFlight(normalizedUrl, cacheRequest)
        } ?: return null
        return if (isAnimatedImage(downloaded.bytes, downloaded.contentType)) {
            // Falls back to a static first frame when the animated decode fails.
            loadAnimated(downloaded, width, height) ?: loadBitmap(cacheKey) {
                decodeStatic(downloaded.bytes, downloaded.contentType, width, height)
            }?.let { DecodedImage.BitmapImage(it) }
        } else {
            loadBitmap(cacheKey) {
                decodeStatic(downloaded.bytes, downloaded.contentType, width, height)
            }?.let { DecodedImage.BitmapImage(it) }
        }
    }

    /**
     * Decodes from the disk-cached copy when resolveVideo returns one, and from the network URL
     * otherwise. The key is always built from the network URL, so a cached poster is reused
     * whichever source produced it.
     */
    suspend fun loadVideoPreview(
        rawUrl: String,
        targetWidthPx: Int,
        targetHeightPx: Int,
        cacheRequest: ChatMessageMediaCacheRequest? = null
    ): DecodedImage.BitmapImage? {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return null
        val width = targetWidthPx.sanitizeTarget()
        val height = targetHeightPx.sanitizeTarget()
        val sourceUrl = messageDiskCache
            ?.resolveVideo(cacheRequest, normalizedUrl)
            ?.uriString
            ?: normalizedUrl
        val cacheKey = buildCacheKey(
            normalizedUrl = normalizedUrl,
            width = width,
            height = height,
            kind = "video_visible_v2",
            ownerAppUserId = cacheRequest?.ownerAppUserId ?: 0L
        )
        return loadBitmap(cacheKey) { decodeVideoFrame(sourceUrl, width, height) }?.let {
            DecodedImage.BitmapImage(it)
        }
    }

    /**
     * File URLs are only checked for being readable and valid; nothing is cached for them. Network
     * prefetch needs allowDiskCache set to true. It fetches the bytes but does not decode them or
     * put them in the bitmap cache.
     */
    suspend fun prefetchImage(
        rawUrl: String,
        cacheRequest: ChatMessageMediaCacheRequest?
    ): Boolean {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return false
        val isFileUrl = runCatching {
            URL(normalizedUrl).protocol.equals("file", ignoreCase = true)
        }.getOrDefault(false)
        if (isFileUrl) return readLocalImage(normalizedUrl) != null
        if (cacheRequest?.allowDiskCache != true) return false
        return downloadImageSingleFlight(normalizedUrl, cacheRequest) != null
    }

    /**
     * Returns false when no disk cache was supplied or the cache request does not allow disk
     * caching.
     */
    suspend fun prefetchVideo(
        rawUrl: String,
        cacheRequest: ChatMessageMediaCacheRequest?
    ): Boolean {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return false
        if (cacheRequest?.allowDiskCache != true) return false
        return messageDiskCache?.resolveVideo(cacheRequest, normalizedUrl) != null
    }

    /**
     * Purging drops every cached bitmap. Otherwise the cache is trimmed with fraction 0.35, the
     * same as trim levels 40–59.
     */
    fun onTargetChanged(purgeMemory: Boolean = false) {
        if (purgeMemory) bitmapCache.clear() else bitmapCache.trimToFraction(0.35f)
    }

    /**
     * Levels are compared as numbers. 80 and above clears the cache, and 10 through 39 all trim
     * with 0.5. A level below 10, such as 5, leaves the cache untouched.
     */
    fun onTrimMemory(level: Int) {
        when {
            level >= 80 -> bitmapCache.clear()
            level >= 60 -> bitmapCache.trimToFraction(0.2f)
            level >= 40 -> bitmapCache.trimToFraction(0.35f)
            level >= 20 -> bitmapCache.trimToFraction(0.5f)
            level >= 10 -> bitmapCache.trimToFraction(0.5f)
        }
    }

    fun clear() {
        bitmapCache.clear()
        // The jobs are copied and the map emptied under the lock, and cancelled only after the
        // lock is released. Their completion handlers then find the slot empty and remove nothing.
        // Callers still awaiting a cancelled job get CancellationException, which both
        // single-flight methods rethrow.
        val pending = synchronized(inFlightLock) {
            val values = inFlightBitmaps.values.toList()
            inFlightBitmaps.clear()
            values
        }
        pending.forEach { it.cancel() }
        val pendingDownloads = synchronized(inFlightLock) {
            val values = inFlightDownloads.values.toList()
            inFlightDownloads.clear()
            // Pending cooldowns are dropped too, so the next request for any identity goes to the
            // network without waiting.
            networkFailureCooldownUntilMs.clear()
            values
        }
        pendingDownloads.forEach { it.cancel() }
    }

    @VisibleForTesting
    internal fun cachedBytesForTest(): Long = bitmapCache.weight()

    @VisibleForTesting
    internal fun cachedItemsForTest(): Int = bitmapCache.size()

    // Concurrent requests for the same key share one decode.
    private suspend fun loadBitmap(
        cacheKey: String,
        producer: suspend () -> Bitmap?
    ): Bitmap? {
        // Fast path without taking the lock. A hit is counted as a memory hit in diagnostics.
        bitmapCache.get(cacheKey)?.let { cached ->
            staticMediaRecyclerDiagnostics?.recordBitmapMemoryHit()
            return cached
        }
        var joinedExisting = false
        val deferred = synchronized(inFlightLock) {
            // Checked again under the lock, because another caller's job may have stored the
            // bitmap between the first check and taking the lock. The return leaves loadBitmap
            // directly, since synchronized is inline.
            bitmapCache.get(cacheKey)?.let { cached ->
                staticMediaRecyclerDiagnostics?.recordBitmapMemoryHit()
                return cached
            }
            val existing = inFlightBitmaps[cacheKey]
            if (existing != null) {
                joinedExisting = true
                existing
            } else {
                // Started lazily so the entry is in the map and its completion handler is attached
                // before any work runs. The producer of the caller that creates the job is the one
                // used; producers passed by callers who join are ignored.
                singleFlightScope.async(start = CoroutineStart.LAZY) {
                    decodeSemaphore.withPermit {
                        producer()
                    }?.also { bitmap -> bitmapCache.put(cacheKey, bitmap) }
                }.also { owned ->
                    inFlightBitmaps[cacheKey] = owned
                    owned.invokeOnCompletion {
                        synchronized(inFlightLock) {
                            // The identity check matters after clear(): by then the slot may hold
                            // a newer job for the same key, and this handler must not remove it.
                            if (inFlightBitmaps[cacheKey] === owned) {
                                inFlightBitmaps.remove(cacheKey)
                            }
                        }
                    }
                }
            }
        }
        if (joinedExisting) staticMediaRecyclerDiagnostics?.recordBitmapSingleFlightJoin()
        // Starting an already started job does nothing, so both the creator and any joiner can
        // call it.
        deferred.start()
        return try {
            deferred.await()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun loadAnimated(
        downloaded: DownloadedImage,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): DecodedImage? = withContext(Dispatchers.IO) {
        decodeSemaphore.withPermit {
            // This 12 MiB cap is lower than the 16 MiB download cap. A 14 MiB GIF therefore
            // downloads but falls back to a static first frame.
            if (downloaded.bytes.size > MAX_ANIMATED_DOWNLOAD_BYTES) return@withPermit null
            decodeAnimated(downloaded.bytes, downloaded.contentType, targetWidthPx, targetHeightPx)
        }
    }

    // Concurrent downloads of the same owner and URL share one request.
    private suspend fun downloadImageSingleFlight(
        url: String,
        cacheRequest: ChatMessageMediaCacheRequest?
    ): DownloadedImage? {
        val identityKey = downloadIdentityKey(
            ownerAppUserId = cacheRequest?.ownerAppUserId ?: 0L,
            normalizedUrl = url
        )
        var joinedExisting = false
        val deferred = synchronized(inFlightLock) {
            val existing = inFlightDownloads[identityKey]
            if (existing != null) {
                joinedExisting = true
                existing
            } else {
                singleFlightScope.async(start = CoroutineStart.LAZY) {
                    downloadImage(url, cacheRequest)
                }.also { owned ->
                    inFlightDownloads[identityKey] = owned
                    owned.invokeOnCompletion {
                        synchronized(inFlightLock) {
                            if (inFlightDownloads[identityKey] === owned) {
                                inFlightDownloads.remove(identityKey)
                            }
                        }
                    }
                }
            }
        }
        if (joinedExisting) staticMediaRecyclerDiagnostics?.recordDownloadSingleFlightJoin()
        deferred.start()
        return try {
            deferred.await()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Sources are tried in a fixed order: a local file, then the disk cache, then any pending
     * failure cooldown, then HTTP. A disk hit also clears a stale cooldown for the identity.
     */
    private suspend fun downloadImage(
        url: String,
        cacheRequest: ChatMessageMediaCacheRequest?
    ): DownloadedImage? {
        val ownerAppUserId = cacheRequest?.ownerAppUserId?.coerceAtLeast(0L) ?: 0L
        val isFileUrl = runCatching {
            URL(url).protocol.equals("file", ignoreCase = true)
        }.getOrDefault(false)
        if (isFileUrl) {
            // Local files never touch the network or the cooldown map.
            return readLocalImage(url)?.also {
                staticMediaRecyclerDiagnostics?.recordLocalFileHit()
            }
        }
        messageDiskCache?.readBytes(
            request = cacheRequest,
            url = url,
            allowedMimeTypes = ChatAttachmentPolicy.ALLOWED_MIME_TYPES,
            maxCacheBytes = maxDownloadBytes
        )?.let { cached ->
            staticMediaRecyclerDiagnostics?.recordDiskCacheHit()
            clearNetworkFailureCooldown(ownerAppUserId, url)
            return DownloadedImage(cached.bytes, cached.mimeType)
        }
        // Waits before any network work, so repeated failures for one identity are spaced at least
        // 200 ms apart.
        awaitNetworkFailureCooldown(ownerAppUserId, url)
        var connection: HttpURLConnection? = null
        var networkStarted = false
        var networkSuccess = false
        var networkCancelled = false
        return try {
            val protectedDelivery = ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(url)
            val headers = ChatMediaRequestAuthorization.headersForUrl(url)
            // A protected delivery URL without an Authorization header returns before
            // networkStarted is set. No diagnostics or cooldown are recorded for it.
            if (protectedDelivery && headers["Authorization"].isNullOrBlank()) return null
            staticMediaRecyclerDiagnostics?.recordNetworkStart(ownerAppUserId, url)
            networkStarted = true
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                // For protected delivery the response must come from the URL itself. A redirect
                // leaves a 3xx code, which the next check turns into null.
                instanceFollowRedirects = !protectedDelivery
                useCaches = false
                setRequestProperty("Accept", "image/*,*/*;q=0.5")
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            // Every code other than 200 gives null, and the finally block counts it as a failure
            // and starts a cooldown.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // contentLengthLong is -1 when the length is unknown. Only a known length above the
            // cap is rejected here, and unknown lengths are limited during the read loop.
            val reportedLength = connection.contentLengthLong
            if (reportedLength > maxDownloadBytes) return null
            val declaredContentType = connection.contentType
                .orEmpty()
                .substringBefore(';')
                .trim()
                .lowercase(Locale.US)
            // A blank type and application/octet-stream are let through, since the payload is
            // sniffed later. Example: "text/html; charset=utf-8" becomes "text/html" and is
            // rejected.
            if (
                declaredContentType.isNotBlank() &&
                !declaredContentType.startsWith("image/") &&
                declaredContentType != "application/octet-stream"
            ) {
                return null
            }

            var totalBytes = 0L
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(
                    if (reportedLength in 1L..Int.MAX_VALUE.toLong()) {
                        reportedLength.toInt()
                    } else {
                        DEFAULT_BUFFER_SIZE_BYTES
                    }
                )
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE_BYTES)
                while (true) {
                    // Checked on every chunk so a cancelled caller stops a long read. The
                    // exception reaches the CancellationException branch, so no cooldown is
                    // recorded.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read <= 0) break
                    totalBytes += read
                    // Leaving from inside use still closes the stream, and the finally block
                    // records this as a failed network attempt.
                    if (totalBytes > maxDownloadBytes) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // The number of bytes actually read is compared with the declared length, which may be
            // -1, by ChatMediaPayloadIntegrity.
            if (
                !ChatMediaPayloadIntegrity.declaredLengthMatches(
                    reportedLength,
                    totalBytes
                )
            ) return null
            if (bytes.isEmpty()) return null
            // The MIME type is detected from the leading signature bytes.
            val mimeType = ChatAttachmentPolicy.detectMime(
                bytes.copyOf(minOf(bytes.size, 16))
            ) ?: return null
            if (mimeType !in ChatAttachmentPolicy.ALLOWED_MIME_TYPES) return null
            if (!ChatMediaPayloadIntegrity.isCompleteImage(bytes, mimeType)) return null
            // The result of storing may be null, for example when there is no disk cache. The MIME
            // type the disk cache returns takes priority over the sniffed one.
            val diskEntry = messageDiskCache?.storeBytes(
                request = cacheRequest,
                url = url,
                bytes = bytes,
                mimeType = mimeType,
                allowedMimeTypes = ChatAttachmentPolicy.ALLOWED_MIME_TYPES,
                maxCacheBytes = maxDownloadBytes
            )
            networkSuccess = true
            DownloadedImage(bytes, diskEntry?.mimeType ?: mimeType)
        } catch (cancelled: CancellationException) {
            networkCancelled = true
            throw cancelled
        } catch (_: Throwable) {
            null
        } finally {
            // Runs only when a request was actually attempted. Success clears the cooldown and
            // cancellation leaves it unchanged. Every other outcome, including the early returns
            // above, sets a new 200 ms cooldown.
            if (networkStarted) {
                staticMediaRecyclerDiagnostics?.recordNetworkResult(ownerAppUserId, url, networkSuccess)
                when {
                    networkSuccess -> clearNetworkFailureCooldown(ownerAppUserId, url)
                    !networkCancelled -> recordNetworkFailureCooldown(ownerAppUserId, url)
                }
            }
            // Runs on every exit path, including the early returns inside the try block.
            connection?.disconnect()
        }
    }

    // Waits out a recent network failure for the same owner and URL before retrying.
    private suspend fun awaitNetworkFailureCooldown(
        ownerAppUserId: Long,
        normalizedUrl: String
    ) {
        // Loops because another failure may extend the cooldown while this coroutine sleeps.
        // Example: a failure at uptime 1000 sets retryAt to 1200. A call at 1050 waits 150 ms,
        // then on the next pass the entry has expired and been pruned, so it returns.
        val identityKey = downloadIdentityKey(ownerAppUserId, normalizedUrl)
        while (true) {
            val remainingMs = synchronized(inFlightLock) {
                val now = SystemClock.uptimeMillis()
                pruneExpiredNetworkFailureCooldownsLocked(now)
                // This return inside the inline synchronized block exits the whole method when the
                // identity has no cooldown.
                val retryAt = networkFailureCooldownUntilMs[identityKey] ?: return
                val remaining = (retryAt - now).coerceAtLeast(0L)
                if (remaining <= 0L) networkFailureCooldownUntilMs.remove(identityKey)
                remaining
            }
            if (remainingMs <= 0L) return
            staticMediaRecyclerDiagnostics?.recordNetworkCooldownWait(
                ownerAppUserId = ownerAppUserId,
                normalizedUrl = normalizedUrl,
                waitMs = remainingMs
            )
            delay(remainingMs)
        }
    }

    /**
     * Expired entries are pruned first so they do not count toward the limit of 64. Writing to an
     * existing key counts as an access in this access-ordered map, so the identity moves to the
     * end and is evicted last.
     */
    private fun recordNetworkFailureCooldown(
        ownerAppUserId: Long,
        normalizedUrl: String
    ) {
        val now = SystemClock.uptimeMillis()
        synchronized(inFlightLock) {
            pruneExpiredNetworkFailureCooldownsLocked(now)
            networkFailureCooldownUntilMs[
                downloadIdentityKey(ownerAppUserId, normalizedUrl)
            ] = now + NETWORK_FAILURE_COOLDOWN_MS
            while (
                networkFailureCooldownUntilMs.size > NETWORK_FAILURE_COOLDOWN_MAX_IDENTITIES
            ) {
                // The first entry in iteration order is the least recently accessed one, so the
                // identities touched longest ago are dropped until 64 remain.
                val oldest = networkFailureCooldownUntilMs.entries.firstOrNull()?.key
                    ?: break
                networkFailureCooldownUntilMs.remove(oldest)
            }
        }
    }

    private fun clearNetworkFailureCooldown(
        ownerAppUserId: Long,
        normalizedUrl: String
    ) {
        val identityKey = downloadIdentityKey(ownerAppUserId, normalizedUrl)
        synchronized(inFlightLock) {
            networkFailureCooldownUntilMs.remove(identityKey)
        }
    }

    /**
     * Callers must already hold inFlightLock. Any entry whose retry time is at or before nowMs is
     * removed.
     */
    private fun pruneExpiredNetworkFailureCooldownsLocked(nowMs: Long) {
        val iterator = networkFailureCooldownUntilMs.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value <= nowMs) iterator.remove()
        }
    }

    private fun downloadIdentityKey(
        ownerAppUserId: Long,
        normalizedUrl: String
    ): String = "owner:${ownerAppUserId.coerceAtLeast(0L)}|$normalizedUrl"

    private fun readLocalImage(url: String): DownloadedImage? {
        val file = localFileForUrl(url) ?: return null
        // Empty files and files over the cap are rejected up front. The cap is checked again while
        // reading, in case the file grows after its length was taken.
        if (file.length() <= 0L || file.length() > maxDownloadBytes) return null
        val bytes = runCatching {
            file.inputStream().use { input ->
                val output = ByteArrayOutputStream(file.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE_BYTES)
                var totalRead = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-byte read is skipped; only -1 ends the loop.
                    if (read == 0) continue
                    totalRead += read
                    if (totalRead > maxDownloadBytes) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }.getOrElse { return null }
        // Applies the same sniffing, allow-list and completeness checks as the network path. The
        // content type comes from the bytes, not from the file name.
        return runCatching {
            val mimeType = ChatAttachmentPolicy.detectMime(
                bytes.copyOf(minOf(bytes.size, 16))
            ) ?: return null
            if (mimeType !in ChatAttachmentPolicy.ALLOWED_MIME_TYPES) return null
            if (!ChatMediaPayloadIntegrity.isCompleteImage(bytes, mimeType)) return null
            DownloadedImage(bytes, mimeType)
        }.getOrNull()
    }

    // Only regular, non-symlinked files inside one of the allowed roots are accepted.
    private fun localFileForUrl(url: String): File? {
        if (localMediaRoots.isEmpty()) return null
        return runCatching {
            val parsed = URL(url)
            if (!parsed.protocol.equals("file", ignoreCase = true)) return null
            val rawFile = File(parsed.toURI())
            // If the link check itself throws, the path is treated as a link and rejected. Only
            // the last path element is tested here; links in parent directories are resolved by
            // canonicalFile, and the result must still fall under a root.
            if (runCatching { Files.isSymbolicLink(rawFile.toPath()) }.getOrDefault(true)) {
                return null
            }
            val file = rawFile.canonicalFile
            if (!file.isFile) return null
            // Adding the separator stops a sibling such as "/media2/x" from matching the root
            // "/media". A path equal to the root itself never passes.
            if (localMediaRoots.none { root -> file.path.startsWith(root.path + File.separator) }) {
                return null
            }
            file
        }.getOrNull()
    }

    /**
     * Returns the trimmed URL as given, not the canonical path that was checked.
     */
    internal fun resolveAllowedLocalUrl(rawUrl: String): String? {
        val url = rawUrl.trim()
        if (url.isBlank()) return null
        return if (localFileForUrl(url) != null) url else null
    }

    @VisibleForTesting
    internal fun resolvesLocalUrlForTest(url: String): Boolean = resolveAllowedLocalUrl(url) != null

    /**
     * Uses two passes: it reads the bounds first, then decodes with sampling. When the bounds
     * cannot be read, outWidth stays negative and isSafeSourceSize rejects the data. JPEG types
     * decode as RGB_565, two bytes per pixel instead of four, because the format has no alpha. The
     * match is exact, so a type with parameters gets ARGB_8888.
     */
    internal fun decodeStatic(
        bytes: ByteArray,
        contentType: String,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Bitmap? {
        if (bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        if (!isSafeSourceSize(sourceWidth, sourceHeight)) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(sourceWidth, sourceHeight, targetWidthPx, targetHeightPx)
            inPreferredConfig = if (
                contentType == "image/jpeg" ||
                contentType == "image/jpg"
            ) {
                Bitmap.Config.RGB_565
            } else {
                Bitmap.Config.ARGB_8888
            }
        }
        val decoded: Bitmap? = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (_: OutOfMemoryError) {
            null
        }
        if (decoded == null) return null
        val fitted = decoded.fitBitmap(targetWidthPx, targetHeightPx)
        // The full-size decode is recycled only when fitBitmap produced a separate scaled copy.
        if (fitted !== decoded) runCatching { decoded.recycle() }
        return fitted
    }

    /**
     * Below Android P, only GIF data is accepted; it is decoded with ChatMovieDrawable and checked
     * against the stricter legacy size limits. The drawable's intrinsic size must equal the bounds
     * decode, or the result is rejected. On P and later, ImageDecoder applies the fitted size
     * while decoding. An unsafe header throws inside the listener, and runCatching turns that into
     * null.
     */
    private fun decodeAnimated(
        bytes: ByteArray,
        contentType: String,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): DecodedImage? {
        val normalizedContentType = contentType.substringBefore(';').trim().lowercase(Locale.US)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (normalizedContentType != "image/gif" && !isGifHeader(bytes)) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val sourceWidth = bounds.outWidth
            val sourceHeight = bounds.outHeight
            if (!isSafeLegacyAnimatedSource(sourceWidth, sourceHeight)) return null
            val drawable = ChatMovieDrawable.decode(bytes) ?: return null
            if (
                drawable.intrinsicWidth != sourceWidth ||
                drawable.intrinsicHeight != sourceHeight
            ) return null
            val (fittedWidth, fittedHeight) = fittedSize(
                sourceWidth = drawable.intrinsicWidth,
                sourceHeight = drawable.intrinsicHeight,
                targetWidthPx = targetWidthPx,
                targetHeightPx = targetHeightPx
            )
            return DecodedImage.DrawableImage(
                drawable = drawable,
                width = fittedWidth,
                height = fittedHeight
            )
        }
        return runCatching {
            // These start at the target size and are replaced with the fitted size when the header
            // listener runs.
            var decodedWidth = targetWidthPx
            var decodedHeight = targetHeightPx
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            val drawable = ImageDecoder.decodeDrawable(
                source,
                ImageDecoder.OnHeaderDecodedListener { decoder, info, _ ->
                    val sourceWidth = info.size.width
                    val sourceHeight = info.size.height
                    if (!isSafeSourceSize(sourceWidth, sourceHeight)) {
                        throw IllegalArgumentException("unsafe_image_dimensions")
                    }
                    val fitted = fittedSize(
                        sourceWidth = sourceWidth,
                        sourceHeight = sourceHeight,
                        targetWidthPx = targetWidthPx,
                        targetHeightPx = targetHeightPx
                    )
                    decodedWidth = fitted.first
                    decodedHeight = fitted.second
                    decoder.setTargetSize(decodedWidth, decodedHeight)
                    // Low-RAM policy lets the decoder choose a smaller pixel format. Software
                    // allocation keeps frames in ordinary heap memory rather than hardware
                    // bitmaps.
                    decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            )
            DecodedImage.DrawableImage(
                drawable = drawable,
                width = decodedWidth,
                height = decodedHeight
            )
        }.getOrNull()
    }

    // Samples a few early timestamps and prefers the first frame that is not near-black.
    internal fun decodeVideoFrame(
        url: String,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Bitmap? {
        // getScaledFrameAtTime needs API 27. Older devices always get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return null
        val retriever = MediaMetadataRetriever()
        return try {
            val parsed = runCatching { URL(url) }.getOrNull()
            if (parsed?.protocol.equals("file", ignoreCase = true)) {
                retriever.setDataSource(File(parsed!!.toURI()).absolutePath)
            } else {
                retriever.setDataSource(url, emptyMap<String, String>())
            }
            // Duration metadata is in milliseconds and is converted to microseconds. A missing or
            // unparsable value becomes 0, which means "unknown".
            val durationUs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceAtLeast(0L)
                ?.times(1_000L)
                ?: 0L
            var firstDecodedFrame: Bitmap? = null
            VIDEO_POSTER_SAMPLE_TIMES_US.forEachIndexed { index, requestedTimeUs ->
                val timeUs = if (durationUs > 0L) {
                    if (durationUs <= 1L) 0L else requestedTimeUs.coerceAtMost(durationUs - 1L)
                } else {
                    requestedTimeUs
                }
                // The first sample asks for the nearest sync frame. Later samples ask for the
                // exact nearest frame.
                val option = if (index == 0) {
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                } else {
                    MediaMetadataRetriever.OPTION_CLOSEST
                }
                val candidate = runCatching {
                    retriever.getScaledFrameAtTime(
                        timeUs,
                        option,
                        targetWidthPx,
                        targetHeightPx
                    )
                }.getOrNull() ?: return@forEachIndexed
                // The first frame that decodes at all is kept as a fallback. If every sample is
                // near-black, that frame is returned anyway.
                if (firstDecodedFrame == null) firstDecodedFrame = candidate
                if (!candidate.isNearBlackVideoPoster()) {
                    if (index > 0) {
                        staticMediaRecyclerDiagnostics?.recordVideoGifPosterVisibleFrameSelected(
                            timeUs
                        )
                    }
                    // Returning from inside the inline forEachIndexed leaves decodeVideoFrame, and
                    // the finally block still releases the retriever.
                    if (firstDecodedFrame !== candidate) runCatching { firstDecodedFrame?.recycle() }
                    return candidate
                }
                staticMediaRecyclerDiagnostics?.recordVideoGifPosterBlackFrameRejected(timeUs)
                // A rejected frame is recycled unless it is the kept fallback.
                if (firstDecodedFrame !== candidate) runCatching { candidate.recycle() }
            }
            firstDecodedFrame
        } catch (_: Throwable) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun Bitmap.isNearBlackVideoPoster(): Boolean {
        // A recycled or empty bitmap counts as black, so it is never chosen as a visible frame.
        if (isRecycled || width <= 0 || height <= 0) return true
        var sampledPixels = 0
        var nearBlackPixels = 0
        var totalLuma = 0L
        val rows = VIDEO_POSTER_SAMPLE_GRID
        val columns = VIDEO_POSTER_SAMPLE_GRID
        for (row in 0 until rows) {
            // Samples the centers of a 6×6 grid of cells. For a width of 120, columns fall at x =
            // 10, 30, …, 110.
            val y = ((row * 2L + 1L) * height / (rows * 2L)).toInt().coerceIn(0, height - 1)
            for (column in 0 until columns) {
                val x = ((column * 2L + 1L) * width / (columns * 2L)).toInt().coerceIn(0, width - 1)
                val pixel = runCatching { getPixel(x, y) }.getOrNull() ?: continue
                val red = (pixel shr 16) and 0xFF
                val green = (pixel shr 8) and 0xFF
                val blue = pixel and 0xFF
                // The weights add up to 256, so the shift by 8 gives a luma from 0 to 255. Alpha
                // is ignored.
                val luma = (red * 54 + green * 183 + blue * 19) shr 8
                sampledPixels += 1
                totalLuma += luma
                if (luma <= VIDEO_POSTER_NEAR_BLACK_LUMA) nearBlackPixels += 1
            }
        }
        if (sampledPixels <= 0) return true
        val averageLuma = totalLuma / sampledPixels
        // A frame counts as black when both conditions hold. With 36 samples, at least 33 must
        // have a luma of 12 or less, since 33×100 = 3300 ≥ 3240 while 32×100 = 3200 is not, and
        // the average luma must be 8 or less.
        return averageLuma <= VIDEO_POSTER_MAX_AVERAGE_BLACK_LUMA &&
            nearBlackPixels * 100 >= sampledPixels * VIDEO_POSTER_MIN_BLACK_PERCENT
    }

    private fun Bitmap.fitBitmap(
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Bitmap {
        val (width, height) = fittedSize(
            sourceWidth = width,
            sourceHeight = height,
            targetWidthPx = targetWidthPx,
            targetHeightPx = targetHeightPx
        )
        // fittedSize never scales up, so no scaling is needed exactly when the fitted size equals
        // the source size.
        if (width >= this.width && height >= this.height) return this
        if (width == this.width && height == this.height) return this
        return try {
            Bitmap.createScaledBitmap(this, width, height, true)
        } catch (_: OutOfMemoryError) {
            this
        }
    }

    /**
     * Scales down to fit inside the target while keeping the aspect ratio, and never scales up.
     * Example: 4000×3000 into 1000×1000 gives a scale of min(0.25, 0.333, 1) = 0.25, so 1000×750.
     * Each side is at least 1. A non-positive source size returns the target unchanged.
     */
    internal fun fittedSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Pair<Int, Int> {
        if (sourceWidth <= 0 || sourceHeight <= 0) return targetWidthPx to targetHeightPx
        val scale = minOf(
            targetWidthPx.toDouble() / sourceWidth.toDouble(),
            targetHeightPx.toDouble() / sourceHeight.toDouble(),
            1.0
        )
        val width = (sourceWidth * scale).toInt().coerceAtLeast(1)
        val height = (sourceHeight * scale).toInt().coerceAtLeast(1)
        return width to height
    }

    // Halves the sample size while the result still covers the target or exceeds the pixel cap.
    private fun calculateInSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Int {
        // Works in powers of two and stops before either side would become 0. Example: 4000×3000
        // for a 1000×750 target gives 2 (2000×1500), then 4 (1000×750), and stops at 4. The
        // 5M-pixel cap forces sampling even below the target: 3000×3000 for a 2560 target has 9M
        // pixels, so it moves to 2 and stops at 2.25M.
        var sampleSize = 1
        while (true) {
            val nextSample = sampleSize * 2
            val nextWidth = sourceWidth / nextSample
            val nextHeight = sourceHeight / nextSample
            val nextPixels = nextWidth.toLong() * nextHeight.toLong()
            val stillLargeEnough = nextWidth >= targetWidthPx && nextHeight >= targetHeightPx
            val currentPixels = (sourceWidth / sampleSize).toLong() * (sourceHeight / sampleSize).toLong()
            if ((stillLargeEnough || currentPixels > MAX_DECODED_PIXELS) && nextPixels > 0L) {
                sampleSize = nextSample
                continue
            }
            return sampleSize.coerceAtLeast(1)
        }
    }

    /**
     * Each side must be at most 32768 and the area at most 180M pixels. For example, 20000×10000,
     * which is 200M, is rejected.
     */
    internal fun isSafeSourceSize(width: Int, height: Int): Boolean =
        width > 0 &&
            height > 0 &&
            width <= MAX_SOURCE_DIMENSION &&
            height <= MAX_SOURCE_DIMENSION &&
            width.toLong() * height.toLong() <= MAX_SOURCE_PIXELS

    private fun isSafeLegacyAnimatedSource(width: Int, height: Int): Boolean =
        width > 0 &&
            height > 0 &&
            width <= MAX_LEGACY_ANIMATED_DIMENSION &&
            height <= MAX_LEGACY_ANIMATED_DIMENSION &&
            width.toLong() * height.toLong() <= MAX_LEGACY_ANIMATED_PIXELS

    /**
     * Clamps every requested size to 64–2560 px, so zero or negative input becomes 64.
     */
    private fun Int.sanitizeTarget(): Int = coerceIn(MIN_TARGET_PX, MAX_TARGET_PX)

    /**
     * Returns the trimmed original string unchanged. http and https URLs need a non-blank host,
     * and file URLs must pass localFileForUrl. Any other scheme, or a string that fails to parse,
     * gives null.
     */
    private fun normalizeUrl(rawUrl: String): String? {
        val url = rawUrl.trim()
        if (url.isBlank()) return null
        val valid = runCatching {
            val parsed = URL(url)
            val protocol = parsed.protocol.lowercase(Locale.US)
            when {
                (protocol == "http" || protocol == "https") && parsed.host.isNotBlank() -> true
                protocol == "file" -> localFileForUrl(url) != null
                else -> false
            }
        }.getOrElse { false }
        return url.takeIf { valid }
    }

    @VisibleForTesting
    internal fun isAnimatedImageCandidate(rawUrl: String): Boolean {
        val normalizedUrl = normalizeUrl(rawUrl) ?: return false
        return isAnimatedImageCandidateUrl(normalizedUrl)
    }

    private fun isAnimatedImageCandidateUrl(normalizedUrl: String): Boolean =
        isGifUrl(normalizedUrl) || isWebpUrl(normalizedUrl)

    /**
     * Guesses from the URL alone; the bytes are confirmed later by isAnimatedImage. After the
     * upload-policy extension, any occurrence of ".gif" in the whole URL, including the query,
     * counts. Two GIF hosting domains match by host.
     */
    private fun isGifUrl(url: String): Boolean {
        val uploadedMediaUrl = ChatUploadedMediaUrlPolicy.parse(url)
        if (uploadedMediaUrl?.extension == "gif") return true
        val cleanPath = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        if (cleanPath.endsWith(".gif")) return true
        val lower = url.lowercase(Locale.US)
        if (
            lower.contains(".gif") ||
            lower.contains("ext=gif") ||
            lower.contains("format=gif") ||
            lower.contains("mime=image/gif") ||
            lower.contains("/gifs/") ||
            lower.contains("/gif/")
        ) return true
        val uri = runCatching { URI(url) }.getOrNull()
        val host = uri?.host.orEmpty().lowercase(Locale.US)
        val path = uri?.path.orEmpty().lowercase(Locale.US)
        return path.endsWith(".gif") || host.contains("tenor.com") || host.contains("giphy.com")
    }

    /**
     * Only the upload-policy extension or a path ending in .webp counts. Unlike isGifUrl, query
     * parameters are ignored.
     */
    private fun isWebpUrl(url: String): Boolean {
        val uploadedMediaUrl = ChatUploadedMediaUrlPolicy.parse(url)
        if (uploadedMediaUrl?.extension == "webp") return true
        val cleanPath = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return cleanPath.endsWith(".webp")
    }

    /**
     * A declared GIF or WebP type selects which signature is checked. Data declared as image/gif
     * whose bytes are WebP is therefore not treated as animated. Any other type tries both
     * signatures.
     */
    private fun isAnimatedImage(bytes: ByteArray, contentType: String): Boolean {
        val cleanType = contentType.substringBefore(';').trim().lowercase(Locale.US)
        return when {
            cleanType == "image/gif" ->
                isGifHeader(bytes)
            cleanType == "image/webp" ->
                isAnimatedWebp(bytes)
            else ->
                isGifHeader(bytes) || isAnimatedWebp(bytes)
        }
    }

    private fun isGifHeader(bytes: ByteArray): Boolean {
        // Matches the six-byte GIF87a or GIF89a signature.
        if (bytes.size < 6) return false
        val header = bytes.copyOfRange(0, 6)
        return header.contentEquals("GIF87a".toByteArray(Charsets.US_ASCII)) ||
            header.contentEquals("GIF89a".toByteArray(Charsets.US_ASCII))
    }

    // Walks the RIFF chunks looking for animation chunks or the VP8X animation flag.
    private fun isAnimatedWebp(bytes: ByteArray): Boolean {
        // Expects "RIFF" at offset 0 and "WEBP" at offset 8, with chunks starting at 12. Each
        // chunk header is a 4-byte ID and a little-endian size, and odd sizes are padded by one
        // byte. Example: a 10-byte VP8X chunk at 12 moves the next offset to 30. Bit 0x02 of the
        // first VP8X payload byte is the animation flag.
        if (bytes.size < 16) return false
        if (!bytes.regionMatchesAscii(0, "RIFF") || !bytes.regionMatchesAscii(8, "WEBP")) return false
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val chunkId = bytes.asciiAt(offset, 4)
            val chunkSize = bytes.littleEndianInt(offset + 4) ?: return false
            // A size of 2^31 or more reads as negative and ends the scan.
            if (chunkSize < 0) return false
            when {
                chunkId == "ANIM" || chunkId == "ANMF" -> return true
                chunkId == "VP8X" && chunkSize >= 1 && offset + 8 < bytes.size -> {
                    val flags = bytes[offset + 8].toInt() and 0xFF
                    if ((flags and WEBP_ANIMATION_FLAG) != 0) return true
                }
            }
            val paddedChunkSize = chunkSize.toLong() + (chunkSize and 1)
            val nextOffset = offset + 8L + paddedChunkSize
            // A chunk running past the end of the data means the data is truncated, and the result
            // is false.
            if (nextOffset <= offset || nextOffset > bytes.size) return false
            offset = nextOffset.toInt()
        }
        return false
    }

    /**
     * Assembles the value low byte first. For example, bytes 0A 00 00 00 give 10.
     */
    private fun ByteArray.littleEndianInt(offset: Int): Int? {
        if (offset < 0 || offset + 4 > size) return null
        return (this[offset].toInt() and 0xFF) or
            ((this[offset + 1].toInt() and 0xFF) shl 8) or
            ((this[offset + 2].toInt() and 0xFF) shl 16) or
            ((this[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun ByteArray.regionMatchesAscii(offset: Int, value: String): Boolean {
        if (offset < 0 || offset + value.length > size) return false
        return value.indices.all { index -> (this[offset + index].toInt() and 0xFF) == value[index].code }
    }

    private fun ByteArray.asciiAt(offset: Int, length: Int): String {
        // An out-of-range read returns an empty ID, which matches no chunk name.
        if (offset < 0 || length <= 0 || offset + length > size) return ""
        return String(this, offset, length, Charsets.US_ASCII)
    }

    /**
     * The owner is clamped and both sizes are bucketed. Example: kind "bitmap", owner 3 and
     * 200×130 give "bitmap|owner:3|<url>|288x192".
     */
    private fun buildCacheKey(
        normalizedUrl: String,
        width: Int,
        height: Int,
        kind: String,
        ownerAppUserId: Long
    ): String {
        val bucketWidth = width.bucket()
        val bucketHeight = height.bucket()
        return "$kind|owner:${ownerAppUserId.coerceAtLeast(0L)}|$normalizedUrl|${bucketWidth}x$bucketHeight"
    }

    // Rounds a target size up to the next cache bucket so nearby sizes share an entry.
    private fun Int.bucket(): Int {
        val clean = sanitizeTarget()
        // 200 becomes (200+95)/96×96 = 288. The largest target, 2560, becomes 2592.
        return ((clean + CACHE_BUCKET_PX - 1) / CACHE_BUCKET_PX) * CACHE_BUCKET_PX
    }

    internal data class DownloadedImage(val bytes: ByteArray, val contentType: String)

    private companion object {
        const val MAX_MEMORY_ITEMS = 48
        const val MIN_MEMORY_BUDGET_BYTES = 8L * 1024L * 1024L
        const val MAX_MEMORY_BUDGET_BYTES = 24L * 1024L * 1024L
        const val MAX_CONCURRENT_DECODES = 3
        const val MIN_TARGET_PX = 64
        const val MAX_TARGET_PX = 2560
        const val CACHE_BUCKET_PX = 96
        const val CONNECT_TIMEOUT_MS = 7_000
        const val READ_TIMEOUT_MS = 10_000
        const val NETWORK_FAILURE_COOLDOWN_MS = 200L
        const val NETWORK_FAILURE_COOLDOWN_MAX_IDENTITIES = 64
        const val MAX_SOURCE_DIMENSION = 32_768
        const val MAX_SOURCE_PIXELS = 180_000_000L
        const val MAX_DECODED_PIXELS = 5_000_000L
        const val MAX_ANIMATED_DOWNLOAD_BYTES = 12L * 1024L * 1024L
        const val MAX_LEGACY_ANIMATED_DIMENSION = 4_096
        const val MAX_LEGACY_ANIMATED_PIXELS = 12_000_000L
        const val MAX_IMAGE_DOWNLOAD_BYTES = 16L * 1024L * 1024L
        const val DEFAULT_BUFFER_SIZE_BYTES = 16 * 1024
        const val WEBP_ANIMATION_FLAG = 0x02
        const val VIDEO_POSTER_SAMPLE_GRID = 6
        const val VIDEO_POSTER_NEAR_BLACK_LUMA = 12
        const val VIDEO_POSTER_MAX_AVERAGE_BLACK_LUMA = 8L
        const val VIDEO_POSTER_MIN_BLACK_PERCENT = 90
        val VIDEO_POSTER_SAMPLE_TIMES_US = longArrayOf(0L, 180_000L, 420_000L, 760_000L)

        /**
         * Uses one twelfth of the maximum heap, clamped to 8–24 MiB. A 192 MiB heap gives 16 MiB,
         * and a 512 MiB heap is capped at 24 MiB.
         */
        fun defaultMemoryBudgetBytes(): Long =
            (Runtime.getRuntime().maxMemory() / 12L)
                .coerceIn(MIN_MEMORY_BUDGET_BYTES, MAX_MEMORY_BUDGET_BYTES)
    }
    /**
     * Serves as the LRU weight. allocationByteCount may be larger than the visible pixels when a
     * buffer is reused. If reading it fails, the fallback is rowBytes×height, at least 1.
     */
    internal fun bitmapByteCount(bitmap: Bitmap): Long =
        runCatching { bitmap.allocationByteCount.toLong() }
            .getOrElse { (bitmap.rowBytes.toLong() * bitmap.height).coerceAtLeast(1L) }
}
