package ru.ralmeno.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Received chat media kept on disk per owner, so scrolling back or reopening a chat does not
 * download it again. Each owner has a directory with the files and an index; the least recently
 * used entries go first once the owner's budget is exceeded. Secret and temporary rooms never
 * reach it (ChatMessageMediaCacheRequest.allowDiskCache), and every file is checked to be
 * complete before it is stored or served.
 */
class ChatMessageMediaDiskCache(context: Context) {
    data class Entry(
        val key: String,
        val url: String,
        val fileName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val createdAt: Long,
        val lastAccessAt: Long
    )

    data class CachedFile(
        val uriString: String,
        val file: File,
        val mimeType: String,
        val sizeBytes: Long
    )

    class CachedBytes(
        val bytes: ByteArray,
        val mimeType: String
    )

    private val rootDirectory = File(context.applicationContext.cacheDir, ROOT_DIRECTORY_NAME)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val lock = Any()
    internal val entriesByOwner = HashMap<Long, LinkedHashMap<String, Entry>>()
    internal val loadedOwnerGenerations = HashMap<Long, Long>()
    internal val lastIndexWriteAtByOwner = HashMap<Long, Long>()
    // "owner:key" of files already checked complete in this process.
    internal val verifiedContent = HashSet<String>()
    // "owner:key" of video downloads running now, so concurrent callers share one.
    internal val inFlight = HashMap<String, Deferred<CachedFile?>>()

    internal suspend fun readBytes(
        request: ChatMessageMediaCacheRequest?,
        url: String,
        allowedMimeTypes: Set<String>,
        maxCacheBytes: Long
    ): CachedBytes? = withContext(Dispatchers.IO) {
        val owner = usableOwner(request) ?: return@withContext null
        val key = keyFor(url)
        val (entry, file) = lookup(owner, key, allowedMimeTypes, maxCacheBytes) ?: return@withContext null
        val bytes = runCatching { file.readBytes() }.getOrNull()
        val contentKey = "$owner:$key"
        val verified = synchronized(lock) { contentKey in verifiedContent }
        if (bytes == null || bytes.size.toLong() != entry.sizeBytes ||
            (!verified && !ChatMediaPayloadIntegrity.isCompleteImage(bytes, entry.mimeType))
        ) {
            remove(owner, key)
            return@withContext null
        }
        synchronized(lock) { verifiedContent += contentKey }
        touch(owner, key)
        CachedBytes(bytes, entry.mimeType)
    }

    internal suspend fun storeBytes(
        request: ChatMessageMediaCacheRequest?,
        url: String,
        bytes: ByteArray,
        mimeType: String,
        allowedMimeTypes: Set<String>,
        maxCacheBytes: Long
    ): Entry? = withContext(Dispatchers.IO) {
        val owner = usableOwner(request) ?: return@withContext null
        val mime = normalizeMime(mimeType)
        if (mime !in allowedMimeTypes.map(::normalizeMime) || bytes.isEmpty() || bytes.size > maxCacheBytes) {
            return@withContext null
        }
        if (!ChatMediaPayloadIntegrity.isCompleteImage(bytes, mime)) return@withContext null
        val generation = ownerGeneration(owner)
        val directory = synchronized(lock) { safeOwnerDirectory(owner, true) } ?: return@withContext null
        val temp = File(directory, ".${UUID.randomUUID()}.part")
        val written = runCatching {
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
        }.isSuccess
        if (!written) {
            temp.delete()
            return@withContext null
        }
        commit(owner, generation, keyFor(url), url, temp, mime, bytes.size.toLong())?.let { (entry, _) -> entry }
            .also { temp.delete() }
    }

    /**
     * The cached copy of a video, downloading it first when needed. Null when caching is not
     * allowed for this message or the download fails; the caller then streams from the network.
     */
    internal suspend fun resolveVideo(
        request: ChatMessageMediaCacheRequest?,
        url: String
    ): CachedFile? {
        val owner = usableOwner(request) ?: return null
        val key = keyFor(url)
        withContext(Dispatchers.IO) {
            lookup(owner, key, VIDEO_MIME_TYPES, MAX_VIDEO_BYTES)
        }?.let { (entry, file) ->
            touch(owner, key)
            return cachedFile(entry, file)
        }
        val flightKey = "$owner:$key"
        val generation = ownerGeneration(owner)
        val deferred = synchronized(lock) {
            inFlight[flightKey] ?: scope.async(start = CoroutineStart.LAZY) {
                resolveVideoDeferred(this@ChatMessageMediaDiskCache, owner, generation, key, url, VIDEO_MIME_TYPES, MAX_VIDEO_BYTES)
            }.also { created ->
                inFlight[flightKey] = created
                created.invokeOnCompletion {
                    synchronized(lock) { if (inFlight[flightKey] === created) inFlight.remove(flightKey) }
                }
            }
        }
        deferred.start()
        return try {
            deferred.await()
        } catch (error: CancellationException) {
            // A cancelled shared download (owner cleared) is a miss, not the caller's cancellation.
            if (!deferred.isCancelled) throw error
            null
        }
    }

