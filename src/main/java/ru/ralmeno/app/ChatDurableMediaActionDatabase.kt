/*
 * Stores two per-owner retry queues (display acknowledgements and permanent photo deletes) and a
 * name/value meta table in one SQLite file. get hands out one shared helper per database file
 * path, creating it under a lock on the instance map. onCreate builds all tables and indexes in
 * one transaction. clearOwner removes one owner's rows from both queues atomically. Write-ahead
 * logging is requested at construction and again on every configure. Schema version 1 has no
 * upgrade steps, and opening a file whose version is newer than 1 throws.
 */
package ru.ralmeno.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so helpers are only built through get, which keeps at most one per
 * database path.
 */
class ChatDurableMediaActionDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    /**
     * All five statements share one transaction, so a failure leaves no partial schema; IF NOT
     * EXISTS lets a statement pass when its table or index already exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL(CREATE_DISPLAY_ACK_TABLE)
            db.execSQL(CREATE_PERMANENT_DELETE_TABLE)
            db.execSQL(CREATE_META_TABLE)
            db.execSQL(CREATE_DISPLAY_ACK_READY_INDEX)
            db.execSQL(CREATE_PERMANENT_DELETE_READY_INDEX)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("Cannot downgrade durable media action database from $oldVersion to $newVersion")
    }

    /**
     * Returns the rows removed from both queues together, e.g. 2 acks plus 3 deletes gives 5. A
     * non-positive id returns 0 without opening the database. If the second delete throws,
     * endTransaction runs without success and the first delete is rolled back too.
     */
    fun clearOwner(ownerAppUserId: Long): Int {
        if (ownerAppUserId <= 0L) return 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            val ackDeleted = db.delete(
                TABLE_DISPLAY_ACK,
                "owner_app_user_id = ?",
                arrayOf(ownerAppUserId.toString())
            )
            val permanentDeleted = db.delete(
                TABLE_PERMANENT_DELETE,
                "owner_app_user_id = ?",
                arrayOf(ownerAppUserId.toString())
            )
            db.setTransactionSuccessful()
            return ackDeleted + permanentDeleted
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val DATABASE_NAME = "chat_durable_media_actions.db"
        const val TABLE_DISPLAY_ACK = "chat_media_display_ack_queue"
        const val TABLE_PERMANENT_DELETE = "chat_permanent_photo_delete_queue"
        const val TABLE_META = "chat_durable_media_action_meta"
        const val META_DISPLAY_ACK_LEGACY_MIGRATED = "display_ack_legacy_v1_migrated"
        const val META_PERMANENT_DELETE_LEGACY_MIGRATED = "permanent_delete_legacy_v1_migrated"
        private const val DATABASE_VERSION = 1
        /**
         * Keyed by absolute database path; every read and write of the map happens inside
         * synchronized(instances).
         */
        private val instances = LinkedHashMap<String, ChatDurableMediaActionDatabase>()

        fun get(context: Context): ChatDurableMediaActionDatabase {
            val appContext = context.applicationContext
            val path = appContext.getDatabasePath(DATABASE_NAME).absolutePath
            return synchronized(instances) {
                instances[path] ?: ChatDurableMediaActionDatabase(appContext).also { instances[path] = it }
            }
        }

        /**
         * Closes and drops the cached helper so the next get builds a fresh one; does nothing when
         * none is cached.
         */
        internal fun closeForTests(context: Context) {
            val path = context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
            synchronized(instances) {
                instances.remove(path)?.close()
            }
        }

        /**
         * One row per owner and message pair; attempt and next_attempt_at become 0 when an insert
         * leaves them out.
         */
        private const val CREATE_DISPLAY_ACK_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE_DISPLAY_ACK (
                owner_app_user_id INTEGER NOT NULL,
                room_id INTEGER NOT NULL,
                room_chat_id INTEGER NOT NULL,
                message_id INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                attempt INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_app_user_id, message_id)
            )
        """

        private const val CREATE_PERMANENT_DELETE_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE_PERMANENT_DELETE (
                owner_app_user_id INTEGER NOT NULL,
                message_id INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                attempt INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_app_user_id, message_id)
            )
        """

        private const val CREATE_META_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE_META (
                name TEXT PRIMARY KEY,
                value INTEGER NOT NULL
            )
        """

        /**
         * Column order (owner, next_attempt_at, created_at) serves queries that fix the owner and
         * then range or sort on retry time and age.
         */
        private const val CREATE_DISPLAY_ACK_READY_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_media_display_ack_ready
            ON $TABLE_DISPLAY_ACK(owner_app_user_id, next_attempt_at, created_at)
        """

        private const val CREATE_PERMANENT_DELETE_READY_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_permanent_photo_delete_ready
            ON $TABLE_PERMANENT_DELETE(owner_app_user_id, next_attempt_at, created_at)
        """
    }
}
