/*
 * Keeps a per-user queue of outgoing chat messages in the SQLite table chat_outgoing_queue, with
 * every query and update run on the IO dispatcher. Items move through a status lifecycle:
 * pendingReady picks due QUEUED or WAITING_NETWORK rows, and claimForSending moves one row to
 * SENDING. The row then leaves SENDING through delete, markStatus or recoverSendingClaim.
 * ensureCreated repairs rows left in SENDING by an interrupted run, and recoverRetryableFailedText
 * revives some failed text rows. Every public method does nothing, or returns an empty result, for
 * a non-positive owner id, and per-item operations act only on negative local ids.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The database can be injected, for example in tests; otherwise the shared
 * ChatOutgoingQueueDatabase instance for the context is used.
 */
class ChatOutgoingQueueStore(
    context: Context,
    private val database: ChatOutgoingQueueDatabase = ChatOutgoingQueueDatabase.getInstance(context),
) {

    // Items left in SENDING by an interrupted run go back to waiting; rows without a known owner are quarantined.
    suspend fun ensureCreated() = withContext(Dispatchers.IO) {
        database.ensureCreated()
        val db = database.writableDatabase
        db.update(
            "chat_outgoing_queue",
            ContentValues().apply {
                put("status", ChatOutgoingQueueStatus.WAITING_NETWORK.name)
                put("last_error", "interrupted_before_confirmation")
                put("next_retry_at", 0L)
            },
            "status = ?",
            arrayOf(ChatOutgoingQueueStatus.SENDING.name)
        )
        // The check on last_error leaves rows that are already quarantined alone, so repeated
        // calls do not rewrite them. Under SQL comparison rules, a row whose last_error is NULL
        // does not match this filter either.
        db.update(
            "chat_outgoing_queue",
            ContentValues().apply {
                put("status", ChatOutgoingQueueStatus.FAILED.name)
                put("last_error", "legacy_owner_unknown_quarantined")
                put("next_retry_at", 0L)
            },
            "owner_app_user_id <= 0 AND last_error <> ?",
            arrayOf("legacy_owner_unknown_quarantined")
        )
    }

    suspend fun upsert(item: ChatOutgoingQueueItem): Long = withContext(Dispatchers.IO) {
        // Rejecting non-positive owners here keeps new rows out of the quarantine filter used by
        // ensureCreated.
        require(item.ownerAppUserId > 0L) { "ownerAppUserId must be positive" }
        // On a unique-constraint conflict, CONFLICT_REPLACE deletes the old row and inserts this
        // one. The Android API returns the new row id, or -1 on error.
        database.writableDatabase.insertWithOnConflict(
            "chat_outgoing_queue",
            null,
            item.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns at most limit due rows for one owner, oldest created_at first. excludedTargetKeys
     * removes whole conversations from the result, such as targets that are already busy.
     */
    suspend fun pendingReady(ownerAppUserId: Long, nowMs: Long, limit: Int = 20, excludedTargetKeys: Set<String> = emptySet()): List<ChatOutgoingQueueItem> = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext emptyList()
        
        // A row is due when next_retry_at is at or before nowMs, so 0 makes a row due at once.
        val selection = StringBuilder("owner_app_user_id = ? AND status IN (?, ?) AND next_retry_at <= ?")
        val selectionArgs = mutableListOf(
            ownerAppUserId.toString(),
            ChatOutgoingQueueStatus.QUEUED.name,
            ChatOutgoingQueueStatus.WAITING_NETWORK.name,
            nowMs.toString()
        )

        // Each key adds one clause and its bound arguments, in the same order as the placeholders.
        // Keys that are malformed or unrecognised are skipped rather than failing the query.
        if (excludedTargetKeys.isNotEmpty()) {
            val excludedClauses = mutableListOf<String>()
            excludedTargetKeys.forEach { key ->
                val parts = key.split(":")
                // split always returns at least one element, so parts[0] is safe to read. Example:
                // "direct:42" adds a clause with the argument 42, while "direct:x" adds nothing.
                if (parts[0] == "direct" && parts.size >= 2) {
                    parts[1].toLongOrNull()?.let { directUserId ->
                        excludedClauses.add("(target_type = 'direct' AND direct_user_id = ?)")
                        selectionArgs.add(directUserId.toString())
                    }
                } else if ((parts[0] == "room" || parts[0] == "room_chat") && parts.size >= 3) {
                    val rId = parts[1].toLongOrNull()
                    val cId = parts[2].toLongOrNull()
                    if (rId != null && cId != null) {
                        excludedClauses.add("(target_type IN ('room', 'room_chat') AND room_id = ? AND room_chat_id = ?)")
                        selectionArgs.add(rId.toString())
                        selectionArgs.add(cId.toString())
                    }
                }
            }
            // The guard is needed because every supplied key can be skipped, and an empty NOT ()
            // would be invalid SQL.
            if (excludedClauses.isNotEmpty()) {
                selection.append(" AND NOT (")
                selection.append(excludedClauses.joinToString(" OR "))
                selection.append(")")
            }
        }
        
        // coerceAtLeast(1) means a limit of 0 or below still returns up to one row.
        database.readableDatabase.query(
            "chat_outgoing_queue",
            null,
            selection.toString(),
            selectionArgs.toTypedArray(),
            null,
            null,
            "created_at ASC",
            limit.coerceAtLeast(1).toString()
        ).use { it.readItems() }
    }

    /**
     * Moves this owner's FAILED text rows whose last_error is one of the policy's listed errors
     * back to WAITING_NETWORK. It returns the number of rows changed.
     */
    suspend fun recoverRetryableFailedText(ownerAppUserId: Long, nowMs: Long = System.currentTimeMillis()): Int = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext 0
        // Sorting gives a stable order for the bound arguments. The empty check that follows
        // avoids building an IN () clause with no values.
        val errors = ChatOutgoingTextRetryPolicy.legacyFailedErrors().toList().sorted()
        if (errors.isEmpty()) return@withContext 0
        val placeholders = errors.joinToString(separator = ",") { "?" }
        database.writableDatabase.update(
            "chat_outgoing_queue",
            ContentValues().apply {
                put("status", ChatOutgoingQueueStatus.WAITING_NETWORK.name)
                // Setting next_retry_at to nowMs makes the revived rows due as soon as
                // pendingReady runs with a time at or after nowMs.
                put("next_retry_at", nowMs.coerceAtLeast(0L))
            },
            "owner_app_user_id = ? AND payload_type = ? AND status = ? AND last_error IN ($placeholders)",
            arrayOf(
                ownerAppUserId.toString(),
                "text",
                ChatOutgoingQueueStatus.FAILED.name,
                *errors.toTypedArray()
            )
        )
    }

    /**
     * Returns every row for the owner in any status, oldest first.
     */
    suspend fun itemsForOwner(ownerAppUserId: Long): List<ChatOutgoingQueueItem> = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext emptyList()
        database.readableDatabase.query(
            "chat_outgoing_queue",
            null,
            "owner_app_user_id = ?",
            arrayOf(ownerAppUserId.toString()),
            null,
            null,
            "created_at ASC"
        ).use { it.readItems() }
    }

    /**
     * Matches all five target columns exactly, so callers pass the unused ids for the target kind
     * as stored. Only rows still waiting to send are returned.
     */
    suspend fun itemsForTarget(
        ownerAppUserId: Long,
        targetType: String,
        roomId: Long,
        roomChatId: Long,
        directUserId: Long
    ): List<ChatOutgoingQueueItem> = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext emptyList()
        database.readableDatabase.query(
            "chat_outgoing_queue",
            null,
            "owner_app_user_id = ? AND target_type = ? AND room_id = ? AND room_chat_id = ? AND direct_user_id = ? AND status IN (?, ?)",
            arrayOf(
                ownerAppUserId.toString(),
                targetType,
                roomId.toString(),
                roomChatId.toString(),
                directUserId.toString(),
                ChatOutgoingQueueStatus.QUEUED.name,
                ChatOutgoingQueueStatus.WAITING_NETWORK.name
            ),
            null,
            null,
            "created_at ASC"
        ).use { it.readItems() }
    }

    /**
     * This single conditional UPDATE acts as the claim: it succeeds only if the row is still
     * QUEUED or WAITING_NETWORK and due. If two callers race for the same row, at most one gets
     * true. A successful claim also clears last_error and counts one more attempt.
     */
    suspend fun claimForSending(ownerAppUserId: Long, localId: Long, nowMs: Long = System.currentTimeMillis()): Boolean =
        withContext(Dispatchers.IO) {
            if (ownerAppUserId <= 0L || localId >= 0L) return@withContext false
            val sql = """
                UPDATE chat_outgoing_queue
                SET status = ?, last_error = '', next_retry_at = 0, attempt_count = attempt_count + 1
                WHERE owner_app_user_id = ? AND local_id = ? AND status IN (?, ?) AND next_retry_at <= ?
            """.trimIndent()
            // The compiled statement is used so executeUpdateDelete can report the number of
            // affected rows. The bind indexes follow the order of the placeholders in the SQL
            // above.
            database.writableDatabase.compileStatement(sql).use { statement ->
                statement.bindString(1, ChatOutgoingQueueStatus.SENDING.name)
                statement.bindLong(2, ownerAppUserId)
                statement.bindLong(3, localId)
                statement.bindString(4, ChatOutgoingQueueStatus.QUEUED.name)
                statement.bindString(5, ChatOutgoingQueueStatus.WAITING_NETWORK.name)
                statement.bindLong(6, nowMs)
                statement.executeUpdateDelete() > 0
            }
        }

    /**
     * Sets the status whatever the current status is, unlike recoverSendingClaim. Nothing is
     * returned, so callers cannot tell whether a row matched.
     */
    suspend fun markStatus(ownerAppUserId: Long, localId: Long, status: ChatOutgoingQueueStatus, lastError: String = "", nextRetryAt: Long = 0L): Unit = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || localId >= 0L) return@withContext
        database.writableDatabase.update(
            "chat_outgoing_queue",
            ContentValues().apply {
                put("status", status.name)
                put("last_error", lastError)
                put("next_retry_at", nextRetryAt)
            },
            "owner_app_user_id = ? AND local_id = ?",
            arrayOf(ownerAppUserId.toString(), localId.toString())
        )
    }

    /**
     * Returns a claimed row to WAITING_NETWORK only if it is still in SENDING. It returns false
     * when the row was deleted or already given another status, so a late failure cannot overwrite
     * a newer state.
     */
    suspend fun recoverSendingClaim(
        ownerAppUserId: Long,
        localId: Long,
        lastError: String,
        nextRetryAt: Long
    ): Boolean = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || localId >= 0L) return@withContext false
        database.writableDatabase.update(
            "chat_outgoing_queue",
            ContentValues().apply {
                put("status", ChatOutgoingQueueStatus.WAITING_NETWORK.name)
                put("last_error", lastError)
                // A negative retry time is stored as 0, which makes the row due at once.
                put("next_retry_at", nextRetryAt.coerceAtLeast(0L))
            },
            "owner_app_user_id = ? AND local_id = ? AND status = ?",
            arrayOf(
                ownerAppUserId.toString(),
                localId.toString(),
                ChatOutgoingQueueStatus.SENDING.name
            )
        ) > 0
    }

    suspend fun delete(ownerAppUserId: Long, localId: Long): Unit = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || localId >= 0L) return@withContext
        database.writableDatabase.delete(
            "chat_outgoing_queue",
            "owner_app_user_id = ? AND local_id = ?",
            arrayOf(ownerAppUserId.toString(), localId.toString())
        )
    }

    /**
     * Removes the owner's rows in every status, including any row that is currently in SENDING.
     */
    suspend fun clearOwner(ownerAppUserId: Long): Unit = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext
        database.writableDatabase.delete(
            "chat_outgoing_queue",
            "owner_app_user_id = ?",
            arrayOf(ownerAppUserId.toString())
        )
    }

    /**
     * The cutoff is inclusive, and only FAILED rows are removed. A cutoff of 0 or below deletes
     * nothing and returns 0.
     */
    suspend fun deleteFailedOlderThan(ownerAppUserId: Long, cutoffCreatedAt: Long): Int = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || cutoffCreatedAt <= 0L) return@withContext 0
        database.writableDatabase.delete(
            "chat_outgoing_queue",
            "owner_app_user_id = ? AND status = ? AND created_at <= ?",
            arrayOf(
                ownerAppUserId.toString(),
                ChatOutgoingQueueStatus.FAILED.name,
                cutoffCreatedAt.toString()
            )
        )
    }

    private fun ChatOutgoingQueueItem.toContentValues(): ContentValues = ContentValues().apply {
        // When id is not positive, the column is left out and the database supplies it, so a new
        // item does not collide with an existing id.
        if (id > 0L) put("id", id)
        put("owner_app_user_id", ownerAppUserId)
        put("local_id", localId)
        put("target_type", targetType)
        put("room_id", roomId)
        put("room_chat_id", roomChatId)
        put("direct_user_id", directUserId)
        put("payload_type", payloadType)
        put("payload_data", payloadData)
        put("text", text)
        put("reply_to_message_id", replyToMessageId)
        put("mention_user_ids", encodeMentionUserIds(mentionUserIds))
        put("status", status.name)
        put("attempt_count", attemptCount)
        put("last_error", lastError)
        put("next_retry_at", nextRetryAt)
        put("created_at", createdAt)
        put("server_message_id", serverMessageId)
    }

    /**
     * Stores mention ids as a JSON array, keeping positive ids only, first occurrences only and at
     * most 20. Example: [3, 0, 3, 7] is stored as "[3,7]".
     */
    private fun encodeMentionUserIds(values: List<Long>): String =
        JSONArray().also { array ->
            values.asSequence()
                .filter { it > 0L }
                .distinct()
                .take(20)
                .forEach { array.put(it) }
        }.toString()

    /**
     * Applies the same rules as the encoder when reading, so older or hand-written values are
     * normalised. Entries that are not numbers read as 0 and are skipped. Malformed JSON yields an
     * empty list instead of an exception.
     */
    private fun decodeMentionUserIds(raw: String?): List<Long> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                val seen = mutableSetOf<Long>()
                for (index in 0 until array.length()) {
                    val value = array.optLong(index, 0L)
                    if (value > 0L && seen.add(value)) {
                        add(value)
                        if (size >= 20) break
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null both when the column is absent from the cursor and when its value is NULL, so a
     * missing mention column does not throw.
     */
    private fun Cursor.getOptionalString(columnName: String): String? {
        val index = getColumnIndex(columnName)
        if (index < 0 || isNull(index)) return null
        return getString(index)
    }

    /**
     * Reads forward from the cursor's current position, so it expects a fresh cursor positioned
     * before the first row. Every other column is required, and getColumnIndexOrThrow throws if
     * any is missing.
     */
    private fun Cursor.readItems(): List<ChatOutgoingQueueItem> {
        val rows = mutableListOf<ChatOutgoingQueueItem>()
        while (moveToNext()) {
            rows += ChatOutgoingQueueItem(
                id = getLong(getColumnIndexOrThrow("id")),
                ownerAppUserId = getLong(getColumnIndexOrThrow("owner_app_user_id")),
                localId = getLong(getColumnIndexOrThrow("local_id")),
                targetType = getString(getColumnIndexOrThrow("target_type")),
                roomId = getLong(getColumnIndexOrThrow("room_id")),
                roomChatId = getLong(getColumnIndexOrThrow("room_chat_id")),
                directUserId = getLong(getColumnIndexOrThrow("direct_user_id")),
                payloadType = getString(getColumnIndexOrThrow("payload_type")),
                payloadData = getString(getColumnIndexOrThrow("payload_data")),
                text = getString(getColumnIndexOrThrow("text")),
                replyToMessageId = getLong(getColumnIndexOrThrow("reply_to_message_id")),
                mentionUserIds = decodeMentionUserIds(getOptionalString("mention_user_ids")),
                status = runCatching {
                    // A status name that matches no enum constant is read as QUEUED instead of
                    // failing the whole read.
                    ChatOutgoingQueueStatus.valueOf(getString(getColumnIndexOrThrow("status")))
                }.getOrDefault(ChatOutgoingQueueStatus.QUEUED),
                attemptCount = getInt(getColumnIndexOrThrow("attempt_count")),
                lastError = getString(getColumnIndexOrThrow("last_error")),
                nextRetryAt = getLong(getColumnIndexOrThrow("next_retry_at")),
                createdAt = getLong(getColumnIndexOrThrow("created_at")),
                serverMessageId = getLong(getColumnIndexOrThrow("server_message_id")),
            )
        }
        return rows
    }

    companion object {
        /**
         * Caches one store per absolute database file path. The map is not thread-safe, so all
         * access goes through synchronized on it.
         */
        private val instances = mutableMapOf<String, ChatOutgoingQueueStore>()

        @JvmStatic
        fun getInstance(context: Context): ChatOutgoingQueueStore {
            // Using the application context keeps the cached store from holding on to a
            // shorter-lived context such as an Activity.
            val appContext = context.applicationContext
            val path = appContext.getDatabasePath("chat_outgoing_queue.db").absolutePath
            return synchronized(instances) {
                instances.getOrPut(path) {
                    ChatOutgoingQueueStore(appContext, ChatOutgoingQueueDatabase.getInstance(appContext))
                }
            }
        }

        @JvmStatic
        fun get(context: Context): ChatOutgoingQueueStore = getInstance(context)

        /**
         * Only removes the cached store, so the next getInstance call builds a new one. The
         * database object returned by ChatOutgoingQueueDatabase.getInstance is not closed here.
         */
        internal fun closeForTests(context: Context) {
            val path = context.applicationContext.getDatabasePath("chat_outgoing_queue.db").absolutePath
            synchronized(instances) {
                instances.remove(path)
            }
        }
    }
}
