/*
 * SQLite helper for the chat directory cache. It stores encoded payloads as JSON text: one row per
 * owner for rooms, and one row per owner and room for room chats. Each row also keeps a
 * server-seen time and a cache-updated time. getInstance hands out one shared helper per database
 * file path, and write-ahead logging is turned on for every connection.
 */
package ru.ralmeno.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class ChatDirectoryDatabase(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * onConfigure runs on each connection before it is used, so WAL also applies to connections
     * this helper opens later.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_ROOMS)
        db.execSQL(CREATE_ROOM_CHATS)
    }

    /**
     * Version 1 is the only schema, so an upgrade has nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Opening a file whose version is newer than DATABASE_VERSION fails, rather than running
     * against a schema this code does not know.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("Cannot downgrade chat directory database from $oldVersion to $newVersion")
    }

    companion object {
        const val DATABASE_NAME = "chat_directory_cache.db"
        const val TABLE_ROOMS = "chat_directory_rooms"
        const val TABLE_ROOM_CHATS = "chat_directory_room_chats"
        private const val DATABASE_VERSION = 1

        /**
         * owner_app_user_id is the whole key, so each owner has at most one rooms row, and a
         * second write for that owner needs to replace it.
         */
        private const val CREATE_ROOMS = """
            CREATE TABLE IF NOT EXISTS $TABLE_ROOMS (
                owner_app_user_id INTEGER NOT NULL PRIMARY KEY,
                payload_json TEXT NOT NULL,
                server_seen_at INTEGER NOT NULL,
                cache_updated_at INTEGER NOT NULL
            )
        """

        private const val CREATE_ROOM_CHATS = """
            CREATE TABLE IF NOT EXISTS $TABLE_ROOM_CHATS (
                owner_app_user_id INTEGER NOT NULL,
                room_id INTEGER NOT NULL,
                payload_json TEXT NOT NULL,
                server_seen_at INTEGER NOT NULL,
                cache_updated_at INTEGER NOT NULL,
                PRIMARY KEY(owner_app_user_id, room_id)
            )
        """

        /**
         * Keyed by absolute database path. All access synchronizes on this map so that concurrent
         * callers share one helper.
         */
        private val instances = LinkedHashMap<String, ChatDirectoryDatabase>()

        @JvmStatic
        fun getInstance(context: Context): ChatDirectoryDatabase {
            val applicationContext = context.applicationContext
            val key = applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
            synchronized(instances) {
                return instances.getOrPut(key) { ChatDirectoryDatabase(applicationContext) }
            }
        }

        @JvmStatic
        fun get(context: Context): ChatDirectoryDatabase = getInstance(context)

        /**
         * Removes and closes the cached helper, so the next getInstance call builds a fresh one.
         */
        internal fun closeForTests(context: Context) {
            val key = context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
            synchronized(instances) {
                instances.remove(key)?.close()
            }
        }
    }
}
