/*
 * Produces a poster Bitmap for a chat GIF library item, fetched over HTTP and scaled to fit inside
 * the requested width and height. load picks the source. A non-blank thumbUrl is decoded as an
 * image. A video item first gets a frame read straight from its remote url; failing that, the
 * whole video is downloaded to a temporary file under tempRoot and a frame is read from it. Any
 * other item has its url decoded as an image. Both download paths share openConnection, the 20 MiB
 * byte cap and a cancellation check on every chunk, and one shared semaphore allows one full video
 * download at a time.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * tempRoot holds the temporary video files; each is deleted once its frame has been read or the
 * attempt has failed.
 */
internal class ChatBuiltInGifPosterLoader(
    private val tempRoot: File
) {
    /**
     * With MAX_CONCURRENT_VIDEO_FALLBACKS at 1, a second caller reaching the fallback suspends
     * until the first one releases its permit.
     */
    private val videoFallbackSemaphore = Semaphore(MAX_CONCURRENT_VIDEO_FALLBACKS)

    /**
     * Returns null when every source it tries fails. A non-blank thumbUrl decides the outcome
     * alone: if that image fails, neither the video paths nor url are tried.
     */
    suspend fun load(
        item: ChatGifLibraryItem,
        width: Int,
        height: Int
    ): Bitmap? {
        item.thumbUrl?.takeIf(String::isNotBlank)?.let {
            return downloadAndDecodeImage(it, width, height)
        }

        if (item.isVideo) {
            decodeRemoteVideoFrame(
                url = item.url,
                targetWidth = width,
                targetHeight = height
            )?.let { return it }

            // Full video downloads are limited to a few at a time.
            return videoFallbackSemaphore.withPermit {
                // The file is tracked outside the try so the finally block can delete it even when
                // the decode throws or the coroutine is cancelled.
                var temporary: File? = null
                try {
                    temporary = downloadVideoFallback(item)
                    temporary?.let {
                        decodeLocalVideoFrame(
                            file = it,
                            targetWidth = width,
                            targetHeight = height
                        )
                    }
                } finally {
                    // Deletion errors are swallowed so they cannot replace the frame result or the
                    // original exception.
                    temporary?.let { file ->
                        runCatching {
                            file.delete()
                        }
                    }
                }
            }
        }

        // Reached only by non-video items without a usable thumbUrl.
        return downloadAndDecodeImage(item.url, width, height)
    }

    private suspend fun downloadAndDecodeImage(
        rawUrl: String,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {
        // Any URL that ChatGifLibraryPolicy.isTrustedAssetUrl rejects yields null before any
        // network call is made.
        if (!ChatGifLibraryPolicy.isTrustedAssetUrl(rawUrl)) return null

        val bytes = downloadBytes(
            rawUrl = rawUrl,
            maxBytes = MAX_SOURCE_BYTES,
            accept = "image/*,*/*;q=0.5"
        ) ?: return null

        return decodeStaticPoster(
            bytes = bytes,
            targetWidth = targetWidth,
            targetHeight = targetHeight
        )
    }

    /**
     * Decodes in two passes. The first reads only the header size, and the second decodes pixels
     * subsampled by a power of two. fitBitmap then scales the result so it fits inside the target
     * box.
     */
    private fun decodeStaticPoster(
        bytes: ByteArray,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, no pixels are allocated; unreadable data leaves outWidth
        // and outHeight non-positive, which the next check rejects.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) return null
        if (sourceWidth > MAX_SOURCE_DIMENSION || sourceHeight > MAX_SOURCE_DIMENSION) return null
        // The pixel-count cap is tighter than the two side caps together: 8192 by 4096 passes both
        // side checks but is about 33.5 million pixels, so it is rejected.
        if (sourceWidth.toLong() * sourceHeight.toLong() > MAX_SOURCE_PIXELS) return null

        val decodeOptions = BitmapFactory.Options().apply {
            // For example, a 1000 by 800 source with a 200 by 200 target gets a sample size of 4,
            // which decodes to about 250 by 200.
            inSampleSize = calculateSampleSize(
                sourceWidth = sourceWidth,
                sourceHeight = sourceHeight,
                targetWidth = targetWidth,
                targetHeight = targetHeight
            )
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // A failed pixel decode, including running out of memory, becomes null instead of an
        // exception.
        val decoded = runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
        }.getOrNull() ?: return null

        return fitBitmap(
            bitmap = decoded,
            targetWidth = targetWidth,
            targetHeight = targetHeight
        )
    }

    /**
     * Lets MediaMetadataRetriever stream from the URL, so no local copy is needed when the server
     * and format allow it.
     */
    private fun decodeRemoteVideoFrame(
        url: String,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {
        // getScaledFrameAtTime exists only from API 27, so older devices skip straight to the
        // other fallbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return null
        if (!ChatGifLibraryPolicy.isTrustedAssetUrl(url)) return null

        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start, already
            // scaled to the target size.
            retriever.getScaledFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                targetWidth,
                targetHeight
            )
        } catch (_: Throwable) {
            null
        } finally {
            runCatching {
                retriever.release()
            }
        }
    }

    /**
     * The same frame extraction as the remote path, but read from the temporary file that
     * downloadVideoFallback wrote.
     */
    private fun decodeLocalVideoFrame(
        file: File,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return null

        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.getScaledFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                targetWidth,
                targetHeight
            )
        } catch (_: Throwable) {
            null
        } finally {
            runCatching {
                retriever.release()
            }
        }
    }

    /**
     * Returns a non-empty temporary file, or null; the caller owns the returned file and must
     * delete it.
     */
    private suspend fun downloadVideoFallback(item: ChatGifLibraryItem): File? {
        if (!ChatGifLibraryPolicy.isTrustedAssetUrl(item.url)) return null
        // Returns null when tempRoot is missing and cannot be made into a directory.
        if (!tempRoot.exists() && !tempRoot.mkdirs() && !tempRoot.isDirectory) return null

        // The item id and nanoTime make names distinct between items and between repeated attempts
        // for the same item.
        val file = File(tempRoot, ".video-${item.id}-${System.nanoTime()}.tmp")
        val bytesWritten = downloadToFile(
            rawUrl = item.url,
            target = file,
            maxBytes = MAX_SOURCE_BYTES
        )

        // downloadToFile signals every failure, including going over the size cap, as 0, so any
        // partial file is removed here.
        return if (bytesWritten > 0L) {
            file
        } else {
            runCatching { file.delete() }
            null
        }
    }

    /**
     * Buffers the whole body in memory, up to maxBytes. Coroutine cancellation is rethrown; any
     * other failure, including a bad URL, a non-HTTP scheme or a timeout, returns null.
     */
    private suspend fun downloadBytes(
        rawUrl: String,
        maxBytes: Long,
        accept: String
    ): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = openConnection(rawUrl, accept)
            val responseCode = connection.responseCode
            // Redirects are not followed, so a 3xx response also ends here as null.
            if (responseCode !in 200..299) return null
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // running total in the read loop still enforces the cap.
            if (connection.contentLengthLong > maxBytes) return null

            val declaredLength = connection.contentLengthLong
            // A declared length sizes the buffer exactly once; otherwise the buffer starts at 32
            // KiB and grows.
            val output = ByteArrayOutputStream(
                if (declaredLength in 1L..Int.MAX_VALUE.toLong()) {
                    declaredLength.toInt()
                } else {
                    NETWORK_BUFFER_BYTES
                }
            )

            var total = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(NETWORK_BUFFER_BYTES)
                while (true) {
                    // Checked before every read so a cancelled load stops in the middle of the
                    // body instead of finishing the download.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    total += read.toLong()
                    // Stops as soon as the streamed total goes past the cap, since a missing or
                    // wrong Content-Length cannot be relied on.
                    if (total > maxBytes) return null
                    output.write(buffer, 0, read)
                }
            }

            // An empty body counts as a failure.
            output.toByteArray().takeIf { it.isNotEmpty() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns the number of bytes written, with 0 meaning failure. The finally block removes a
     * target file left empty.
     */
    private suspend fun downloadToFile(
        rawUrl: String,
        target: File,
        maxBytes: Long
    ): Long {
        var connection: HttpURLConnection? = null
        var total = 0L
        return try {
            connection = openConnection(rawUrl, "video/mp4,video/webm,application/octet-stream;q=0.5")
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) return 0L
            if (connection.contentLengthLong > maxBytes) return 0L

            FileOutputStream(target).use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(NETWORK_BUFFER_BYTES)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        total += read.toLong()
                        if (total > maxBytes) return 0L
                        output.write(buffer, 0, read)
                    }
                }
                output.flush()
                // Syncing to disk is best effort, and its failure does not fail the download.
                runCatching {
                    output.fd.sync()
                }
            }

            total
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            0L
        } finally {
            connection?.disconnect()
            // Only empty files are removed here; a partly written file is left for
            // downloadVideoFallback to delete.
            if (target.exists() && target.length() <= 0L) {
                runCatching {
                    target.delete()
                }
            }
        }
    }

    /**
     * Both download methods open their connections here, with a 7 s connect timeout and a 30 s
     * read timeout.
     */
    private fun openConnection(rawUrl: String, accept: String): HttpURLConnection {
        return (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            // Redirect responses therefore reach the callers unchanged and fail their 2xx check.
            instanceFollowRedirects = false
            useCaches = true
            setRequestProperty("Accept", accept)
            setRequestProperty("User-Agent", "SampleApp-Android/0.2.2 NativeChat")
        }
    }

    /**
     * Finds the largest power of two that keeps both decoded sides at or above the target.
     * Example: 1000 by 800 with a 200 by 200 target: 2 gives 500 by 400, 4 gives 250 by 200, and 8
     * would make the width 125, so the result is 4.
     */
    private fun calculateSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        var sample = 1
        while (
            sourceWidth / (sample * 2) >= targetWidth &&
            sourceHeight / (sample * 2) >= targetHeight
        ) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    /**
     * Scales the bitmap down while keeping its aspect ratio and never scales it up. The input is
     * recycled whenever a new bitmap replaces it, so callers must use only the returned one.
     */
    private fun fitBitmap(
        bitmap: Bitmap,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap {
        if (bitmap.width <= targetWidth && bitmap.height <= targetHeight) {
            return bitmap
        }

        // The smaller ratio decides. For example, 250 by 200 into 200 by 200 gives min(0.8, 1.0) =
        // 0.8, which yields 200 by 160.
        val scale = minOf(
            targetWidth.toDouble() / bitmap.width.toDouble(),
            targetHeight.toDouble() / bitmap.height.toDouble()
        )
        // The floor of 1 keeps very thin images valid: 4000 by 1 scaled by 0.05 would otherwise
        // get a height of 0.
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)

        // If scaling fails, the original bitmap is returned unscaled.
        val scaled = runCatching {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }.getOrElse { return bitmap }

        // The identity check keeps the bitmap from being recycled when createScaledBitmap returns
        // the same object.
        if (scaled !== bitmap) {
            bitmap.recycle()
        }
        return scaled
    }

    private companion object {
        /**
         * 20 MiB, or 20,971,520 bytes, for both image and video downloads.
         */
        const val MAX_SOURCE_BYTES = 20L * 1024 * 1024
        const val MAX_SOURCE_DIMENSION = 8192
        const val MAX_SOURCE_PIXELS = 24_000_000L
        const val MAX_CONCURRENT_VIDEO_FALLBACKS = 1
        const val NETWORK_BUFFER_BYTES = 32 * 1024
        const val CONNECT_TIMEOUT_MS = 7_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
