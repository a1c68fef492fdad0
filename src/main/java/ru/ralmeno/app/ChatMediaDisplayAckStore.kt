/*
 * Keeps a durable per-user queue of media display acknowledgements in a SQLite table and hands out
 * the oldest due entry for retry. Every public method moves to the IO dispatcher and first calls
 * ensureReadyInternal, which, once per instance, imports any legacy SharedPreferences JSON queue
 * inside a transaction, sets a meta flag, and only afterwards deletes the legacy key. next returns
 * the oldest due row, remove deletes it, markFailure raises its attempt count and reschedules it,
 * and nextWakeAt reports the earliest future retry time. Enqueueing and migration both trim the
 * table to the newest MAX_ROWS rows.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import kotlin.io.use
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Durable queue of media display acknowledgements, kept per owner app user
 * in SQLite.
 *
 * The old SharedPreferences JSON array is migrated into SQLite in one
 * transaction; the legacy key is cleared only after that transaction ends.
 */
class ChatMediaDisplayAckStore(context: Context) {
    /**
     * One queued acknowledgement; attempt 0 and nextAttemptAtMs 0 mean never tried and due at
     * once, since next matches any nowMs of at least zero.
     */
    data class Pending(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val messageId: Long,
        val createdAtMs: Long,
        val attempt: Int = 0,
        val nextAttemptAtMs: Long = 0L,
    ) {
        /**
         * Identity ignores room, so two legacy entries for owner 7 and message 42 in different
         * rooms both map to "7:42" and only the first is kept.
         */
        val key: String get() = "$ownerAppUserId:$messageId"
        /**
         * roomChatId may be zero, but the legacy reader defaults a missing "chat" to -1, which
         * fails this check and drops the entry.
         */
        fun valid(): Boolean =
            ownerAppUserId > 0L && roomId > 0L && roomChatId >= 0L && messageId > 0L
    }

    private val appContext = context.applicationContext
    private val database = ChatDurableMediaActionDatabase.get(appContext)
    private val legacyPrefs =
        appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
    /**
     * Guards the one-time migration together with ready; ready is volatile so other threads see it
     * set without taking the lock.
     */
    private val readyLock = Any()

    @Volatile
    private var ready = false

