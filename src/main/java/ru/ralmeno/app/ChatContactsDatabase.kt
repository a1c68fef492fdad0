/*
 * Provides the SQLite cache that holds, for each owning app user, one metadata row and an ordered
 * list of contact rows. Callers get it through getInstance or get, which share one helper per
 * database file path. The helper is built from the application context. Write-ahead logging is
 * enabled both at construction and whenever a connection is configured.
 */
package ru.ralmeno.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class ChatContactsDatabase(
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
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The metadata table is created before the contacts table and its index, and each
        // statement uses IF NOT EXISTS, so running it against tables that already exist does not
        // fail.
        db.execSQL(CREATE_META)
        db.execSQL(CREATE_CONTACTS)
        db.execSQL(CREATE_CONTACTS_ORDER_INDEX)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Opening a file whose stored version is higher than DATABASE_VERSION throws instead of
     * reading a schema this code does not describe.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("Cannot downgrade chat contacts database from $oldVersion to $newVersion")
    }

    companion object {
        private const val DATABASE_NAME = "chat_contacts_cache.db"
        private const val DATABASE_VERSION = 1
        const val TABLE_META = "chat_contacts_meta"
        const val TABLE_CONTACTS = "chat_contacts"

        /**
         * There is one metadata row per owner, because owner_app_user_id alone is the primary key.
         */
        private const val CREATE_META = """
            CREATE TABLE IF NOT EXISTS $TABLE_META (
                owner_app_user_id INTEGER NOT NULL PRIMARY KEY,
                contact_limit INTEGER NOT NULL,
                server_seen_at INTEGER NOT NULL,
                cache_updated_at INTEGER NOT NULL
            )
        """

        /**
         * The composite key stores each contact once per owner, while the same contact user may
         * still appear under several owners.
         */
        private const val CREATE_CONTACTS = """
            CREATE TABLE IF NOT EXISTS $TABLE_CONTACTS (
                owner_app_user_id INTEGER NOT NULL,
                contact_user_id INTEGER NOT NULL,
                username TEXT NOT NULL,
                avatar_url TEXT NOT NULL,
                added_at TEXT NOT NULL,
                sort_order INTEGER NOT NULL,
                PRIMARY KEY(owner_app_user_id, contact_user_id)
            )
        """

        /**
         * Serves reads of one owner's rows in sort_order, with contact_user_id breaking ties.
         */
        private const val CREATE_CONTACTS_ORDER_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_chat_contacts_owner_order
            ON $TABLE_CONTACTS(owner_app_user_id, sort_order, contact_user_id)
        """

        /**
         * Keyed by absolute database path and guarded by synchronizing on the map itself.
         */
        private val instances = LinkedHashMap<String, ChatContactsDatabase>()

        @JvmStatic
        fun getInstance(context: Context): ChatContactsDatabase {
            val appContext = context.applicationContext
            val path = appContext.getDatabasePath(DATABASE_NAME).absolutePath
            return synchronized(instances) {
                instances.getOrPut(path) { ChatContactsDatabase(appContext) }
            }
        }

        @JvmStatic
        fun get(context: Context): ChatContactsDatabase = getInstance(context)

        /**
         * Removes and closes the shared helper, so the next getInstance call builds a new one.
         */
        internal fun closeForTests(context: Context) {
            val path = context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
            synchronized(instances) {
                instances.remove(path)?.close()
            }
        }
    }
}
