/*
 * Caches a chat directory per owner in SQLite, as one JSON rooms snapshot per owner and one JSON
 * chats snapshot per owner and room. Every public method runs on the IO dispatcher and returns
 * null, false or nothing, without touching the database, when an id or timestamp is not positive.
 * Writing rooms also deletes cached chat snapshots for rooms missing from the new list, in the
 * same transaction. Payloads pass through ChatDirectoryCodec, and a payload it cannot decode reads
 * back as null.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses the shared database from ChatDirectoryDatabase.getInstance unless another instance is
 * passed in.
 */
internal class ChatDirectoryStore(
    context: Context,
    private val database: ChatDirectoryDatabase = ChatDirectoryDatabase.getInstance(context),
) {
    suspend fun readRooms(ownerAppUserId: Long): ChatDirectoryRoomsSnapshot? = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext null
        // Reads at most one row, so a missing row gives null.
        database.readableDatabase.query(
            "chat_directory_rooms",
            arrayOf(
                "payload_json",
                "server_seen_at",
                "cache_updated_at",
            ),
            "owner_app_user_id = ?",
            arrayOf(ownerAppUserId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // An undecodable payload makes the whole read return null.
            val rooms = ChatDirectoryCodec.decodeRooms(cursor.getString(0)) ?: return@use null
            ChatDirectoryRoomsSnapshot(
                ownerAppUserId = ownerAppUserId,
                rooms = rooms,
                serverSeenAt = cursor.getLong(1),
                cacheUpdatedAt = cursor.getLong(2),
            )
        }
    }

    suspend fun readRoomChats(ownerAppUserId: Long, roomId: Long): ChatDirectoryRoomChatsSnapshot? = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || roomId <= 0L) return@withContext null
        database.readableDatabase.query(
            "chat_directory_room_chats",
            arrayOf(
                "payload_json",
                "server_seen_at",
                "cache_updated_at",
            ),
            "owner_app_user_id = ? AND room_id = ?",
            arrayOf(ownerAppUserId.toString(), roomId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // The codec is given roomId along with the stored JSON.
            val chats = ChatDirectoryCodec.decodeRoomChats(roomId, cursor.getString(0)) ?: return@use null
            ChatDirectoryRoomChatsSnapshot(
                ownerAppUserId = ownerAppUserId,
                roomId = roomId,
                chats = chats,
                serverSeenAt = cursor.getLong(1),
                cacheUpdatedAt = cursor.getLong(2),
            )
        }
    }

    suspend fun writeRooms(
        ownerAppUserId: Long,
        rooms: List<ChatNativeApiClient.Room>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
            return@withContext false
        }
        // Drops non-positive ids and keeps the first room for each id, so ids [3, 0, 3, 5] are
        // stored as [3, 5].
        val stableRooms = rooms
            .filter { it.id > 0L }
            .distinctBy { it.id }

        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // insertWithOnConflict returns -1 on failure; with CONFLICT_REPLACE a row that
            // conflicts on a unique constraint is replaced.
            val result = db.insertWithOnConflict(
                "chat_directory_rooms",
                null,
                ContentValues().apply {
                    put("owner_app_user_id", ownerAppUserId)
                    put("payload_json", ChatDirectoryCodec.encodeRooms(stableRooms))
                    put("server_seen_at", serverSeenAt)
                    put("cache_updated_at", cacheUpdatedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Throwing skips setTransactionSuccessful, so endTransaction rolls back and the
            // exception reaches the caller instead of a false result.
            if (result == -1L) {
                throw SQLiteException("Failed to write rooms directory snapshot")
            }
            // The allowed set comes from the filtered rooms, so an empty room list deletes every
            // cached chat snapshot for this owner.
            pruneRemovedRoomChatsLocked(
                db = db,
                ownerAppUserId = ownerAppUserId,
                allowedRoomIds = stableRooms.map { it.id }.toSet(),
            )
            // Only reached when the insert and the pruning both succeeded.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        true
    }

    suspend fun writeRoomChats(
        ownerAppUserId: Long,
        roomId: Long,
        chats: List<ChatNativeApiClient.RoomChat>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L || roomId <= 0L || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
            return@withContext false
        }
        // Chats that belong to another room or have a non-positive id are dropped, and duplicates
        // keep their first entry.
        val stableChats = chats
            .filter { it.id > 0L && it.roomId == roomId }
            .distinctBy { it.id }

        // A single insert with no explicit transaction, whose failure is reported as false rather
        // than thrown.
        val result = database.writableDatabase.insertWithOnConflict(
            "chat_directory_room_chats",
            null,
            ContentValues().apply {
                put("owner_app_user_id", ownerAppUserId)
                put("room_id", roomId)
                put("payload_json", ChatDirectoryCodec.encodeRoomChats(roomId, stableChats))
                put("server_seen_at", serverSeenAt)
                put("cache_updated_at", cacheUpdatedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        result != -1L
    }

    suspend fun clearOwner(ownerAppUserId: Long) = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext

        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val whereClause = "owner_app_user_id = ?"
            val whereArgs = arrayOf(ownerAppUserId.toString())
            // Both deletes share one transaction, so an owner loses both kinds of snapshot or
            // neither.
            db.delete("chat_directory_room_chats", whereClause, whereArgs)
            db.delete("chat_directory_rooms", whereClause, whereArgs)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Removes cached room chats whose room is no longer in the owner's room list.
    private fun pruneRemovedRoomChatsLocked(
        db: SQLiteDatabase,
        ownerAppUserId: Long,
        allowedRoomIds: Set<Long>,
    ) {
        // Stale ids are collected first and deleted only after the cursor is closed.
        val staleRoomIds = mutableListOf<Long>()
        db.query(
            "chat_directory_room_chats",
            arrayOf("room_id"),
            "owner_app_user_id = ?",
            arrayOf(ownerAppUserId.toString()),
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val roomId = cursor.getLong(0)
                // With allowed ids {3, 5} and stored rooms 3, 7 and 9, rooms 7 and 9 are marked
                // stale.
                if (roomId !in allowedRoomIds) {
                    staleRoomIds += roomId
                }
            }
        }
        // Runs one delete per stale room, inside the caller's open transaction.
        staleRoomIds.forEach { roomId ->
            db.delete(
                "chat_directory_room_chats",
                "owner_app_user_id = ? AND room_id = ?",
                arrayOf(ownerAppUserId.toString(), roomId.toString()),
            )
        }
    }
}
