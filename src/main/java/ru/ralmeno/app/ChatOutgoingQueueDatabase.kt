/*
 * Keeps a SQLite database holding a queue of outgoing chat messages per app user, with write-ahead
 * logging turned on. getInstance hands out one shared helper per absolute database path, created
 * and looked up under a lock on the instance map. A fresh install builds the table and indexes in
 * onCreate. An older file goes through onUpgrade, where versions below 4 reconcile legacy columns
 * through ChatOutgoingQueueMigrationPlan and versions below 5 add the indexes. closeForTests drops
 * and closes the cached helper, so the next getInstance call opens a new one.
 */
package ru.ralmeno.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ChatOutgoingQueueDatabase(
    context: Context
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Turns on write-ahead logging for each connection as it is configured, on top of the
        // helper-level flag set in init.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_QUEUE_TABLE)
        createIndexes(db)
    }

    /**
     * The checks add up: a file at version 3 gets both the column migration and the indexes, while
     * a file at version 4 only gets the indexes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            migrateLegacyQueueWithoutDataLoss(db)
        }
        if (oldVersion < 5) {
            createIndexes(db)
        }
    }

    private fun migrateLegacyQueueWithoutDataLoss(db: SQLiteDatabase) {
        val tableExists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
            arrayOf(TABLE_QUEUE)
        ).use { cursor -> cursor.moveToFirst() }
        // With no queue table at all, there is nothing to keep, so the full schema is created
        // instead. The later createIndexes call in onUpgrade then has no effect, because each
        // index uses IF NOT EXISTS.
        if (!tableExists) {
            onCreate(db)
            return
        }
        // Collect the existing column names so the migration plan only adds what is missing
        val columns = linkedSetOf<String>()
        db.rawQuery("PRAGMA table_info($TABLE_QUEUE)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex))
            }
        }
        // Runs, in order, every statement the plan returns for the columns the table has now.
        ChatOutgoingQueueMigrationPlan.statements(columns).forEach { statement ->
            db.execSQL(statement)
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this after onCreate or a second time leaves
     * the schema as it is.
     */
    private fun createIndexes(db: SQLiteDatabase) {
        db.execSQL(CREATE_OWNER_LOCAL_UNIQUE_INDEX)
        db.execSQL(CREATE_READY_INDEX)
        db.execSQL(CREATE_TARGET_INDEX)
    }

    /**
     * Reading writableDatabase opens the file, so onCreate or onUpgrade runs now rather than at
     * the first real query.
     */
    fun ensureCreated() {
        writableDatabase
    }

    companion object {
        const val DATABASE_NAME = "chat_outgoing_queue.db"
        const val TABLE_QUEUE = "chat_outgoing_queue"

        private const val DATABASE_VERSION = 5
        /**
         * Keyed by absolute database path and read or written only while synchronized on this map.
         */
        private val instances = mutableMapOf<String, ChatOutgoingQueueDatabase>()

        /**
         * Every column is NOT NULL, so an absent value has to be written as a plain value such as
         * 0 or an empty string. Only mention_user_ids has a default, the JSON-style empty list.
         */
        private const val CREATE_QUEUE_TABLE = """
            CREATE TABLE IF NOT EXISTS chat_outgoing_queue (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                owner_app_user_id INTEGER NOT NULL,
                local_id INTEGER NOT NULL,
                target_type TEXT NOT NULL,
                room_id INTEGER NOT NULL,
                room_chat_id INTEGER NOT NULL,
                direct_user_id INTEGER NOT NULL,
                payload_type TEXT NOT NULL,
                payload_data TEXT NOT NULL,
                text TEXT NOT NULL,
                reply_to_message_id INTEGER NOT NULL,
                mention_user_ids TEXT NOT NULL DEFAULT '[]',
                status TEXT NOT NULL,
                attempt_count INTEGER NOT NULL,
                last_error TEXT NOT NULL,
                next_retry_at INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                server_message_id INTEGER NOT NULL,
                UNIQUE(owner_app_user_id, local_id)
            )
        """

        private const val CREATE_OWNER_LOCAL_UNIQUE_INDEX = """
            CREATE UNIQUE INDEX IF NOT EXISTS idx_chat_outgoing_owner_local
            ON chat_outgoing_queue(owner_app_user_id, local_id)
        """

        private const val CREATE_READY_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_outgoing_ready
            ON chat_outgoing_queue(owner_app_user_id, status, next_retry_at, created_at)
        """

        private const val CREATE_TARGET_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_outgoing_target
            ON chat_outgoing_queue(
                owner_app_user_id,
                target_type,
                room_id,
                room_chat_id,
                direct_user_id,
                status,
                created_at
            )
        """

        @JvmStatic
        fun getInstance(context: Context): ChatOutgoingQueueDatabase {
            val appContext = context.applicationContext
            val path = appContext.getDatabasePath(DATABASE_NAME).absolutePath
            // getOrPut runs inside the lock, so two threads asking at once get the same helper,
            // and that helper holds only the application context.
            return synchronized(instances) {
                instances.getOrPut(path) { ChatOutgoingQueueDatabase(appContext) }
            }
        }

        @JvmStatic
        fun get(context: Context): ChatOutgoingQueueDatabase = getInstance(context)

        internal fun closeForTests(context: Context) {
            val path = context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
            synchronized(instances) {
                instances.remove(path)?.close()
            }
        }
    }
}
