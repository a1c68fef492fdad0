/*
 * Caches one contact-list snapshot per owner in SQLite: a metadata row holds the contact limit,
 * server-seen time and cache-update time, and ordered rows hold the contacts. writeSnapshot checks
 * all input first, then in one transaction replaces the owner's contact rows and upserts the
 * metadata row. readSnapshot joins metadata with contacts and discards the whole snapshot if any
 * row breaks the same rules, so what it returns passes the checks used on write. clearOwner
 * removes both kinds of rows, and every method ignores owner ids of zero or below and runs on
 * Dispatchers.IO.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatContactsStore(
    context: Context,
    private val database: ChatContactsDatabase = ChatContactsDatabase.getInstance(context)
) {
    /**
     * Returns null instead of partial data when there is no metadata row, the metadata is out of
     * range, a contact is invalid or repeated, or there are more contacts than the stored limit.
     */
    suspend fun readSnapshot(ownerAppUserId: Long): ChatContactsSnapshot? = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext null
        val contacts = mutableListOf<ChatContact>()
        val seenUserIds = HashSet<Long>()
        // Zero means the metadata is not read yet; a valid limit is at least 1, so the block below
        // runs only for the first row.
        var contactLimit = 0
        var serverSeenAt = 0L
        var cacheUpdatedAt = 0L

        database.readableDatabase.rawQuery(
            READ_SNAPSHOT_SQL,
            arrayOf(ownerAppUserId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@withContext null
            do {
                if (contactLimit == 0) {
                    contactLimit = cursor.getInt(0)
                    serverSeenAt = cursor.getLong(1)
                    cacheUpdatedAt = cursor.getLong(2)
                    // The metadata columns repeat on every joined row, so only the first row's
                    // values are checked and kept.
                    if (contactLimit !in 1..MAX_CONTACTS || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
                        return@withContext null
                    }
                }

                // Rows without a contact come from the LEFT JOIN when the snapshot is empty.
                if (!cursor.isNull(3)) {
                    val contact = ChatContact(
                        userId = cursor.getLong(3),
                        username = cursor.getString(4).orEmpty(),
                        avatarUrl = cursor.getString(5).orEmpty(),
                        addedAt = cursor.getString(6).orEmpty()
                    )
                    // seenUserIds.add returns false for an id already seen, so a duplicate contact
                    // rejects the snapshot.
                    if (!isValidContact(contact) || !seenUserIds.add(contact.userId)) return@withContext null
                    contacts.add(contact)
                    // With a limit of 2 and three contact rows, the third add makes the size 3,
                    // which is more than 2, so null is returned.
                    if (contacts.size > contactLimit) return@withContext null
                }
            } while (cursor.moveToNext())
        }

        ChatContactsSnapshot(
            ownerAppUserId,
            contacts.toList(),
            contactLimit,
            serverSeenAt,
            cacheUpdatedAt
        )
    }

    suspend fun writeSnapshot(
        ownerAppUserId: Long,
        contacts: List<ChatContact>,
        contactLimit: Int,
        serverSeenAt: Long,
        cacheUpdatedAt: Long
    ): Boolean = withContext(Dispatchers.IO) {
        // These are the same ranges readSnapshot enforces, so a snapshot written here can be read
        // back.
        if (
            ownerAppUserId <= 0L ||
            contactLimit !in 1..MAX_CONTACTS ||
            serverSeenAt <= 0L ||
            cacheUpdatedAt <= 0L ||
            contacts.size > contactLimit
        ) {
            return@withContext false
        }
        val seenUserIds = HashSet<Long>()
        // any stops at the first contact that is invalid or has a repeated userId; nothing is
        // written in that case.
        if (contacts.any { !isValidContact(it) || !seenUserIds.add(it.userId) }) return@withContext false

        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // Old rows are deleted first so contacts missing from the new list disappear; if a
            // later step throws, endTransaction without setTransactionSuccessful rolls this delete
            // back too.
            db.delete("chat_contacts", "owner_app_user_id = ?", arrayOf(ownerAppUserId.toString()))
            contacts.forEachIndexed { index, contact ->
                val values = ContentValues().apply {
                    put("owner_app_user_id", ownerAppUserId)
                    put("contact_user_id", contact.userId)
                    put("username", contact.username)
                    put("avatar_url", contact.avatarUrl)
                    put("added_at", contact.addedAt)
                    // The list index is stored so the read query's ORDER BY sort_order gives back
                    // the order passed in.
                    put("sort_order", index)
                }
                // Throwing here skips setTransactionSuccessful, and the exception propagates to
                // the caller after the rollback.
                if (db.insertOrThrow("chat_contacts", null, values) == -1L) {
                    throw SQLiteException("Failed to write contact ${contact.userId}")
                }
            }
            val metaValues = ContentValues().apply {
                put("owner_app_user_id", ownerAppUserId)
                put("contact_limit", contactLimit)
                put("server_seen_at", serverSeenAt)
                put("cache_updated_at", cacheUpdatedAt)
            }
            // CONFLICT_REPLACE replaces a row that conflicts on a unique constraint instead of
            // failing, so rewriting an owner's snapshot updates its metadata.
            val metadataSaved = db.insertWithOnConflict(
                "chat_contacts_meta",
                null,
                metaValues,
                SQLiteDatabase.CONFLICT_REPLACE
            ) != -1L
            if (!metadataSaved) {
                throw SQLiteException("Failed to write contacts snapshot metadata")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        true
    }

    /**
     * Both deletes share one transaction, so either both tables lose the owner's rows or neither
     * does.
     */
    suspend fun clearOwner(ownerAppUserId: Long) = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val args = arrayOf(ownerAppUserId.toString())
            db.delete("chat_contacts", "owner_app_user_id = ?", args)
            db.delete("chat_contacts_meta", "owner_app_user_id = ?", args)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun isValidContact(contact: ChatContact): Boolean {
        // Comparing with the trimmed copy rejects names with surrounding whitespace, such as "
        // bob".
        val username = contact.username.trim()
        return contact.userId > 0L &&
            contact.username.isNotBlank() &&
            contact.username == username &&
            contact.username.length <= MAX_USERNAME_LENGTH &&
            contact.avatarUrl.length <= MAX_URL_LENGTH &&
            isSafeAvatarUrl(contact.avatarUrl) &&
            contact.addedAt.isNotBlank() &&
            contact.addedAt == contact.addedAt.trim() &&
            contact.addedAt.length <= MAX_TIMESTAMP_LENGTH
    }

    // Blank means "no avatar"; otherwise only absolute http(s) URLs with a host are accepted.
    private fun isSafeAvatarUrl(raw: String): Boolean {
        if (raw.isBlank()) return true
        return runCatching {
            val uri = URI(raw)
            // Locale.US keeps lowercasing independent of the device locale.
            val scheme = uri.scheme?.lowercase(Locale.US)
            (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
    }

    companion object {
        const val DATABASE_NAME: String = "chat_contacts_cache.db"
        /**
         * Caps contact_limit in both readSnapshot and writeSnapshot.
         */
        private const val MAX_CONTACTS = 500
        private const val MAX_USERNAME_LENGTH = 190
        private const val MAX_URL_LENGTH = 2048
        private const val MAX_TIMESTAMP_LENGTH = 64
        /**
         * Contacts with equal sort_order are ordered by contact_user_id, which gives a stable
         * order.
         */
        private const val READ_SNAPSHOT_SQL = """
            SELECT m.contact_limit,
                   m.server_seen_at,
                   m.cache_updated_at,
                   c.contact_user_id,
                   c.username,
                   c.avatar_url,
                   c.added_at
            FROM chat_contacts_meta m
            LEFT JOIN chat_contacts c
              ON c.owner_app_user_id = m.owner_app_user_id
            WHERE m.owner_app_user_id = ?
            ORDER BY c.sort_order ASC, c.contact_user_id ASC
        """
    }
}
