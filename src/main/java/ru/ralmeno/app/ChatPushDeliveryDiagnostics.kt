/*
 * Collects chat push delivery events as timestamped one-line text records, but all three public
 * record methods have empty bodies, so nothing is recorded. The private path runs ensureContext,
 * which keeps the application context and queues a start line once, then append, which hands each
 * line to one background thread. That thread lazily opens a file through openWriter, which tries a
 * MediaStore Downloads entry on Android 10+ and otherwise app-specific storage. Files rotate after
 * a fixed line count, and pruning of older files runs at most once per process, started from
 * openWriter.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Push delivery diagnostics written to a text file in Downloads (Android 10+) or in
 * app-specific storage. Device file logging is currently disabled.
 */
object ChatPushDeliveryDiagnostics {
    private const val TAG = "ChatPush32A21"
    private const val DEVICE_FILE_LOGGING_ENABLED = false
    private const val PUBLIC_DIRECTORY = "GRIND_CHAT_DIAGNOSTICS"
    private const val FILE_PREFIX = "GRIND_CHAT_PUSH_32A2_1_"
    private const val MAX_LINES_PER_PROCESS = 1024
    private const val MAX_RETAINED_FILES = 16

    /**
     * Set by the first ensureContext call so the diagnostic_start line is queued only once per
     * process.
     */
    private val initialized = AtomicBoolean(false)
    private val cleanupStarted = AtomicBoolean(false)
    /**
     * Per-process counter added to each file name, so files opened in the same millisecond by
     * rotation still get distinct names.
     */
    private val fileSequence = AtomicInteger(0)
    /**
     * One daemon thread runs every write in submission order and does not keep the process alive;
     * writer and linesWritten are only read and changed inside its tasks.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ChatPush32A21Log").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    private val LINE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    private var appContext: Context? = null
    private var writer: BufferedWriter? = null
    private var linesWritten = 0

    fun recordReceived(
        context: Context,
        remoteMessage: RemoteMessage,
        payload: ChatPushPayload,
        foreground: ChatForegroundState.Snapshot
    ) {
        // Device file logging is disabled, so nothing is recorded.
    }

    fun recordNotificationResult(
        context: Context,
        payload: ChatPushPayload,
        result: ChatNotificationHelper.PostResult,
        suppressed: Boolean
    ) {
        // Device file logging is disabled, so nothing is recorded.
    }

    fun recordDeletedMessages(context: Context) {
        // Device file logging is disabled, so nothing is recorded.
    }

    /**
     * Each call overwrites the stored context with the application context, which openWriter later
     * reads on the executor thread.
     */
    private fun ensureContext(context: Context) {
        appContext = context.applicationContext
        if (initialized.compareAndSet(false, true)) {
            append("event=diagnostic_start pid=${android.os.Process.myPid()}")
        }
    }

