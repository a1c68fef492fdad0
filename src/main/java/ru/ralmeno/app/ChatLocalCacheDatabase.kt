/*
 * Keeps a per-user SQLite cache of chat messages, per-chat state and records of deleted messages,
 * all keyed by owner_app_user_id, target_type, room_id and room_chat_id. Callers get one shared
 * helper per database file through getInstance. When the database is opened, SQLiteOpenHelper runs
 * onConfigure, then onCreate for a new file or onUpgrade for an older schema. Opening a file from
 * a newer schema version fails instead of running on unknown tables.
 */
package ru.ralmeno.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * Holds the application context, not the caller's context, so a long-lived shared instance does
 * not keep an Activity alive.
 */
internal class ChatLocalCacheDatabase(
    context: Context
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    init {
        // Write-ahead logging lets readers keep reading while a write is in progress, instead of
        // blocking until it finishes.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // If any statement throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so a half-built schema is never committed.
        db.beginTransaction()
        try {
            db.execSQL(CREATE_CACHED_MESSAGES_TABLE)
            db.execSQL(CREATE_CACHED_TARGET_STATE_TABLE)
            db.execSQL(CREATE_MESSAGE_TOMBSTONES_TABLE)
            db.execSQL(CREATE_MESSAGES_TARGET_MESSAGE_ID_INDEX)
            db.execSQL(CREATE_MESSAGES_OWNER_CACHE_UPDATED_INDEX)
            db.execSQL(CREATE_TARGET_STATE_OWNER_CACHE_UPDATED_INDEX)
            db.execSQL(CREATE_TOMBSTONES_OWNER_DELETED_AT_INDEX)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A fresh install already gets these columns from CREATE_CACHED_TARGET_STATE_TABLE, so
        // this branch only runs for files created at version 1. Each later version bump needs its
        // own guarded branch here.
        if (oldVersion < 2) {
            // Add the server-deletion cursor columns to cached chat state. The
            // trust flag is 0 for every pre-existing row.
            db.execSQL("ALTER TABLE $TABLE_CACHED_TARGET_STATE ADD COLUMN delete_journal_version INTEGER NOT NULL DEFAULT 0")
            // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, which is
            // why all three columns default to 0.
            db.execSQL("ALTER TABLE $TABLE_CACHED_TARGET_STATE ADD COLUMN delete_cursor INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_CACHED_TARGET_STATE ADD COLUMN delete_cursor_trusted INTEGER NOT NULL DEFAULT 0")
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Throwing here makes the open fail, so this code never reads or writes a schema written
        // by a newer version.
        throw SQLiteException(
            "Cannot downgrade chat local cache database from $oldVersion to $newVersion"
        )
    }

    companion object {
        private const val DATABASE_NAME = "chat_local_cache.db"
        /**
         * Must equal the highest version that onUpgrade handles. Raising it without a matching
         * branch leaves upgraded files without the new schema.
         */
        private const val DATABASE_VERSION = 2

        /**
         * The CREATE statements below spell these table names out literally, so renaming a table
         * means changing both the constant and the SQL.
         */
        const val TABLE_CACHED_MESSAGES = "chat_cached_messages"
        const val TABLE_CACHED_TARGET_STATE = "chat_cached_target_state"
        const val TABLE_MESSAGE_TOMBSTONES = "chat_message_tombstones"

        /**
         * One row per message per owner and chat target. A message_id seen by two users, or in two
         * targets, is stored as separate rows.
         */
        private const val CREATE_CACHED_MESSAGES_TABLE = """
            CREATE TABLE IF NOT EXISTS chat_cached_messages (
                owner_app_user_id INTEGER NOT NULL,
                target_type TEXT NOT NULL CHECK(target_type IN ('room_chat', 'direct')),
                room_id INTEGER NOT NULL,
                room_chat_id INTEGER NOT NULL,
                message_id INTEGER NOT NULL,
                sender_user_id INTEGER NOT NULL,
                author TEXT NOT NULL,
                avatar_url TEXT NOT NULL,
                content TEXT NOT NULL,
                time_label TEXT NOT NULL,
                created_at_raw TEXT NOT NULL,
                created_at_epoch_ms INTEGER NOT NULL DEFAULT 0,
                is_me INTEGER NOT NULL,
                is_edited INTEGER NOT NULL,
                reply_to_message_id INTEGER NOT NULL,
                reply_author TEXT NOT NULL,
                reply_text TEXT NOT NULL,
                delivery_status TEXT NOT NULL,
                image_url TEXT NOT NULL,
                media_id INTEGER NOT NULL DEFAULT 0,
                media_type TEXT NOT NULL,
                media_url TEXT NOT NULL,
                media_thumb_url TEXT NOT NULL,
                media_mime_type TEXT NOT NULL,
                media_title TEXT NOT NULL,
                reactions_json TEXT NOT NULL DEFAULT '[]',
                server_seen_at INTEGER NOT NULL,
                cache_updated_at INTEGER NOT NULL,
                PRIMARY KEY(owner_app_user_id, target_type, room_id, room_chat_id, message_id)
            )
        """

        /**
         * One row per owner and chat target holding paging bounds, pinned message and the
         * deletion-journal cursor. Its key is the message key without message_id.
         */
        private const val CREATE_CACHED_TARGET_STATE_TABLE = """
            CREATE TABLE IF NOT EXISTS chat_cached_target_state (
                owner_app_user_id INTEGER NOT NULL,
                target_type TEXT NOT NULL CHECK(target_type IN ('room_chat', 'direct')),
                room_id INTEGER NOT NULL,
                room_chat_id INTEGER NOT NULL,
                has_more_older INTEGER NOT NULL,
                oldest_loaded_message_id INTEGER NOT NULL DEFAULT 0,
                newest_loaded_message_id INTEGER NOT NULL DEFAULT 0,
                latest_snapshot_at INTEGER NOT NULL DEFAULT 0,
                older_end_reached INTEGER NOT NULL DEFAULT 0,
                pinned_message_id INTEGER NOT NULL DEFAULT 0,
                pinned_author TEXT NOT NULL,
                pinned_text TEXT NOT NULL,
                cache_updated_at INTEGER NOT NULL,
                delete_journal_version INTEGER NOT NULL DEFAULT 0,
                delete_cursor INTEGER NOT NULL DEFAULT 0,
                delete_cursor_trusted INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_app_user_id, target_type, room_id, room_chat_id)
            )
        """

        /**
         * Uses the same key as chat_cached_messages, so a deleted message can be matched to its
         * cached row one-to-one.
         */
        private const val CREATE_MESSAGE_TOMBSTONES_TABLE = """
            CREATE TABLE IF NOT EXISTS chat_message_tombstones (
                owner_app_user_id INTEGER NOT NULL,
                target_type TEXT NOT NULL CHECK(target_type IN ('room_chat', 'direct')),
                room_id INTEGER NOT NULL,
                room_chat_id INTEGER NOT NULL,
                message_id INTEGER NOT NULL,
                deleted_at INTEGER NOT NULL,
                source TEXT NOT NULL,
                PRIMARY KEY(owner_app_user_id, target_type, room_id, room_chat_id, message_id)
            )
        """

        /**
         * The descending message_id column serves reads of one target's messages from newest to
         * oldest without a separate sort.
         */
        private const val CREATE_MESSAGES_TARGET_MESSAGE_ID_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_cached_messages_target_message_id
            ON chat_cached_messages(owner_app_user_id, target_type, room_id, room_chat_id, message_id DESC)
        """

        /**
         * Lets per-owner queries that filter or sort by cache_updated_at use an index instead of
         * scanning the table.
         */
        private const val CREATE_MESSAGES_OWNER_CACHE_UPDATED_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_cached_messages_owner_cache_updated
            ON chat_cached_messages(owner_app_user_id, cache_updated_at)
        """

        private const val CREATE_TARGET_STATE_OWNER_CACHE_UPDATED_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_cached_target_state_owner_cache_updated
            ON chat_cached_target_state(owner_app_user_id, cache_updated_at)
        """

        private const val CREATE_TOMBSTONES_OWNER_DELETED_AT_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_message_tombstones_owner_deleted_at
            ON chat_message_tombstones(owner_app_user_id, deleted_at)
        """

        /**
         * Keyed by absolute database path. It is guarded by its own monitor because getInstance
         * may be called from several threads.
         */
        private val instances = mutableMapOf<String, ChatLocalCacheDatabase>()

        @JvmStatic
        fun getInstance(context: Context): ChatLocalCacheDatabase {
            val applicationContext = context.applicationContext
            val key = applicationContext.getDatabasePath(DATABASE_NAME).absolutePath

            synchronized(instances) {
                // getOrPut inside the lock means concurrent first calls create only one helper.
                // Later calls return that same object.
                return instances.getOrPut(key) {
                    ChatLocalCacheDatabase(applicationContext)
                }
            }
        }

        @JvmStatic
        operator fun get(context: Context): ChatLocalCacheDatabase {
            return getInstance(context)
        }

        internal fun closeForTests(context: Context) {
            val key = context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath

            synchronized(instances) {
                // The entry is removed and closed under the lock, so no other caller can be handed
                // the closed helper. The next getInstance builds a new one.
                instances.remove(key)?.close()
            }
        }
    }
}