    /**
     * Returns false only for invalid input; a row rejected by a unique constraint is skipped
     * through CONFLICT_IGNORE and still reports true. Insert and prune share one transaction, so
     * both commit or neither does.
     */
    suspend fun enqueue(pending: Pending): Boolean = withContext(Dispatchers.IO) {
        if (!pending.valid()) return@withContext false
        ensureReadyInternal()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.insertWithOnConflict(
                TABLE_DISPLAY_ACK,
                null,
                pending.toValues(),
                SQLiteDatabase.CONFLICT_IGNORE
            )
            pruneLocked(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        true
    }

    /**
     * Picks rows whose retry time has passed, oldest created_at first with rowid breaking ties,
     * and returns at most one; null for a non-positive owner or when nothing is due.
     */
    suspend fun next(ownerAppUserId: Long, nowMs: Long): Pending? =
        withContext(Dispatchers.IO) {
            if (ownerAppUserId <= 0L) return@withContext null
            ensureReadyInternal()
            database.readableDatabase.query(
                TABLE_DISPLAY_ACK,
                COLUMNS,
                "owner_app_user_id = ? AND next_attempt_at <= ?",
                arrayOf(ownerAppUserId.toString(), nowMs.toString()),
                null,
                null,
                "created_at ASC, rowid ASC",
                "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.pending() else null
            }
        }

    /**
     * Rows with next_attempt_at 0 are already due and are left out. MIN over no rows yields one
     * NULL row, which maps to null.
     */
    suspend fun nextWakeAt(ownerAppUserId: Long): Long? =
        withContext(Dispatchers.IO) {
            if (ownerAppUserId <= 0L) return@withContext null
            ensureReadyInternal()
            database.readableDatabase.rawQuery(
                "SELECT MIN(next_attempt_at) FROM $TABLE_DISPLAY_ACK " +
                    "WHERE owner_app_user_id = ? AND next_attempt_at > 0",
                arrayOf(ownerAppUserId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0)
                else null
            }
        }

    /**
     * Reports true even when no row matched, so a repeated remove is harmless.
     */
    suspend fun remove(ownerAppUserId: Long, messageId: Long): Boolean =
        withContext(Dispatchers.IO) {
            if (ownerAppUserId <= 0L || messageId <= 0L) return@withContext false
            ensureReadyInternal()
            database.writableDatabase.delete(
                TABLE_DISPLAY_ACK,
                "owner_app_user_id = ? AND message_id = ?",
                arrayOf(ownerAppUserId.toString(), messageId.toString())
            )
            true
        }

    /**
     * The new attempt count comes from the caller's copy, not the stored row: attempt 3 is written
     * as 4, and 10000 stays 10000. A negative time is stored as 0, making the row due at once and
     * hidden from nextWakeAt.
     */
    suspend fun markFailure(pending: Pending, nextAttemptAtMs: Long): Boolean =
        withContext(Dispatchers.IO) {
            if (!pending.valid()) return@withContext false
            ensureReadyInternal()
            val values = ContentValues().apply {
                put("attempt", (pending.attempt + 1).coerceAtMost(MAX_ATTEMPT))
                put("next_attempt_at", nextAttemptAtMs.coerceAtLeast(0L))
            }
            database.writableDatabase.update(
                TABLE_DISPLAY_ACK,
                values,
                "owner_app_user_id = ? AND message_id = ?",
                arrayOf(pending.ownerAppUserId.toString(), pending.messageId.toString())
            )
            true
        }

    suspend fun ensureReady() = withContext(Dispatchers.IO) {
        ensureReadyInternal()
    }

    /**
     * Double-checked: the fast path skips the lock once ready is set. If the transaction throws,
     * ready stays false and the next call retries. The legacy key is removed only after commit, so
     * a rolled-back import keeps its source, and the meta flag stops a second import if the prefs
     * removal does not persist.
     */
    private fun ensureReadyInternal() {
        if (ready) return
        synchronized(readyLock) {
            if (ready) return
            val db = database.writableDatabase
            var clearLegacy = false
            db.beginTransaction()
            try {
                if (!migrationComplete(db)) {
                    val legacy = readLegacyRows()
                    for (item in legacy) {
                        db.insertWithOnConflict(
                            TABLE_DISPLAY_ACK,
                            null,
                            item.toValues(),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                    pruneLocked(db)
                    markMigrationComplete(db)
                    clearLegacy = true
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            if (clearLegacy) {
                legacyPrefs.edit().remove(LEGACY_KEY_QUEUE).commit()
            }
            ready = true
        }
    }

    /**
     * Any JSON parse error yields an empty list. Duplicates keep their first occurrence, then only
     * the last MAX_ROWS valid entries in array order survive.
     */
    private fun readLegacyRows(): List<Pending> {
        val raw = legacyPrefs.getString(LEGACY_KEY_QUEUE, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                val seen = HashSet<String>()
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    Pending(
                        ownerAppUserId = item.optLong("owner", 0L),
                        roomId = item.optLong("room", 0L),
                        roomChatId = item.optLong("chat", -1L),
                        messageId = item.optLong("message", 0L),
                        createdAtMs = item.optLong("created", 0L),
                        attempt = item.optInt("attempt", 0).coerceAtLeast(0),
                        nextAttemptAtMs = item.optLong("next", 0L).coerceAtLeast(0L),
                    ).let { pending ->
                        if (pending.valid() && seen.add(pending.key)) add(pending)
                    }
                }
            }.takeLast(MAX_ROWS)
        }.getOrDefault(emptyList())
    }

    /**
     * Counts as done only when the meta row exists with value 1.
     */
    private fun migrationComplete(db: SQLiteDatabase): Boolean =
        db.query(
            TABLE_META,
            arrayOf("value"),
            "name = ?",
            arrayOf(META_MIGRATED),
            null,
            null,
            null,
            "1"
        ).use { cursor -> cursor.moveToFirst() && cursor.getLong(0) == 1L }

    private fun markMigrationComplete(db: SQLiteDatabase) {
        db.insertWithOnConflict(
            TABLE_META,
            null,
            ContentValues().apply {
                put("name", META_MIGRATED)
                put("value", 1L)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * LIMIT -1 means no limit, so every row past the newest MAX_ROWS by created_at and rowid is
     * deleted: with 16390 rows, the 6 oldest go.
     */
    private fun pruneLocked(db: SQLiteDatabase) {
        db.execSQL(
            "DELETE FROM $TABLE_DISPLAY_ACK WHERE rowid IN (" +
                "SELECT rowid FROM $TABLE_DISPLAY_ACK " +
                "ORDER BY created_at DESC, rowid DESC LIMIT -1 OFFSET $MAX_ROWS)"
        )
    }

    /**
     * Attempt is clamped to 0 to MAX_ATTEMPT and a negative retry time becomes 0 before writing.
     */
    private fun Pending.toValues(): ContentValues = ContentValues().apply {
        put("owner_app_user_id", ownerAppUserId)
        put("room_id", roomId)
        put("room_chat_id", roomChatId)
        put("message_id", messageId)
        put("created_at", createdAtMs)
        put("attempt", attempt.coerceIn(0, MAX_ATTEMPT))
        put("next_attempt_at", nextAttemptAtMs.coerceAtLeast(0L))
    }

    /**
     * Looks columns up by name, so the query must project all of COLUMNS; a missing column throws.
     */
    private fun android.database.Cursor.pending(): Pending = Pending(
        ownerAppUserId = getLong(getColumnIndexOrThrow("owner_app_user_id")),
        roomId = getLong(getColumnIndexOrThrow("room_id")),
        roomChatId = getLong(getColumnIndexOrThrow("room_chat_id")),
        messageId = getLong(getColumnIndexOrThrow("message_id")),
        createdAtMs = getLong(getColumnIndexOrThrow("created_at")),
        attempt = getInt(getColumnIndexOrThrow("attempt")).coerceAtLeast(0),
        nextAttemptAtMs = getLong(getColumnIndexOrThrow("next_attempt_at"))
            .coerceAtLeast(0L),
    )

    private companion object {
        const val LEGACY_PREFS = "chat_media_display_ack_queue_v1"
        const val LEGACY_KEY_QUEUE = "queue"
        const val MAX_ROWS = 16384
        const val MAX_ATTEMPT = 10000
        const val TABLE_DISPLAY_ACK = "chat_media_display_ack_queue"
        const val TABLE_META = "chat_durable_media_action_meta"
        const val META_MIGRATED = "display_ack_legacy_v1_migrated"
        // Projection used by next so that Cursor.pending finds every field it reads.
        val COLUMNS = arrayOf(
            "owner_app_user_id",
            "room_id",
            "room_chat_id",
            "message_id",
            "created_at",
            "attempt",
            "next_attempt_at",
        )
    }
}
