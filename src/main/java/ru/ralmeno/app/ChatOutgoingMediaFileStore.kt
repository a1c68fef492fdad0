package ru.ralmeno.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Files of queued media messages. A draft is copied into the owner's queue directory when its
 * message is queued, so it survives the draft being discarded and the app being killed; before
 * an upload the copy is checked against the size and SHA-256 recorded in the row.
 */
internal class ChatOutgoingMediaFileStore(context: Context) {
    private val rootDirectory = File(context.applicationContext.filesDir, ROOT_DIRECTORY_NAME)
    private val lock = Any()

    suspend fun persistFromDraft(
        ownerAppUserId: Long,
        draft: ChatAttachmentDraft,
        clientMessageId: String,
        payloadFingerprint: String,
        presentation: String
    ): ChatOutgoingMediaPersistResult = withContext(Dispatchers.IO) {
        val mime = draft.mimeType.trim().lowercase(Locale.US)
        if (ownerAppUserId <= 0L || draft.ownerAppUserId != ownerAppUserId ||
            !ChatMediaPresentationPolicy.isValidForMime(presentation, mime, draft.sizeBytes)
        ) {
            return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_PAYLOAD_INVALID)
        }
        val source = draft.file()
        if (!source.isFile) return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_FILE_MISSING)
        if (source.length() != draft.sizeBytes) return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_FILE_CHANGED)
        val directory = synchronized(lock) {
            val existing = safeOwnerDirectory(ownerAppUserId, create = true)
                ?: return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_STORAGE_UNAVAILABLE)
            val queued = existing.listFiles { file -> file.isFile && !file.name.startsWith(".") }.orEmpty()
            if (queued.size >= MAX_FILES_PER_OWNER ||
                queued.sumOf { it.length() } > MAX_BYTES_PER_OWNER - draft.sizeBytes
            ) {
                return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_QUEUE_LIMIT_REACHED)
            }
            existing
        }
        if (directory.usableSpace in 0 until MIN_FREE_BYTES + draft.sizeBytes) {
            return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_STORAGE_UNAVAILABLE)
        }
        val extension = ChatAttachmentPolicy.safeDisplayName("", mime).substringAfterLast('.')
        val target = File(directory, "${UUID.randomUUID()}.$extension")
        val copiedHash = runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            source.inputStream().use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                    output.fd.sync()
                }
            }
            digest.digest().toHex()
        }.getOrNull()
        if (copiedHash == null) {
            target.delete()
            return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_STORAGE_UNAVAILABLE)
        }
        // The draft changed after it was hashed: what would be sent is not what was composed.
        if (!copiedHash.equals(draft.sha256, ignoreCase = true) || target.length() != draft.sizeBytes) {
            target.delete()
            return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_FILE_CHANGED)
        }
        val withGeometry = ChatStableMediaGeometryPolicy.isUsableHint(draft.width, draft.height)
        val payload = ChatOutgoingMediaPayload(
            // Files without a picture (audio, documents) have no geometry to record.
            version = if (withGeometry) ChatOutgoingMediaPayload.GEOMETRY_VERSION else ChatOutgoingMediaPayload.PRESENTATION_VERSION,
            filePath = target.absolutePath,
            displayName = ChatAttachmentPolicy.safeDisplayName(draft.displayName, mime),
            mimeType = mime,
            sizeBytes = draft.sizeBytes,
            sha256 = copiedHash,
            clientMessageId = clientMessageId,
            payloadFingerprint = payloadFingerprint.lowercase(Locale.US),
            presentation = ChatMediaPresentationPolicy.normalize(presentation),
            width = if (withGeometry) draft.width else 0,
            height = if (withGeometry) draft.height else 0
        )
        if (!payload.isStructurallyValid()) {
            target.delete()
            return@withContext failed(ChatOutgoingMediaQueuePolicy.ERROR_PAYLOAD_INVALID)
        }
        ChatOutgoingMediaPersistResult(ok = true, payload = payload)
    }

    suspend fun resolve(item: ChatOutgoingQueueItem): ChatOutgoingMediaResolveResult = withContext(Dispatchers.IO) {
        val payload = ChatOutgoingMediaPayload.decode(item.payloadData)
            ?: return@withContext ChatOutgoingMediaResolveResult(false, error = ChatOutgoingMediaQueuePolicy.ERROR_PAYLOAD_INVALID)
        val file = ownedFile(item.ownerAppUserId, payload)
            ?: return@withContext ChatOutgoingMediaResolveResult(false, error = ChatOutgoingMediaQueuePolicy.ERROR_FILE_MISSING)
        if (!file.isFile) {
            return@withContext ChatOutgoingMediaResolveResult(false, error = ChatOutgoingMediaQueuePolicy.ERROR_FILE_MISSING)
        }
        val hash = runCatching { file.sha256Hex() }.getOrNull()
            ?: return@withContext ChatOutgoingMediaResolveResult(false, error = ChatOutgoingMediaQueuePolicy.ERROR_STORAGE_UNAVAILABLE)
        if (file.length() != payload.sizeBytes || hash != payload.sha256) {
            return@withContext ChatOutgoingMediaResolveResult(false, error = ChatOutgoingMediaQueuePolicy.ERROR_FILE_CHANGED)
        }
        ChatOutgoingMediaResolveResult(
            ok = true,
            source = payload.toUploadSource(item.ownerAppUserId),
            payload = payload
        )
    }

    /** A file: URL of the queued copy for the optimistic row, or "" when there is none. */
    fun localPreviewUrl(item: ChatOutgoingQueueItem): String {
        val payload = ChatOutgoingMediaPayload.decode(item.payloadData) ?: return ""
        val file = ownedFile(item.ownerAppUserId, payload)?.takeIf { it.isFile } ?: return ""
        return file.toURI().toString()
    }

    suspend fun deleteForItem(item: ChatOutgoingQueueItem) = withContext(Dispatchers.IO) {
        val payload = ChatOutgoingMediaPayload.decode(item.payloadData) ?: return@withContext
        ownedFile(item.ownerAppUserId, payload)?.delete()
        Unit
    }

    /**
     * Media rows still waiting to be sent whose file is gone or unreadable, and the number of
     * files in the owner's directory that no row names any more (those are deleted).
     */
    suspend fun reconcile(
        ownerAppUserId: Long,
        items: List<ChatOutgoingQueueItem>
    ): ChatOutgoingMediaReconcileResult = withContext(Dispatchers.IO) {
        val invalid = ArrayList<Long>()
        val referenced = HashSet<String>()
        items.filter { it.ownerAppUserId == ownerAppUserId && it.payloadType == ChatOutgoingQueueItem.PAYLOAD_IMAGE }
            .forEach { item ->
                val payload = ChatOutgoingMediaPayload.decode(item.payloadData)
                val file = payload?.let { ownedFile(ownerAppUserId, it) }?.takeIf { it.isFile }
                if (file != null) referenced += file.canonicalPath
                val waiting = item.status != ChatOutgoingQueueStatus.FAILED && item.status != ChatOutgoingQueueStatus.SENT
                if (waiting && (file == null || file.length() != payload?.sizeBytes)) invalid += item.localId
            }
        var removed = 0
        synchronized(lock) {
            safeOwnerDirectory(ownerAppUserId, create = false)
                ?.listFiles { file -> file.isFile }
                .orEmpty()
                .filter { file -> file.canonicalPath !in referenced }
                .forEach { orphan -> if (orphan.delete()) removed++ }
        }
        ChatOutgoingMediaReconcileResult(invalidLocalIds = invalid, removedOrphanFiles = removed)
    }

    suspend fun clearOwner(ownerAppUserId: Long) = withContext(Dispatchers.IO) {
        synchronized(lock) { safeOwnerDirectory(ownerAppUserId, create = false)?.deleteRecursively() }
        Unit
    }

    // The payload's path is trusted only inside this owner's directory.
    private fun ownedFile(ownerAppUserId: Long, payload: ChatOutgoingMediaPayload): File? {
        val directory = safeOwnerDirectory(ownerAppUserId, create = false) ?: return null
        val file = runCatching { File(payload.filePath).canonicalFile }.getOrNull() ?: return null
        return file.takeIf { it.parentFile == directory }
    }

    private fun safeOwnerDirectory(ownerAppUserId: Long, create: Boolean): File? {
        if (ownerAppUserId <= 0L) return null
        return runCatching {
            val root = rootDirectory.canonicalFile
            val directory = File(root, ownerAppUserId.toString()).canonicalFile
            if (directory.parentFile != root) return null
            if (create && !directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) return null
            directory.takeIf { it.isDirectory }
        }.getOrNull()
    }

    private fun failed(error: String) = ChatOutgoingMediaPersistResult(ok = false, error = error)

    private fun File.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private companion object {
        const val ROOT_DIRECTORY_NAME = "chat_outgoing_media"
        const val MAX_FILES_PER_OWNER = 50
        const val MAX_BYTES_PER_OWNER = 512L * 1024L * 1024L
        const val MIN_FREE_BYTES = 64L * 1024L * 1024L
        const val BUFFER_BYTES = 64 * 1024
    }
}
