/*
 * Manages diagnostic text files for chat performance events: the public append currently discards
 * its input, and close marks the store closed once and stops its single-thread executor. The
 * private write path prefixes each event with a timestamp, opens a target lazily and rolls to a
 * new numbered part when the next line would pass 2 MiB. Targets come from a MediaStore Downloads
 * entry on Android Q and later, falling back to an app-specific Documents directory or internal
 * storage. Each successful open prunes older files with the same prefix, keeping the newest 24 per
 * location. partNumber, target, bytesWritten and linesSinceFlush are plain mutable fields with no
 * locking.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Diagnostics sink that writes on a single background thread,
 * rotating files by size and capping the number of retained files.
 */
class ChatPerformanceDeviceLogStore(
    context: Context,
    private val filePrefix: String = DEFAULT_FILE_PREFIX
) {
    private val appContext = context.applicationContext
    private val closed = AtomicBoolean(false)
    private val droppedWrites = AtomicInteger(0)
    /**
     * Combines wall-clock time, process id and a process-wide counter, so two stores created in
     * the same millisecond in one process still get distinct file names.
     */
    private val sessionStamp = "${timestampForFileName()}_p${Process.myPid()}_s${SESSION_SEQUENCE.incrementAndGet()}"
    /**
     * One worker thread with a queue of 256 tasks; AbortPolicy makes submission throw
     * RejectedExecutionException once the queue is full instead of blocking the caller.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue<Runnable>(MAX_PENDING_WRITES),
        ThreadFactory { runnable ->
            Thread(runnable, "ChatPerf26B1FileWriter").apply {
                // A daemon thread does not keep the process alive at exit.
                isDaemon = true
                // One below the default thread priority of 5.
                priority = 4
            }
        },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Advances only after a successful open, so a failed open retries the same part number.
     */
    private var partNumber = 1
    private var target: OpenTarget? = null
    /**
     * UTF-8 bytes written to the current target, including one byte per line terminator; reset on
     * every open and close.
     */
    private var bytesWritten = 0L
    private var linesSinceFlush = 0

    // File logging is disabled: events are discarded.
    fun append(event: String) {
    }

    private fun appendSafeLine(safeLine: String) {
        appendOnWriterThread(safeLine)
    }

    fun close() {
        // compareAndSet makes repeated calls no-ops.
        if (!closed.compareAndSet(false, true)) return
        // shutdownNow discards queued tasks and interrupts the worker; it does not flush or close
        // the current target.
        executor.shutdownNow()
    }

    private fun drainAndClose() {
        val dropped = droppedWrites.getAndSet(0)
        // Records how many writes were counted as dropped before the target is closed.
        if (dropped > 0) appendOnWriterThread("event=device_log_dropped count=$dropped")
        closeCurrentTarget()
    }

    private fun appendOnWriterThread(event: String) {
        val safeLine = "${timestampForLine()} $event"
        // For example, a 99-byte line counts as 100, so at bytesWritten 2,097,100 the total
        // 2,097,200 exceeds 2,097,152 and a new part is opened before writing.
        val encodedBytes = safeLine.toByteArray(Charsets.UTF_8).size.toLong() + 1L
        if (target == null || bytesWritten + encodedBytes > MAX_FILE_BYTES) rotateTarget()
        // If rotation opened nothing, the line is discarded.
        val activeTarget = target ?: return
        runCatching {
            activeTarget.writer.write(safeLine)
            activeTarget.writer.newLine()
            bytesWritten += encodedBytes
            linesSinceFlush += 1
            // FLUSH_EVERY_LINES is 1, so every line is flushed as soon as it is written.
            if (linesSinceFlush >= FLUSH_EVERY_LINES) {
                activeTarget.writer.flush()
                linesSinceFlush = 0
            }
        }.onFailure {
            Log.w(TAG, "Device diagnostic write failed", it)
            // Dropping the target means the next line sees null and opens a fresh part.
            closeCurrentTarget()
        }
    }

    private fun rotateTarget() {
        closeCurrentTarget()
        target = openTarget(partNumber)
        if (target != null) {
            Log.i(TAG, "event=device_log_open location=${target?.displayLocation}")
            bytesWritten = 0L
            linesSinceFlush = 0
            partNumber += 1
            // Cleanup runs after the open, so the new file is among the retained ones.
            cleanupOldFilesBestEffort()
        }
    }

    private fun openTarget(part: Int): OpenTarget? {
        // RELATIVE_PATH and MediaStore.Downloads need Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openPublicDownloadsTarget(part)?.let { return it }
        }
        return openAppExternalFallback(part)
    }

    private fun openPublicDownloadsTarget(part: Int): OpenTarget? {
        val name = fileName(part)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIRECTORY"
            )
        }
        return runCatching {
            val resolver = appContext.contentResolver
            // A null insert result yields a null target, which sends openTarget to the fallback.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching null
            val output = resolver.openOutputStream(uri, "w")
            if (output == null) {
                // Removes the empty MediaStore entry when no stream could be opened.
                resolver.delete(uri, null, null)
                null
            } else {
                OpenTarget(
                    writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8)),
                    displayLocation =
                        "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIRECTORY/$name"
                )
            }
        }.onFailure { Log.w(TAG, "Public Downloads diagnostic target unavailable", it) }
            .getOrNull()
    }

    private fun openAppExternalFallback(part: Int): OpenTarget? {
        return runCatching {
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // filesDir is used instead.
            val root = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: appContext.filesDir
            val directory = File(root, PUBLIC_DIRECTORY)
            // An unusable directory yields null, so rotation leaves target empty.
            if (!directory.exists() && !directory.mkdirs()) return@runCatching null
            val file = File(directory, fileName(part))
            OpenTarget(
                writer = file.writer(Charsets.UTF_8).buffered(),
                displayLocation = file.absolutePath
            )
        }.onFailure { Log.w(TAG, "App-external diagnostic target unavailable", it) }
            .getOrNull()
    }

    private fun closeCurrentTarget() {
        val active = target ?: return
        // Cleared before closing, so a failed close still leaves the store without a target.
        target = null
        runCatching {
            active.writer.flush()
            active.writer.close()
        }.onFailure { Log.w(TAG, "Device diagnostic close failed", it) }
        bytesWritten = 0L
        linesSinceFlush = 0
    }

    private fun cleanupOldFilesBestEffort() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cleanupPublicDownloadsBestEffort()
        cleanupFallbackDirectoryBestEffort()
    }

    private fun cleanupPublicDownloadsBestEffort() {
        runCatching {
            val resolver = appContext.contentResolver
            val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED)
            val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIRECTORY/"
            val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
            val args = arrayOf(relativePath, "$filePrefix%")
            // Newest first, so drop keeps the newest MAX_RETAINED_FILES entries; with 30 matches
            // the oldest 6 are deleted.
            val sort = "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
            buildList<Long> {
                resolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    args,
                    sort
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    while (cursor.moveToNext()) add(cursor.getLong(idColumn))
                }
            }
                .drop(MAX_RETAINED_FILES)
                .forEach { id ->
                    resolver.delete(
                        Uri.withAppendedPath(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            id.toString()
                        ),
                        null,
                        null
                    )
                }
        }.onFailure { Log.w(TAG, "Public diagnostic cleanup failed", it) }
    }

    private fun cleanupFallbackDirectoryBestEffort() {
        runCatching {
            val root = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: appContext.filesDir
            // listFiles returns null when the directory is missing, and the safe calls then skip
            // cleanup; files are ordered newest first by modification time.
            File(root, PUBLIC_DIRECTORY)
                .listFiles { file -> file.isFile && file.name.startsWith(filePrefix) }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(MAX_RETAINED_FILES)
                ?.forEach { it.delete() }
        }.onFailure { Log.w(TAG, "Fallback diagnostic cleanup failed", it) }
    }

    private fun fileName(part: Int): String {
        // Part numbers are zero-padded to two digits: part 3 gives "_part03.txt", part 123 gives
        // "_part123.txt".
        return "$filePrefix$sessionStamp" + "_part${part.toString().padStart(2, '0')}.txt"
    }

    /**
     * Replacing CR and LF with spaces keeps each event on a single line.
     */
    private fun sanitize(value: String): String = value.replace('\r', ' ').replace('\n', ' ')

    private fun timestampForLine(): String {
        // SimpleDateFormat is not thread-safe and this instance is shared, so access is
        // synchronized on it.
        synchronized(LINE_DATE_FORMAT) { return LINE_DATE_FORMAT.format(Date()) }
    }

    private data class OpenTarget(
        val writer: BufferedWriter,
        val displayLocation: String
    )

    companion object {
        private const val TAG = "ChatPerf26B1"
        private const val DEFAULT_FILE_PREFIX = "GRIND_CHAT_PERF_26B1_"
        private const val PUBLIC_DIRECTORY = "GRIND_CHAT_DIAGNOSTICS"
        private const val DEVICE_FILE_LOGGING_ENABLED = false
        private const val MAX_RETAINED_FILES = 24
        private const val MAX_FILE_BYTES = 2L * 1024L * 1024L
        private const val FLUSH_EVERY_LINES = 1
        private const val MAX_PENDING_WRITES = 256
        private val SESSION_SEQUENCE = AtomicInteger(0)
        private val LINE_DATE_FORMAT =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

        private fun timestampForFileName(): String {
            // A new formatter per call needs no synchronization, unlike LINE_DATE_FORMAT.
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }
            return formatter.format(Date())
        }
    }
}