    private fun append(raw: String) {
        // Carriage returns and newlines become spaces so that every record stays on exactly one
        // line of the file.
        val safe = raw.replace('\r', ' ').replace('\n', ' ')
        // Catches a task rejected by the executor, for example after shutdown, so a failed
        // submission only logs a warning.
        runCatching {
            executor.execute {
                // Reuses the open writer or opens a new one; if openWriter returns null the line
                // is silently dropped and the next task tries to open again.
                val ow = writer ?: openWriter()?.also { writer = it } ?: return@execute
                runCatching {
                    ow.write(lineTimestamp())
                    ow.write(" ")
                    ow.write(safe)
                    ow.newLine()
                    ow.flush()
                    linesWritten += 1
                    if (linesWritten >= MAX_LINES_PER_PROCESS) {
                        ow.close()
                        writer = null
                        linesWritten = 0
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Push diagnostic write failed", throwable)
                    // On a write error the writer is closed and cleared so the next task starts a
                    // fresh file instead of reusing a broken stream.
                    runCatching { ow.close() }
                    writer = null
                }
            }
        }.onFailure { throwable ->
            Log.w(TAG, "Push diagnostic task rejected", throwable)
        }
    }

    private fun openWriter(): BufferedWriter? {
        val context = appContext ?: return null
        // Name is prefix, timestamp, "_p" plus pid, "_s" plus sequence and ".txt"; pid 4321 with
        // sequence 2 ends in "_p4321_s2.txt".
        val fileName = FILE_PREFIX + fileTimestamp() + "_p" + android.os.Process.myPid() +
            "_s" + fileSequence.incrementAndGet() + ".txt"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_DIRECTORY)
            }
            runCatching {
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // If no stream can be opened, the inserted Downloads row is deleted so no
                    // empty entry stays, and control falls through to the app-specific fallback.
                    val output = resolver.openOutputStream(uri, "w")
                    if (output != null) {
                        cleanupOldFilesBestEffort(context)
                        return BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8))
                    }
                    resolver.delete(uri, null, null)
                }
            }.onFailure { throwable ->
                Log.w(TAG, "Public push diagnostic unavailable", throwable)
            }
        }

        // Fallback to app-specific storage when the public Downloads entry is unavailable.
        return runCatching {
            // getExternalFilesDir can return null when external storage is unavailable, so
            // internal filesDir is used instead.
            val root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
            val directory = File(root, PUBLIC_DIRECTORY)
            // This return leaves openWriter itself with null, skipping both cleanup and the
            // failure log.
            if (!directory.exists() && !directory.mkdirs()) return null
            cleanupOldFilesBestEffort(context)
            val output = FileOutputStream(File(directory, fileName))
            // Buffered at 8 KiB, though append flushes after every line anyway.
            BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8), 8 * 1024)
        }.onFailure { throwable ->
            Log.w(TAG, "Fallback push diagnostic unavailable", throwable)
        }.getOrNull()
    }

    private fun cleanupOldFilesBestEffort(context: Context) {
        // The flag is never reset, so pruning runs at most once per process even when files rotate
        // later.
        if (!cleanupStarted.compareAndSet(false, true)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val resolver = context.contentResolver
                val projection = arrayOf(MediaStore.Downloads._ID)
                val selection = "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
                // MediaStore stores RELATIVE_PATH with a trailing slash, so the match needs one;
                // underscores in the prefix act as single-character wildcards in LIKE.
                val args = arrayOf(Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_DIRECTORY + "/", "$FILE_PREFIX%")
                val ids = ArrayList<Long>()
                resolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    args,
                    "${MediaStore.Downloads.DATE_ADDED} DESC, ${MediaStore.Downloads._ID} DESC"
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    while (cursor.moveToNext()) ids.add(cursor.getLong(idColumn))
                }
                // Rows arrive newest first, so dropping 16 keeps the newest 16; with 20 matching
                // files the 4 oldest are deleted, the just-inserted file included in the count.
                ids.drop(MAX_RETAINED_FILES).forEach { id ->
                    resolver.delete(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toString()), null, null)
                }
            }.onFailure { throwable ->
                Log.w(TAG, "Public push diagnostic cleanup failed", throwable)
            }
        }
        // Runs on every API level, so the fallback directory is pruned even when the Downloads
        // entry was used.
        runCatching {
            val root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
            val directory = File(root, PUBLIC_DIRECTORY)
            // listFiles returns null when the directory does not exist, and the safe calls then
            // make the whole chain a no-op.
            directory.listFiles { file -> file.isFile && file.name.startsWith(FILE_PREFIX) }
                ?.sortedByDescending { file -> file.lastModified() }
                ?.drop(MAX_RETAINED_FILES)
                ?.forEach { file -> file.delete() }
        }.onFailure { throwable ->
            Log.w(TAG, "Fallback push diagnostic cleanup failed", throwable)
        }
    }

    /**
     * Any priority value other than the two RemoteMessage constants maps to "unknown".
     */
    private fun priorityName(priority: Int): String = when (priority) {
        RemoteMessage.PRIORITY_HIGH -> "high"
        RemoteMessage.PRIORITY_NORMAL -> "normal"
        else -> "unknown"
    }

    /** Replaces characters outside [A-Za-z0-9._-] and caps the value at 48 characters. */
    private fun sanitizeToken(value: String): String {
        // "a b/c" becomes "a_b_c"; since no kept character is whitespace, only an empty input
        // reaches the "unknown" fallback.
        val safe = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(48)
        return safe.ifBlank { "unknown" }
    }

    /**
     * SimpleDateFormat is not thread-safe, so the shared formatter is locked; XXX prints an offset
     * such as +03:00.
     */
    private fun lineTimestamp(): String = synchronized(LINE_FORMAT) {
        LINE_FORMAT.format(Date())
    }

    private fun fileTimestamp(): String {
        // A new formatter per call avoids sharing state; milliseconds plus pid and sequence keep
        // file names distinct.
        val format = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
        format.timeZone = TimeZone.getDefault()
        return format.format(Date())
    }
}