    internal suspend fun downloadVideoToCache(
        ownerAppUserId: Long,
        generation: Long,
        sourceKey: String,
        rawUrl: String,
        allowedMimeTypes: Set<String>,
        maxBytes: Long
    ): CachedFile? = withContext(Dispatchers.IO) {
        val url = rawUrl.trim()
        if (!url.startsWith("https://", ignoreCase = true)) return@withContext null
        val directory = synchronized(lock) { safeOwnerDirectory(ownerAppUserId, true) } ?: return@withContext null
        val temp = File(directory, ".${UUID.randomUUID()}.part")
        var connection: HttpURLConnection? = null
        try {
            val headers = ChatMediaRequestAuthorization.headersForUrl(url)
            // Protected media without credentials would only earn a 401.
            if (ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(url) && headers.isEmpty()) return@withContext null
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                useCaches = false
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val declaredLength = connection.contentLengthLong
            if (declaredLength > maxBytes) return@withContext null
            var total = 0L
            val header = ByteArray(16)
            var headerSize = 0
            connection.inputStream.use { input ->
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        if (total > maxBytes) return@withContext null
                        if (headerSize < header.size) {
                            val take = minOf(count, header.size - headerSize)
                            System.arraycopy(buffer, 0, header, headerSize, take)
                            headerSize += take
                        }
                        output.write(buffer, 0, count)
                    }
                    output.fd.sync()
                }
            }
            val mime = sniffMediaMime(header.copyOf(headerSize))
            if (total <= 0L ||
                !ChatMediaPayloadIntegrity.declaredLengthMatches(declaredLength, total) ||
                mime == null || mime !in allowedMimeTypes ||
                !ChatMediaPayloadIntegrity.isUsableCachedFile(temp, mime)
            ) {
                temp.delete()
                return@withContext null
            }
            commit(ownerAppUserId, generation, sourceKey, url, temp, mime, total)
                ?.let { (entry, file) -> cachedFile(entry, file) }
        } catch (error: CancellationException) {
            temp.delete()
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Media download to cache failed: ${error.javaClass.simpleName}")
            temp.delete()
            null
        } finally {
            connection?.disconnect()
            temp.delete()
        }
    }

    /**
     * Puts a file this device just sent under the URL the server gave it, so the sender's own
     * message shows without downloading what it already has.
     */
    internal suspend fun seedFile(
        request: ChatMessageMediaCacheRequest?,
        canonicalUrl: String,
        sourceFile: File,
        contentType: String,
        allowedContentTypes: Set<String>,
        maxBytes: Long
    ): CachedFile? = withContext(Dispatchers.IO) {
        val owner = usableOwner(request) ?: return@withContext null
        val mime = normalizeMime(contentType)
        val size = sourceFile.length()
        if (!sourceFile.isFile || size <= 0L || size > maxBytes || mime !in allowedContentTypes.map(::normalizeMime)) {
            return@withContext null
        }
        val generation = ownerGeneration(owner)
        val directory = synchronized(lock) { safeOwnerDirectory(owner, true) } ?: return@withContext null
        val temp = File(directory, ".${UUID.randomUUID()}.part")
        try {
            sourceFile.inputStream().use { input ->
                FileOutputStream(temp).use { output ->
                    input.copyTo(output, BUFFER_BYTES)
                    output.fd.sync()
                }
            }
            // Types the integrity check knows must pass it; documents are kept as they are.
            if (temp.length() != size || (mime in CHECKED_MIME_TYPES && !ChatMediaPayloadIntegrity.isUsableCachedFile(temp, mime))) {
                return@withContext null
            }
            commit(owner, generation, keyFor(canonicalUrl), canonicalUrl.trim(), temp, mime, size)
                ?.let { (entry, file) -> cachedFile(entry, file) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        } finally {
            temp.delete()
        }
    }

    suspend fun clearOwner(ownerAppUserId: Long) = withContext(Dispatchers.IO) {
        ru.ralmeno.app.clearOwner(this@ChatMessageMediaDiskCache, ownerAppUserId)
    }

    internal fun safeOwnerDirectory(ownerAppUserId: Long, create: Boolean): File? {
        if (ownerAppUserId <= 0L) return null
        return runCatching {
            val root = rootDirectory.canonicalFile
            val directory = File(root, ownerAppUserId.toString()).canonicalFile
            if (directory.parentFile != root) return null
            if (create && !directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) return null
            directory.takeIf { it.isDirectory }
        }.getOrNull()
    }

    /** Loads the owner's index once per owner generation; entries whose file is gone are dropped. */
    internal fun ensureLoadedLocked(ownerAppUserId: Long) {
        val generation = ownerGeneration(ownerAppUserId)
        if (loadedOwnerGenerations[ownerAppUserId] == generation && entriesByOwner.containsKey(ownerAppUserId)) return
        val entries = LinkedHashMap<String, Entry>()
        val directory = safeOwnerDirectory(ownerAppUserId, false)
        if (directory != null) {
            runCatching {
                val array = JSONObject(File(directory, INDEX_FILE_NAME).readText()).optJSONArray("entries") ?: JSONArray()
                for (index in 0 until array.length()) {
                    val row = array.optJSONObject(index) ?: continue
                    val entry = Entry(
                        key = row.optString("key"),
                        url = row.optString("url"),
                        fileName = row.optString("file"),
                        mimeType = row.optString("mime"),
                        sizeBytes = row.optLong("size"),
                        createdAt = row.optLong("created_at"),
                        lastAccessAt = row.optLong("last_access_at")
                    )
                    val file = File(directory, entry.fileName)
                    if (entry.key.matches(KEY_PATTERN) && entry.fileName == fileNameFor(entry.key, entry.mimeType) &&
                        file.isFile && file.length() == entry.sizeBytes
                    ) {
                        entries[entry.key] = entry
                    }
                }
            }
        }
        entriesByOwner[ownerAppUserId] = entries
        loadedOwnerGenerations[ownerAppUserId] = generation
    }

    /**
     * Drops least recently used entries beyond the owner's budget, then saves the index; with
     * force the save ignores the write throttle.
     */
    internal fun trimLocked(ownerAppUserId: Long, force: Boolean) {
        val entries = entriesByOwner[ownerAppUserId] ?: return
        val directory = safeOwnerDirectory(ownerAppUserId, false)
        var totalBytes = entries.values.sumOf { it.sizeBytes }
        var changed = false
        val oldestFirst = entries.values.sortedWith(compareBy<Entry> { it.lastAccessAt }.thenBy { it.createdAt })
        for (entry in oldestFirst) {
            if (totalBytes <= MAX_OWNER_BYTES && entries.size <= MAX_OWNER_ENTRIES) break
            entries.remove(entry.key)
            verifiedContent.remove("$ownerAppUserId:${entry.key}")
            directory?.let { File(it, entry.fileName).delete() }
            totalBytes -= entry.sizeBytes
            changed = true
        }
        writeIndexLocked(ownerAppUserId, force || changed)
    }

    private fun lookup(
        owner: Long,
        key: String,
        allowedMimeTypes: Set<String>,
        maxBytes: Long
    ): Pair<Entry, File>? = synchronized(lock) {
        ensureLoadedLocked(owner)
        val entry = entriesByOwner[owner]?.get(key) ?: return null
        val directory = safeOwnerDirectory(owner, false) ?: return null
        val file = File(directory, entry.fileName)
        if (!file.isFile || file.length() != entry.sizeBytes) {
            removeLocked(owner, key)
            return null
        }
        if (entry.mimeType !in allowedMimeTypes.map(::normalizeMime) || entry.sizeBytes > maxBytes) return null
        entry to file
    }

    // Moves a checked temp file into place, unless the owner was cleared since the work began.
    private fun commit(
        owner: Long,
        generation: Long,
        key: String,
        url: String,
        temp: File,
        mime: String,
        size: Long
    ): Pair<Entry, File>? = synchronized(lock) {
        if (generation != ownerGeneration(owner)) return null
        val directory = safeOwnerDirectory(owner, true) ?: return null
        ensureLoadedLocked(owner)
        val fileName = fileNameFor(key, mime)
        val target = File(directory, fileName)
        target.delete()
        if (!temp.renameTo(target)) return null
        val now = System.currentTimeMillis()
        val entry = Entry(key, url, fileName, mime, size, now, now)
        entriesByOwner.getOrPut(owner) { LinkedHashMap() }[key] = entry
        verifiedContent += "$owner:$key"
        trimLocked(owner, true)
        if (entriesByOwner[owner]?.containsKey(key) != true) return null
        entry to target
    }

    private fun touch(owner: Long, key: String) {
        synchronized(lock) {
            val entries = entriesByOwner[owner] ?: return
            val entry = entries[key] ?: return
            entries[key] = entry.copy(lastAccessAt = System.currentTimeMillis())
            writeIndexLocked(owner, false)
        }
    }

    private fun remove(owner: Long, key: String) {
        synchronized(lock) { removeLocked(owner, key) }
    }

    private fun removeLocked(owner: Long, key: String) {
        val entry = entriesByOwner[owner]?.remove(key) ?: return
        verifiedContent.remove("$owner:$key")
        safeOwnerDirectory(owner, false)?.let { File(it, entry.fileName).delete() }
        writeIndexLocked(owner, true)
    }

    // Access times alone are saved at most every INDEX_WRITE_INTERVAL_MS; losing a few is harmless.
    private fun writeIndexLocked(owner: Long, force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - (lastIndexWriteAtByOwner[owner] ?: 0L) < INDEX_WRITE_INTERVAL_MS) return
        val entries = entriesByOwner[owner] ?: return
        val directory = safeOwnerDirectory(owner, entries.isNotEmpty()) ?: return
        val array = JSONArray()
        entries.values.forEach { entry ->
            array.put(
                JSONObject()
                    .put("key", entry.key)
                    .put("url", entry.url)
                    .put("file", entry.fileName)
                    .put("mime", entry.mimeType)
                    .put("size", entry.sizeBytes)
                    .put("created_at", entry.createdAt)
                    .put("last_access_at", entry.lastAccessAt)
            )
        }
        val temp = File(directory, ".$INDEX_FILE_NAME.tmp")
        val written = runCatching {
            temp.writeText(JSONObject().put("v", 1).put("entries", array).toString())
            temp.renameTo(File(directory, INDEX_FILE_NAME))
        }.getOrDefault(false)
        if (written) lastIndexWriteAtByOwner[owner] = now else temp.delete()
    }

    private fun cachedFile(entry: Entry, file: File): CachedFile =
        CachedFile(file.toURI().toString(), file, entry.mimeType, entry.sizeBytes)

    private fun usableOwner(request: ChatMessageMediaCacheRequest?): Long? =
        request?.takeIf { it.allowDiskCache && it.ownerAppUserId > 0L }?.ownerAppUserId

    private fun keyFor(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun fileNameFor(key: String, mime: String): String =
        "$key.${EXTENSIONS[mime] ?: "bin"}"

    private fun normalizeMime(mime: String): String = mime.substringBefore(';').trim().lowercase(Locale.US)

    // Video and audio are recognised by their container; images by ChatAttachmentPolicy.
    private fun sniffMediaMime(header: ByteArray): String? {
        val isWebm = header.size >= 4 &&
            (header[0].toInt() and 0xFF) == 0x1A && (header[1].toInt() and 0xFF) == 0x45 &&
            (header[2].toInt() and 0xFF) == 0xDF && (header[3].toInt() and 0xFF) == 0xA3
        return if (isWebm) "video/webm" else ChatAttachmentPolicy.detectMime(header)
    }

    companion object {
        private const val TAG = "ChatMediaDiskCache"
        private const val ROOT_DIRECTORY_NAME = "chat_message_media"
        private const val INDEX_FILE_NAME = "index.json"
        private const val MAX_OWNER_BYTES = 256L * 1024L * 1024L
        private const val MAX_OWNER_ENTRIES = 1_500
        private const val MAX_VIDEO_BYTES = 50L * 1024L * 1024L
        private const val INDEX_WRITE_INTERVAL_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 7_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val BUFFER_BYTES = 64 * 1024
        private val KEY_PATTERN = Regex("^[a-f0-9]{64}$")
        private val VIDEO_MIME_TYPES = setOf("video/mp4", "video/webm")
        private val CHECKED_MIME_TYPES = setOf(
            "image/jpeg", "image/png", "image/gif", "image/webp", "video/mp4", "video/webm", "audio/mpeg"
        )
        private val EXTENSIONS = mapOf(
            "image/jpeg" to "jpg",
            "image/png" to "png",
            "image/gif" to "gif",
            "image/webp" to "webp",
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "audio/mpeg" to "mp3",
            "audio/ogg" to "ogg",
            "audio/wav" to "wav"
        )

        private val generationLock = Any()
        private val ownerGenerations = HashMap<Long, Long>()

        /**
         * Makes every instance forget what it loaded for the owner and drop downloads that were
         * started before, so nothing of a signed-out account is written back.
         */
        fun invalidateOwner(ownerAppUserId: Long) {
            synchronized(generationLock) {
                ownerGenerations[ownerAppUserId] = (ownerGenerations[ownerAppUserId] ?: 0L) + 1L
            }
        }

        private fun ownerGeneration(ownerAppUserId: Long): Long =
            synchronized(generationLock) { ownerGenerations[ownerAppUserId] ?: 0L }
    }
}
