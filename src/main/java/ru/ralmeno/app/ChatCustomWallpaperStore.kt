/*
 * Imports chat wallpaper images into per-owner folders under the app's files directory and keeps a
 * small preview cache beside each one. An import copies the source into a temporary cache file,
 * checks its type and size, decodes it downscaled, and writes it as WebP through AtomicFile. It
 * then writes a preview and a revision file holding the wallpaper's length and SHA-256.
 * loadOrCreatePreview trusts the cached preview only while that revision still matches the stored
 * wallpaper, and regenerates it otherwise. The public methods that touch files are synchronized on
 * the store.
 */
package ru.ralmeno.app

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Private, profile-scoped storage for imported chat-wallpaper images.
 *
 * The image is staged as an app-private temporary file instead of loading
 * the entire stream into a byte array, and the decoder enforces image bounds
 * before full-bitmap allocation. Stored images are re-encoded as WebP and
 * written through AtomicFile.
 */
internal class ChatCustomWallpaperStore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Holds one owner_<id> folder per owner, each with the wallpaper, the preview and the revision
     * file.
     */
    private val rootDir = File(appContext.filesDir, ROOT_DIRECTORY)
    /**
     * Staged source copies go under the cache directory and are deleted once each import finishes.
     */
    private val importCacheDir = File(appContext.cacheDir, IMPORT_CACHE_DIRECTORY)

    fun hasWallpaper(ownerAppUserId: Long): Boolean {
        // Ids of zero or below have no file, so they count as having no wallpaper.
        val file = wallpaperFile(ownerAppUserId) ?: return false
        return file.isFile && file.length() > 0L
    }

    /**
     * Returns null for ids of zero or below; callers use that null to reject the owner.
     */
    fun wallpaperFile(ownerAppUserId: Long): File? {
        if (ownerAppUserId <= 0L) return null
        return File(ownerDirectory(ownerAppUserId), WALLPAPER_FILE_NAME)
    }

    /** Scaled preview cache; always derivable from [wallpaperFile]. */
    internal fun previewFile(ownerAppUserId: Long): File? {
        if (ownerAppUserId <= 0L) return null
        return File(ownerDirectory(ownerAppUserId), PREVIEW_FILE_NAME)
    }

    /**
     * Revision tag for the preview cache. It is derived from the final wallpaper
     * bytes, so stale previews are detected without relying on timestamps.
     */
    internal fun previewRevisionFile(ownerAppUserId: Long): File? {
        if (ownerAppUserId <= 0L) return null
        return File(ownerDirectory(ownerAppUserId), PREVIEW_REVISION_FILE_NAME)
    }

    /** Low-cost fingerprint built from the stored wallpaper's length and modification time. */
    fun wallpaperStamp(ownerAppUserId: Long): String? {
        // Length and modification time are cheap to read but do not look at content; the preview
        // cache uses the content hash from wallpaperRevision instead.
        val file = wallpaperFile(ownerAppUserId)
            ?.takeIf { it.isFile && it.length() > 0L }
            ?: return null
        return wallpaperStamp(file)
    }

    /**
     * Hashes the whole stored wallpaper on every call, so the cost grows with the file's size even
     * when the cached preview is used.
     */
    @Synchronized
    fun loadOrCreatePreview(ownerAppUserId: Long): ChatCustomWallpaperPreview? {
        val wallpaper = wallpaperFile(ownerAppUserId)
            ?.takeIf { it.isFile && it.length() > 0L }
            ?: return null
        val stamp = wallpaperStamp(wallpaper)
        val revision = wallpaperRevision(wallpaper) ?: return null
        val cached = readValidPreview(ownerAppUserId, revision)
        if (cached != null) return ChatCustomWallpaperPreview(cached, revision, stamp)

        // On a cache miss the preview is decoded again from the stored wallpaper. It is returned
        // only if both the preview and its revision file were written; otherwise the bitmap is
        // recycled and null is returned.
        val generated = decodeWallpaperPreview(wallpaper) ?: return null
        return try {
            if (writePreview(ownerAppUserId, generated, revision)) {
                ChatCustomWallpaperPreview(generated, revision, stamp)
            } else {
                generated.recycle()
                null
            }
        } catch (t: Throwable) {
            generated.recycle()
            null
        }
    }

    /**
     * Validates the owner before staging, so a bad id never creates a temporary file.
     */
    @Synchronized
    fun importFromUri(
        ownerAppUserId: Long,
        contentResolver: ContentResolver,
        uri: Uri,
    ): ChatCustomWallpaperImportResult {
        if (ownerAppUserId <= 0L) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.INVALID_OWNER,
            )
        }

        return when (val staged = stageSource(contentResolver, uri)) {
            StageResult.TooLarge -> ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.FILE_TOO_LARGE,
            )
            StageResult.Unavailable -> ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.SOURCE_UNAVAILABLE,
            )
            is StageResult.Ready -> try {
                // The staged file is deleted in the finally block whether the import succeeds,
                // fails or throws.
                importPreparedFile(ownerAppUserId, staged.file)
            } finally {
                runCatching { staged.file.delete() }
            }
        }
    }

    /** Imports an already staged source file. */
    @Synchronized
    internal fun importPreparedFile(
        ownerAppUserId: Long,
        sourceFile: File,
    ): ChatCustomWallpaperImportResult {
        if (ownerAppUserId <= 0L) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.INVALID_OWNER,
            )
        }
        // Repeats the checks stageSource already made, because this entry point can be given any
        // file.
        if (!sourceFile.isFile || sourceFile.length() <= 0L) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.SOURCE_UNAVAILABLE,
            )
        }
        if (sourceFile.length() > MAX_INPUT_BYTES) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.FILE_TOO_LARGE,
            )
        }

        // A bounds-only decode reads the MIME type and size without allocating pixels, so
        // unsupported or tiny images are rejected cheaply.
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, boundsOptions)
        // A null MIME type becomes an empty string, which is not in SUPPORTED_MIME_TYPES and so
        // leads to UNSUPPORTED_IMAGE.
        val mimeType = boundsOptions.outMimeType.orEmpty().lowercase(Locale.ROOT)
        if (mimeType !in SUPPORTED_MIME_TYPES ||
            boundsOptions.outWidth <= 0 ||
            boundsOptions.outHeight <= 0
        ) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.UNSUPPORTED_IMAGE,
            )
        }
        // Both edges must be at least MIN_SOURCE_EDGE_PX; a 64x1000 image passes and a 63x1000
        // image is rejected.
        if (
            boundsOptions.outWidth < MIN_SOURCE_EDGE_PX ||
            boundsOptions.outHeight < MIN_SOURCE_EDGE_PX
        ) {
            return ChatCustomWallpaperImportResult.Failure(
                ChatCustomWallpaperImportFailure.IMAGE_TOO_SMALL,
            )
        }

        // Every decode error, out-of-memory included, and every null result becomes DECODE_FAILED.
        val decoded = try {
            decodeBounded(
                sourceFile = sourceFile,
                rawWidth = boundsOptions.outWidth,
                rawHeight = boundsOptions.outHeight,
            )
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: Throwable) {
            null
        } ?: return ChatCustomWallpaperImportResult.Failure(
            ChatCustomWallpaperImportFailure.DECODE_FAILED,
        )

        // The outer finally recycles the decoded bitmap on every path after decoding, including
        // the early return when the folder cannot be created.
        return try {
            val target = requireNotNull(wallpaperFile(ownerAppUserId))
            val parent = target.parentFile
            if (parent == null || (!parent.isDirectory && !parent.mkdirs())) {
                return ChatCustomWallpaperImportResult.Failure(
                    ChatCustomWallpaperImportFailure.WRITE_FAILED,
                )
            }
            val atomicFile = AtomicFile(target)
            var stream: FileOutputStream? = null
            try {
                stream = atomicFile.startWrite()
                if (!decoded.compress(outputCompressFormat(), OUTPUT_WEBP_QUALITY, stream)) {
                    throw IOException("Bitmap compression returned false")
                }
                // The data is synced to disk before finishWrite makes the new file the wallpaper.
                stream.fd.sync()
                atomicFile.finishWrite(stream)
                // Clearing the stream tells the catch block that finishWrite has run, so failWrite
                // is not called on a stream that was already committed.
                stream = null
                val storedBytes = target.length()
                if (storedBytes <= 0L) {
                    throw IOException("Stored wallpaper is empty")
                }
                // The old revision file is deleted before the new preview is written. Until both
                // new preview files exist, the cache cannot match, and loadOrCreatePreview will
                // regenerate it.
                invalidatePreviewRevision(ownerAppUserId)
                // The preview is built from the bitmap already in memory. If this step fails the
                // import still succeeds, and the preview is rebuilt on demand later.
                wallpaperRevision(target)?.let { revision ->
                    writePreviewFromBitmap(ownerAppUserId, decoded, revision)
                }
                ChatCustomWallpaperImportResult.Success(
                    width = decoded.width,
                    height = decoded.height,
                    bytes = storedBytes,
                )
            } catch (_: Throwable) {
                // Only a write that was started but not finished is rolled back; the wallpaper
                // that was stored before stays in place.
                stream?.let { failed -> runCatching { atomicFile.failWrite(failed) } }
                ChatCustomWallpaperImportResult.Failure(
                    ChatCustomWallpaperImportFailure.WRITE_FAILED,
                )
            }
        } finally {
            decoded.recycle()
        }
    }

    @Synchronized
    fun deleteWallpaper(ownerAppUserId: Long): Boolean {
        val target = wallpaperFile(ownerAppUserId) ?: return false
        val parent = target.parentFile ?: return false
        val preview = previewFile(ownerAppUserId) ?: return false
        val revision = previewRevisionFile(ownerAppUserId) ?: return false
        // Each of the three files may also have .bak and .new siblings, so nine paths are checked.
        val artifacts = buildList {
            addAtomicArtifacts(target)
            addAtomicArtifacts(preview)
            addAtomicArtifacts(revision)
        }
        // Having nothing to delete counts as success, so deleting twice gives the same result.
        if (artifacts.none(File::exists)) return true

        var allDeleted = true
        artifacts.forEach { file ->
            if (file.exists() && !file.delete()) allDeleted = false
        }
        if (allDeleted) {
            // The owner folder is removed only after every artifact is gone. The result of this
            // delete is ignored and does not change the return value.
            runCatching { parent.delete() }
        }
        return allDeleted
    }

    @Synchronized
    fun clearOwner(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        val owner = ownerDirectory(ownerAppUserId)
        if (!owner.exists()) return true
        // Removes the whole owner folder, including any files the other methods do not know about.
        return owner.deleteRecursively()
    }

    /**
     * Copies the content URI into the cache while counting bytes, so size is enforced even when
     * the provider reports no length and the stream is never held fully in memory.
     */
    private fun stageSource(contentResolver: ContentResolver, uri: Uri): StageResult {
        if (!importCacheDir.isDirectory && !importCacheDir.mkdirs()) {
            return StageResult.Unavailable
        }
        val staged = runCatching {
            File.createTempFile("wallpaper_", ".source", importCacheDir)
        }.getOrNull() ?: return StageResult.Unavailable

        return try {
            // A null stream from the resolver means the source could not be opened; the empty
            // temporary file is deleted and Unavailable is returned.
            contentResolver.openInputStream(uri)?.use { input ->
                staged.outputStream().use { output ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read.toLong()
                        // The limit is checked before writing, so at most one buffer past the
                        // limit is read. A source of exactly 26,214,400 bytes is accepted, and one
                        // more byte gives TooLarge.
                        if (total > MAX_INPUT_BYTES) throw InputTooLargeException()
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync()
                }
                StageResult.Ready(staged)
            } ?: run {
                staged.delete()
                StageResult.Unavailable
            }
        } catch (_: InputTooLargeException) {
            staged.delete()
            StageResult.TooLarge
        } catch (_: Throwable) {
            staged.delete()
            StageResult.Unavailable
        }
    }

    @Throws(IOException::class)
    private fun decodeBounded(
        sourceFile: File,
        rawWidth: Int,
        rawHeight: Int,
    ): Bitmap? {
        // Uses ImageDecoder on API 28 and newer; older versions go through the BitmapFactory path,
        // which applies EXIF orientation by hand.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            decodeWithImageDecoder(sourceFile)
        } else {
            decodeLegacy(sourceFile, rawWidth, rawHeight)
        }
    }

    @Throws(IOException::class)
    private fun decodeWithImageDecoder(sourceFile: File): Bitmap {
        val source = ImageDecoder.createSource(sourceFile)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            val (targetWidth, targetHeight) = targetSize(width, height)
            // A software bitmap, not a hardware one, is needed because the bitmap is later
            // compressed and scaled on the CPU.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false
            // A target size is requested only when the image exceeds the limits, so images already
            // within bounds decode at full size.
            if (targetWidth != width || targetHeight != height) {
                decoder.setTargetSize(targetWidth, targetHeight)
            }
        }
    }

    private fun decodeLegacy(
        sourceFile: File,
        rawWidth: Int,
        rawHeight: Int,
    ): Bitmap? {
        val orientation = runCatching {
            ExifInterface(sourceFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // These four orientations swap width and height when displayed, so the limits are applied
        // to the swapped size.
        val rotated =
            orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE
        val orientedWidth = if (rotated) rawHeight else rawWidth
        val orientedHeight = if (rotated) rawWidth else rawHeight
        val (targetWidth, targetHeight) = targetSize(orientedWidth, orientedHeight)
        // The target is mapped back to raw orientation so that the sample size is chosen against
        // the bytes as stored.
        val targetRawWidth = if (rotated) targetHeight else targetWidth
        val targetRawHeight = if (rotated) targetWidth else targetHeight

        // Keeps doubling the sample size while the halved image still covers the target. Example:
        // a 4000x3000 image with target 1932x1449 gets sample size 2 (2000x1500); at 4, the width
        // of 1000 would fall below 1932.
        var sampleSize = 1
        while (
            rawWidth / (sampleSize * 2) >= targetRawWidth &&
            rawHeight / (sampleSize * 2) >= targetRawHeight
        ) {
            sampleSize *= 2
        }

        val decoded = BitmapFactory.decodeFile(
            sourceFile.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return null

        val oriented = applyExifOrientation(decoded, orientation)
        // applyExifOrientation returns its input unchanged for normal orientation, so the decoded
        // bitmap is recycled only when a new one was made.
        if (oriented !== decoded) decoded.recycle()
        if (oriented.width == targetWidth && oriented.height == targetHeight) return oriented

        // Sampling only reaches powers of two, so a final filtered scale brings the bitmap to the
        // exact target, 2000x1500 to 1932x1449 in the example above.
        val scaled = Bitmap.createScaledBitmap(oriented, targetWidth, targetHeight, true)
        if (scaled !== oriented) oriented.recycle()
        return scaled
    }

    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        // Flips and mirrored rotations are built as a rotation followed by a horizontal mirror.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        // Filtering is on because the matrix may mirror or rotate the pixels.
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )
    }

    /**
     * Uses the smallest of three scales: 1.0 so images are never enlarged, the longest-edge cap,
     * and the square root of the pixel-budget ratio. For 4000x3000, these are 1.0, 0.64 and about
     * 0.483, giving 1932x1449.
     */
    private fun targetSize(width: Int, height: Int): Pair<Int, Int> {
        val maxSide = maxOf(width, height).toDouble()
        val pixels = width.toDouble() * height.toDouble()
        val scale = minOf(
            1.0,
            MAX_OUTPUT_EDGE_PX / maxSide,
            sqrt(MAX_OUTPUT_PIXELS / pixels),
        )
        // The floor keeps both sides within the limits, and the minimum of 1 keeps very thin
        // images from getting a zero edge.
        return Pair(
            maxOf(1, floor(width * scale).toInt()),
            maxOf(1, floor(height * scale).toInt()),
        )
    }

    private fun readValidPreview(
        ownerAppUserId: Long,
        expectedRevision: String,
    ): Bitmap? {
        val preview = previewFile(ownerAppUserId) ?: return null
        val revisionFile = previewRevisionFile(ownerAppUserId) ?: return null
        // A preview with no revision file is treated as stale.
        if (!preview.isFile || preview.length() <= 0L || !revisionFile.isFile) return null
        val storedRevision = runCatching {
            revisionFile.readText(Charsets.UTF_8).trim()
        }.getOrNull()
        // The revision text is trimmed before comparing, and a failed read gives null, which never
        // matches.
        if (storedRevision != expectedRevision) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(preview.absolutePath, bounds)
        // A cached file larger than PREVIEW_MAX_EDGE_PX is not trusted and leads to regeneration.
        if (
            bounds.outWidth <= 0 ||
            bounds.outHeight <= 0 ||
            maxOf(bounds.outWidth, bounds.outHeight) > PREVIEW_MAX_EDGE_PX
        ) return null

        return runCatching {
            BitmapFactory.decodeFile(
                preview.absolutePath,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        }.getOrNull()
    }

    private fun decodeWallpaperPreview(wallpaper: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(wallpaper.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Example: a 2560x1440 wallpaper gives target 256x144. Sample size 8 decodes about
        // 320x180, because 16 would drop the width to 160, below 256.
        val (targetWidth, targetHeight) = previewTargetSize(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        while (
            bounds.outWidth / (sampleSize * 2) >= targetWidth &&
            bounds.outHeight / (sampleSize * 2) >= targetHeight
        ) {
            sampleSize *= 2
        }

        val decoded = try {
            BitmapFactory.decodeFile(
                wallpaper.absolutePath,
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: Throwable) {
            null
        } ?: return null
        // When sampling already matches the target, the decoded bitmap is returned as it is and no
        // scaled copy is made.
        if (decoded.width == targetWidth && decoded.height == targetHeight) return decoded
        return try {
            val scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
            if (scaled !== decoded) decoded.recycle()
            scaled
        } catch (_: OutOfMemoryError) {
            decoded.recycle()
            null
        } catch (_: Throwable) {
            decoded.recycle()
            null
        }
    }

    private fun writePreviewFromBitmap(
        ownerAppUserId: Long,
        wallpaperBitmap: Bitmap,
        revision: String,
    ) {
        val (targetWidth, targetHeight) = previewTargetSize(
            wallpaperBitmap.width,
            wallpaperBitmap.height,
        )
        val preview = try {
            // Copying, instead of reusing the caller's bitmap, means that recycling the preview in
            // the finally block never recycles the wallpaper bitmap the caller still owns.
            if (wallpaperBitmap.width == targetWidth && wallpaperBitmap.height == targetHeight) {
                wallpaperBitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                Bitmap.createScaledBitmap(wallpaperBitmap, targetWidth, targetHeight, true)
            }
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: Throwable) {
            null
        } ?: return

        try {
            writePreview(ownerAppUserId, preview, revision)
        } finally {
            preview.recycle()
        }
    }

    /**
     * The preview is written before its revision. A matching revision is written only after the
     * new preview is complete, and a failure at either step returns false.
     */
    private fun writePreview(
        ownerAppUserId: Long,
        bitmap: Bitmap,
        revision: String,
    ): Boolean {
        val target = previewFile(ownerAppUserId) ?: return false
        val revisionFile = previewRevisionFile(ownerAppUserId) ?: return false
        val parent = target.parentFile ?: return false
        if (!parent.isDirectory && !parent.mkdirs()) return false

        val previewWritten = writeAtomic(target) { stream ->
            if (!bitmap.compress(outputCompressFormat(), PREVIEW_WEBP_QUALITY, stream)) {
                throw IOException("Preview compression returned false")
            }
        }
        if (!previewWritten || !target.isFile || target.length() <= 0L) return false

        return writeAtomic(revisionFile) { stream ->
            stream.write(revision.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Runs block against AtomicFile's new file, syncs it and then commits it; any throw rolls the
     * write back and gives false instead of an exception.
     */
    private fun writeAtomic(
        target: File,
        block: (FileOutputStream) -> Unit,
    ): Boolean {
        val atomic = AtomicFile(target)
        var stream: FileOutputStream? = null
        return try {
            stream = atomic.startWrite()
            block(stream)
            stream.fd.sync()
            atomic.finishWrite(stream)
            stream = null
            true
        } catch (_: Throwable) {
            stream?.let { failed -> runCatching { atomic.failWrite(failed) } }
            false
        }
    }

    private fun invalidatePreviewRevision(ownerAppUserId: Long) {
        val revision = previewRevisionFile(ownerAppUserId) ?: return
        // The revision's .bak and .new siblings are deleted too, so none of them can be used to
        // bring back the old revision.
        atomicArtifacts(revision).forEach { file ->
            if (file.exists()) runCatching { file.delete() }
        }
    }

    /**
     * Produces "<length>:<64 lowercase hex chars of SHA-256>". This changes whenever the stored
     * bytes change, unlike wallpaperStamp, which looks at metadata only.
     */
    private fun wallpaperRevision(wallpaper: File): String? {
        if (!wallpaper.isFile || wallpaper.length() <= 0L) return null
        val digest = try {
            MessageDigest.getInstance("SHA-256")
        } catch (_: Throwable) {
            return null
        }
        return try {
            wallpaper.inputStream().use { input ->
                val buffer = ByteArray(REVISION_BUFFER_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            "${wallpaper.length()}:${digest.digest().joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }}"
        } catch (_: Throwable) {
            null
        }
    }

    private fun wallpaperStamp(wallpaper: File): String =
        "${wallpaper.length()}:${wallpaper.lastModified()}"

    private fun previewTargetSize(width: Int, height: Int): Pair<Int, Int> {
        // The longest side is at least 1, so the division below is never by zero.
        val maxSide = maxOf(width, height).coerceAtLeast(1)
        val scale = minOf(1.0, PREVIEW_MAX_EDGE_PX.toDouble() / maxSide.toDouble())
        return Pair(
            maxOf(1, floor(width * scale).toInt()),
            maxOf(1, floor(height * scale).toInt()),
        )
    }

    private fun MutableList<File>.addAtomicArtifacts(target: File) {
        addAll(atomicArtifacts(target))
    }

    /**
     * The target plus the sibling .bak and .new names that AtomicFile may leave next to it.
     */
    private fun atomicArtifacts(target: File): List<File> = listOf(
        target,
        File("${target.path}.bak"),
        File("${target.path}.new"),
    )

    /**
     * The plain WEBP constant is deprecated on newer platform versions but works on all of them,
     * so one format serves every API level.
     */
    @Suppress("DEPRECATION")
    private fun outputCompressFormat(): Bitmap.CompressFormat =
        Bitmap.CompressFormat.WEBP

    /**
     * Does not check the id itself; callers reject ids of zero or below first.
     */
    private fun ownerDirectory(ownerAppUserId: Long): File =
        File(rootDir, "owner_$ownerAppUserId")

    /**
     * Three staging outcomes, which importFromUri maps to Failure results or passes on to
     * importPreparedFile.
     */
    private sealed class StageResult {
        data class Ready(val file: File) : StageResult()
        object TooLarge : StageResult()
        object Unavailable : StageResult()
    }

    /**
     * Thrown from inside the copy loop so the use blocks close both streams before stageSource
     * maps it to TooLarge.
     */
    private class InputTooLargeException : IOException()

    companion object {
        const val ROOT_DIRECTORY = "chat_wallpapers"
        const val WALLPAPER_FILE_NAME = "wallpaper.webp"
        const val PREVIEW_FILE_NAME = "preview.webp"
        const val PREVIEW_REVISION_FILE_NAME = "preview.revision"
        private const val IMPORT_CACHE_DIRECTORY = "chat_wallpaper_import"
        /**
         * 25 MiB, 26,214,400 bytes, enforced both while staging and in importPreparedFile.
         */
        const val MAX_INPUT_BYTES = 25L * 1024L * 1024L
        const val MIN_SOURCE_EDGE_PX = 64
        const val MAX_OUTPUT_EDGE_PX = 2_560.0
        /**
         * Pixel budget for stored wallpapers; targetSize scales an image by the square root of
         * this limit divided by its pixel count.
         */
        const val MAX_OUTPUT_PIXELS = 2_800_000.0
        const val PREVIEW_MAX_EDGE_PX = 256
        const val OUTPUT_WEBP_QUALITY = 88
        const val PREVIEW_WEBP_QUALITY = 82
        private const val COPY_BUFFER_BYTES = 64 * 1024
        private const val REVISION_BUFFER_BYTES = 64 * 1024
        /**
         * Compared against the lowercased MIME type from the bounds-only decode.
         */
        private val SUPPORTED_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
        )
    }
}
