/*
 * Keeps a durable, per-user retry queue of chat photo permanent-delete jobs in a SQLite table of
 * the shared durable media action database. Each public call runs on Dispatchers.IO and, after its
 * input checks, calls ensureReadyInternal. That step imports the legacy SharedPreferences JSON
 * queue into the table once, inside a transaction. Callers enqueue entries and take the oldest due
 * entry with next, then either remove it or reschedule it with markFailure. nextWakeAt reports the
 * earliest scheduled retry time.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class ChatPermanentPhotoDeleteStore(context: Context) {
    /**
     * A nextAttemptAtMs of 0 makes the entry due at once, because next selects rows with
     * next_attempt_at <= now.
     */
    data class Pending(
        val ownerAppUserId: Long,
        val messageId: Long,
        val createdAtMs: Long,
        val attempt: Int = 0,
        val nextAttemptAtMs: Long = 0L,
    ) {
        /**
         * Owner and message id joined with a colon; readLegacyRows uses it to drop duplicate
         * entries.
         */
        val key: String get() = "$ownerAppUserId:$messageId"
        /**
         * enqueue, markFailure and the legacy import each reject entries whose three ids and
         * timestamp are not all positive.
         */
        fun valid(): Boolean = ownerAppUserId > 0L && messageId > 0L && createdAtMs > 0L
    }

    private companion object {
        const val LEGACY_PREFS = "chat_permanent_photo_delete_queue_v1"
        const val LEGACY_KEY_QUEUE = "queue"
        /**
         * Cap applied by pruneLocked to the whole table, across all owners.
         */
        const val MAX_ROWS = 16_384
        const val MAX_ATTEMPT = 10_000
        val COLUMNS = arrayOf("owner_app_user_id", "message_id", "created_at", "attempt", "next_attempt_at")
    }

    private val appContext = context.applicationContext
    private val database = ChatDurableMediaActionDatabase.get(appContext)
    private val legacyPrefs = appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
    private val readyLock = Any()

    /**
     * Volatile, so once set, calls skip the lock without taking readyLock.
     */
    @Volatile
    private var ready = false

    suspend fun ensureReady() = withContext(Dispatchers.IO) {
        ensureReadyInternal()
    }

    suspend fun enqueue(pending: Pending): Boolean = withContext(Dispatchers.IO) {
        if (!pending.valid()) return@withContext false
        ensureReadyInternal()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // If the row conflicts with a table constraint, the stored row is left unchanged and
            // the call still returns true.
            db.insertWithOnConflict("chat_permanent_photo_delete_queue", null, pending.toValues(), SQLiteDatabase.CONFLICT_IGNORE)
            // Pruning inside the same transaction means the insert and the trim commit together or
            // not at all.
            db.pruneLocked()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        true
    }

    suspend fun next(ownerAppUserId: Long, nowMs: Long): Pending? = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext null
        ensureReadyInternal()
        // Returns one due row for the owner, oldest created_at first, with rowid breaking ties;
        // with next_attempt_at values 0 and 5000 and now 3000, only the first qualifies.
        database.readableDatabase.query(
            "chat_permanent_photo_delete_queue",
            COLUMNS,
            "owner_app_user_id = ? AND next_attempt_at <= ?",
            arrayOf(ownerAppUserId.toString(), nowMs.toString()),
            null,
            null,
            "created_at ASC, rowid ASC",
            "1"
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toPending() else null }
    }

    suspend fun nextWakeAt(ownerAppUserId: Long): Long? = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext null
        ensureReadyInternal()
        // Rows with next_attempt_at 0 are already due and are excluded, so values 0, 7000 and 9000
        // give 7000; no scheduled rows give null.
        database.readableDatabase.rawQuery(
            "SELECT MIN(next_attempt_at) FROM chat_permanent_photo_delete_queue WHERE owner_app_user_id = ? AND next_attempt_at > 0",
            arrayOf(ownerAppUserId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
    }

    suspend fun remove(ownerAppUserId: Long, messageId: Long): Boolean = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || messageId <= 0L) return@withContext false
        ensureReadyInternal()
        // The call returns true whether or not a row matched.
        database.writableDatabase.delete(
            "chat_permanent_photo_delete_queue",
            "owner_app_user_id = ? AND message_id = ?",
            arrayOf(ownerAppUserId.toString(), messageId.toString())
        )
        true
    }

    suspend fun markFailure(pending: Pending, nextAttemptAtMs: Long): Boolean = withContext(Dispatchers.IO) {
        if (!pending.valid()) return@withContext false
        ensureReadyInternal()
        database.writableDatabase.update(
            "chat_permanent_photo_delete_queue",
            ContentValues().apply {
                // The count comes from the caller's snapshot, not the stored row, so attempt 3 is
                // written as 4, never above MAX_ATTEMPT.
                put("attempt", (pending.attempt + 1).coerceAtMost(MAX_ATTEMPT))
                // A negative time is stored as 0, which makes the row due immediately and hides it
                // from nextWakeAt.
                put("next_attempt_at", nextAttemptAtMs.coerceAtLeast(0L))
            },
            "owner_app_user_id = ? AND message_id = ?",
            arrayOf(pending.ownerAppUserId.toString(), pending.messageId.toString())
        )
        true
    }

    // Moves the legacy SharedPreferences queue into the database once.
    private fun ensureReadyInternal() {
        // Double-checked locking: the second check stops a thread that waited on the lock from
        // running the migration again.
        if (ready) return
        synchronized(readyLock) {
            if (ready) return
            val db = database.writableDatabase
            var migrated = false
            db.beginTransaction()
            try {
                // The completion flag lives in the database, so a new instance of this class on
                // the same database does not import again.
                if (!db.migrationComplete()) {
                    for (pending in readLegacyRows()) db.insertWithOnConflict("chat_permanent_photo_delete_queue", null, pending.toValues(), SQLiteDatabase.CONFLICT_IGNORE)
                    db.pruneLocked()
                    db.markMigrationComplete()
                    migrated = true
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The legacy key is removed only after the transaction ends; if the transaction
            // throws, ready stays false and the exception propagates.
            if (migrated) legacyPrefs.edit().remove(LEGACY_KEY_QUEUE).commit()
            ready = true
        }
    }

    private fun readLegacyRows(): List<Pending> {
        val raw = legacyPrefs.getString(LEGACY_KEY_QUEUE, null).orEmpty()
        // A missing or blank stored string means nothing to import.
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val rows = ArrayList<Pending>(array.length())
            val seen = HashSet<String>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                Pending(
                    ownerAppUserId = item.optLong("owner", 0L),
                    messageId = item.optLong("message", 0L),
                    createdAtMs = item.optLong("created", 0L),
                    attempt = item.optInt("attempt", 0).coerceAtLeast(0),
                    nextAttemptAtMs = item.optLong("next", 0L).coerceAtLeast(0L)
                ).takeIf { it.valid() && seen.add(it.key) }?.let(rows::add)
            }
            // Keeps the last MAX_ROWS entries in array order.
            rows.takeLast(MAX_ROWS)
        } catch (_: Throwable) {
            // Any parse failure imports nothing, yet the caller still marks the migration
            // complete.
            emptyList()
        }
    }

    private fun SQLiteDatabase.migrationComplete(): Boolean {
        // The migration counts as done only when the stored value is exactly 1.
        return query("chat_durable_media_action_meta", arrayOf("value"), "name = ?", arrayOf("permanent_delete_legacy_v1_migrated"), null, null, null, "1").use { cursor ->
            cursor.moveToFirst() && cursor.getLong(0) == 1L
        }
    }

    private fun SQLiteDatabase.markMigrationComplete() {
        insertWithOnConflict(
            "chat_durable_media_action_meta",
            null,
            ContentValues().apply {
                put("name", "permanent_delete_legacy_v1_migrated")
                put("value", 1L)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // Keeps only the newest MAX_ROWS entries.
    private fun SQLiteDatabase.pruneLocked() {
        // LIMIT -1 means no limit in SQLite, so OFFSET skips the newest MAX_ROWS rows and deletes
        // the rest; with 16,390 rows the 6 oldest go.
        execSQL(
            "DELETE FROM chat_permanent_photo_delete_queue WHERE rowid IN (" +
                "SELECT rowid FROM chat_permanent_photo_delete_queue ORDER BY created_at DESC, rowid DESC LIMIT -1 OFFSET $MAX_ROWS" +
                ")"
        )
    }

    private fun Pending.toValues(): ContentValues = ContentValues().apply {
        put("owner_app_user_id", ownerAppUserId)
        put("message_id", messageId)
        put("created_at", createdAtMs)
        // Clamped so stored attempt counts stay within 0 to MAX_ATTEMPT.
        put("attempt", attempt.coerceIn(0, MAX_ATTEMPT))
        put("next_attempt_at", nextAttemptAtMs.coerceAtLeast(0L))
    }

    /**
     * Columns are looked up by name, so this works with the COLUMNS projection used by next.
     */
    private fun Cursor.toPending(): Pending = Pending(
        ownerAppUserId = getLong(getColumnIndexOrThrow("owner_app_user_id")),
        messageId = getLong(getColumnIndexOrThrow("message_id")),
        createdAtMs = getLong(getColumnIndexOrThrow("created_at")),
        attempt = getInt(getColumnIndexOrThrow("attempt")).coerceAtLeast(0),
        nextAttemptAtMs = getLong(getColumnIndexOrThrow("next_attempt_at")).coerceAtLeast(0L)
    )
}
