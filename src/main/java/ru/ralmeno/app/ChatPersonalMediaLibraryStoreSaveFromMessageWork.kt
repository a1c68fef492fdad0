/*
 * Saves media referenced by a chat message into the owner's personal library. It checks the owner
 * id and source URL, makes sure the disk has room, and downloads into a temporary .part file. The
 * download is then checked for MIME type, size, a library reference for GIF-like video, and probed
 * dimensions. Under the store's lock it reads the owner's index and refreshes an existing entry
 * when the same kind and SHA-256 are already there. Otherwise it enforces per-kind item and byte
 * limits, moves the temp file to a content-named final file and appends a new index item. Failures
 * come back as result message codes; only coroutine cancellation is rethrown.
 */
package ru.ralmeno.app

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ChatPersonalMediaLibraryStore.saveFromMessageWork(
    ownerAppUserId: Long,
    source: ChatPersonalMediaSource
): ChatPersonalMediaSaveResult {
    // Non-positive owner ids are rejected before any directory is touched.
    if (ownerAppUserId <= 0L) {
        return ChatPersonalMediaSaveResult(saved = false, item = null, alreadySaved = false, message = "auth_required")
    }

    // The trimmed URL is used only for the allow check; downloadToFile still receives the whole
    // source.
    val safeUrl = source.url.trim()
    if (!isAllowedSource(source.kind, safeUrl)) {
        return ChatPersonalMediaSaveResult(saved = false, item = null, alreadySaved = false, message = "unsupported_source")
    }

    // Only the owner directory is resolved under the lock; the kind directory below it is resolved
    // outside.
    val ownerDirectory = synchronized(lock) {
        safeOwnerDirectory(ownerAppUserId, create = true)
    } ?: return ChatPersonalMediaSaveResult(saved = false, item = null, alreadySaved = false, message = "storage_unavailable")
    val kindDirectory = safeKindDirectory(ownerDirectory, source.kind, create = true)
        ?: return ChatPersonalMediaSaveResult(saved = false, item = null, alreadySaved = false, message = "storage_unavailable")

    // For example, with a 10 MiB cap for this kind, any usable space from 0 up to just under 74
    // MiB fails the check below.
    val maxMimeBytes = maxDownloadBytes(source.kind)
    val usableSpace = kindDirectory.usableSpace
    // Require 64 MiB of headroom on top of the largest allowed download.
    if (usableSpace in 0..(67_108_864L + maxMimeBytes) - 1L) {
        return ChatPersonalMediaSaveResult(saved = false, item = null, alreadySaved = false, message = "insufficient_storage")
    }

    // The dot-prefixed random name keeps concurrent downloads apart and can never equal a final
    // file named by hash and extension.
    val temp = File(kindDirectory, ".${UUID.randomUUID()}.part")

    try {
        val downloaded = downloadToFile(source, temp)
        if (downloaded == null) {
            temp.delete()
            return ChatPersonalMediaSaveResult(false, null, false, "download_failed")
        }

        val mime = downloaded.mimeType
        if (!isAllowedMime(source.kind, mime)) {
            temp.delete()
            return ChatPersonalMediaSaveResult(
                saved = false,
                item = null,
                alreadySaved = false,
                message = "unsupported_media_type"
            )
        }
        if (downloaded.sizeBytes > maxBytesForMime(source.kind, mime)) {
            temp.delete()
            return ChatPersonalMediaSaveResult(
                saved = false,
                item = null,
                alreadySaved = false,
                message = "file_too_large"
            )
        }

        // GIF-type video is accepted only when it carries a positive origin media library id;
        // every other MIME passes this check.
        val hasValidExternalReference =
            mime !in ChatPersonalMediaLibraryStore.VIDEO_GIF_MIME_TYPES ||
                source.originMediaLibraryId > 0L
        if (!hasValidExternalReference) {
            temp.delete()
            return ChatPersonalMediaSaveResult(
                saved = false,
                item = null,
                alreadySaved = false,
                message = "missing_media_reference"
            )
        }

        val probe = probeMedia(temp, source.kind, mime)
        if (probe == null) {
            temp.delete()
            return ChatPersonalMediaSaveResult(false, null, false, "unsafe_dimensions")
        }

        // Reading the index, deduplicating, checking quota, placing the file and writing the index
        // happen as one step, so concurrent saves for the same owner cannot interleave.
        return synchronized(lock) {
            val existing = readIndex(ownerDirectory)
                .filter { safeItemFile(it) != null }
            val duplicate = existing.firstOrNull {
                // The id is the content hash, so saving identical bytes again under the same kind
                // matches here.
                it.kind == source.kind && it.id == downloaded.sha256
            }
            if (duplicate != null) {
                temp.delete()
                val now = System.currentTimeMillis()
                // A positive stored origin id is kept; otherwise the source's id is used, with
                // negatives stored as 0.
                val updated = duplicate.copy(
                    lastUsedAt = now,
                    originMediaLibraryId = duplicate.originMediaLibraryId
                        .takeIf { it > 0L }
                        ?: source.originMediaLibraryId.coerceAtLeast(0L)
                )
                writeIndex(ownerDirectory, existing.map { item ->
                    if (item.kind == duplicate.kind && item.id == duplicate.id) updated else item
                })
                return@synchronized ChatPersonalMediaSaveResult(
                    saved = true,
                    item = updated,
                    alreadySaved = true
                )
            }

            val kindCount = existing.count { it.kind == source.kind }
            // Sums only this kind's sizes, treating negative sizes as 0.
            val quotaBytes = existing
                .filter { it.kind == source.kind }
                .fold(0L) { total, item ->
                    (total + item.sizeBytes.coerceAtLeast(0L)).coerceAtMost(Long.MAX_VALUE)
                }
            // The byte check is written as existing > max - new rather than existing + new > max;
            // e.g. max 100, existing 90, new 15 gives 90 > 85 and is rejected.
            if (kindCount >= maxItems(source.kind) || quotaBytes > maxTotalBytes(source.kind) - downloaded.sizeBytes) {
                temp.delete()
                return@synchronized ChatPersonalMediaSaveResult(
                    saved = false,
                    item = null,
                    alreadySaved = false,
                    message = "library_limit_reached"
                )
            }

            val extension = extensionForPersonalMime(mime)
                ?: return@synchronized ChatPersonalMediaSaveResult(
                    saved = false,
                    item = null,
                    alreadySaved = false,
                    message = "unsupported_media_type"
                )
            val finalFile = File(kindDirectory, "${downloaded.sha256}.$extension")
            // An existing file with this hash name already holds the same content, so the temp
            // copy is just discarded.
            if (finalFile.exists()) {
                temp.delete()
            } else if (!temp.renameTo(finalFile)) {
                // Fallback when rename fails: copy in 64 KiB chunks and sync to disk before
                // dropping the temp file.
                finalFile.outputStream().use { output ->
                    temp.inputStream().use { input -> input.copyTo(output, 64 * 1024) }
                    output.fd.sync()
                }
                // If the temp file cannot be removed, the copy is deleted too and the save fails.
                if (!temp.delete()) {
                    finalFile.delete()
                    return@synchronized ChatPersonalMediaSaveResult(
                        saved = false,
                        item = null,
                        alreadySaved = false,
                        message = "storage_unavailable"
                    )
                }
            }

            val now = System.currentTimeMillis()
            val item = ChatPersonalMediaItem(
                id = downloaded.sha256,
                ownerAppUserId = ownerAppUserId,
                kind = source.kind,
                title = safeTitle(source.title, source.kind),
                filePath = finalFile.absolutePath,
                mimeType = mime,
                sizeBytes = downloaded.sizeBytes,
                width = probe.width,
                height = probe.height,
                createdAt = now,
                lastUsedAt = now,
                originMediaLibraryId = source.originMediaLibraryId.coerceAtLeast(0L)
            )
            val updatedIndex = existing + item
            // The index is written only after the file exists; if validation or the write fails,
            // the placed file is deleted so no file lacks an index entry.
            if (safeItemFile(item) == null || !writeIndex(ownerDirectory, updatedIndex)) {
                finalFile.delete()
                return@synchronized ChatPersonalMediaSaveResult(
                    saved = false,
                    item = null,
                    alreadySaved = false,
                    message = "storage_unavailable"
                )
            }
            ChatPersonalMediaSaveResult(saved = true, item = item, alreadySaved = false)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown after cleanup so the coroutine still ends as cancelled.
        temp.delete()
        throw error
    } catch (error: Throwable) {
        // Any other error, including I/O during copy, is reported as download_failed.
        temp.delete()
        return ChatPersonalMediaSaveResult(
            saved = false,
            item = null,
            alreadySaved = false,
            message = "download_failed"
        )
    }
}
