/*
 * Keeps the ids of pinned chat messages in a private SharedPreferences file, one JSON array string
 * per owner, room and room chat. storageKey chooses the key: owner-scoped when the owner id is
 * positive, otherwise the prefixed form that the overloads without an owner use. Reads parse and
 * clean the array, adds and removes rewrite it through saveIds, and the clear methods delete one
 * key or every key of one owner. Construction first sweeps the prefixed keys, once per preferences
 * file.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

internal class ChatPinnedMessageStore(
    private val prefs: SharedPreferences
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    fun getPinnedIds(ownerAppUserId: Long, roomId: Long, roomChatId: Long): List<Long> {
        // roomId must be positive, while roomChatId may be zero. Anything else yields an empty
        // list without reading preferences.
        if (roomId <= 0L || roomChatId < 0L) return emptyList()
        val raw = prefs.getString(storageKey(ownerAppUserId, roomId, roomChatId), null) ?: return emptyList()
        // Malformed JSON gives an empty list. Entries that do not yield a positive number, and
        // repeats, are skipped, so [5, 0, 5, 7] reads as [5, 7] in stored order.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val id = array.optLong(index, 0L)
                    if (id > 0L && id !in this) add(id)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun getPinnedIds(roomId: Long, roomChatId: Long): List<Long> =
        getPinnedIds(ownerAppUserId = 0L, roomId = roomId, roomChatId = roomChatId)

    fun addPinnedId(ownerAppUserId: Long, roomId: Long, roomChatId: Long, messageId: Long) {
        if (roomId <= 0L || roomChatId < 0L || messageId <= 0L) return
        // New ids go to the end, so getPinnedIds lists pins in the order they were added. A
        // duplicate leaves storage untouched.
        val ids = getPinnedIds(ownerAppUserId, roomId, roomChatId).toMutableList()
        if (messageId !in ids) {
            ids.add(messageId)
            saveIds(ownerAppUserId, roomId, roomChatId, ids)
        }
    }

    fun addPinnedId(roomId: Long, roomChatId: Long, messageId: Long) {
        addPinnedId(ownerAppUserId = 0L, roomId = roomId, roomChatId = roomChatId, messageId = messageId)
    }

    fun removePinnedId(ownerAppUserId: Long, roomId: Long, roomChatId: Long, messageId: Long) {
        if (roomId <= 0L || roomChatId < 0L || messageId <= 0L) return
        val ids = getPinnedIds(ownerAppUserId, roomId, roomChatId).toMutableList()
        // remove returns false when the id was absent, which skips the write.
        if (ids.remove(messageId)) {
            saveIds(ownerAppUserId, roomId, roomChatId, ids)
        }
    }

    fun removePinnedId(roomId: Long, roomChatId: Long, messageId: Long) {
        removePinnedId(ownerAppUserId = 0L, roomId = roomId, roomChatId = roomChatId, messageId = messageId)
    }

    fun clearPinnedIds(ownerAppUserId: Long, roomId: Long, roomChatId: Long) {
        if (roomId <= 0L || roomChatId < 0L) return
        prefs.edit().remove(storageKey(ownerAppUserId, roomId, roomChatId)).apply()
    }

    fun clearPinnedIds(roomId: Long, roomChatId: Long) {
        clearPinnedIds(ownerAppUserId = 0L, roomId = roomId, roomChatId = roomChatId)
    }

    fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        // The trailing underscore keeps owner 5 from matching the keys of owner 50, since those
        // start with "owner_50_".
        val ownerPrefix = "owner_${ownerAppUserId}_"
        val editor = prefs.edit()
        var changed = false
        for (key in prefs.all.keys) {
            if (key.startsWith(ownerPrefix)) {
                editor.remove(key)
                changed = true
            }
        }
        // The cleanup flag and the prefixed keys do not start with the owner prefix, so they
        // survive this loop.
        if (changed) editor.apply()
    }

    private fun saveIds(ownerAppUserId: Long, roomId: Long, roomChatId: Long, ids: List<Long>) {
        // An empty list deletes the key instead of storing "[]". A missing key already reads back
        // as an empty list.
        if (ids.isEmpty()) {
            prefs.edit().remove(storageKey(ownerAppUserId, roomId, roomChatId)).apply()
            return
        }
        val array = JSONArray()
        ids.forEach { array.put(it) }
        prefs.edit().putString(storageKey(ownerAppUserId, roomId, roomChatId), array.toString()).apply()
    }

    companion object {
        const val PREFS_NAME = "grind_chat_pinned_store"
        const val PINNED_STORAGE_PREFIX = "grind_chat_pinned_ids_"

        private const val KEY_LEGACY_CLEANUP_DONE = "pinned_owner_scope_legacy_cleanup_v1"

        fun storageKey(roomId: Long, roomChatId: Long): String =
            storageKey(ownerAppUserId = 0L, roomId = roomId, roomChatId = roomChatId)

        /**
         * Owner 5, room 10 and room chat 3 map to "owner_5_10_3". An owner id of 0 or below falls
         * back to the prefixed form.
         */
        fun storageKey(ownerAppUserId: Long, roomId: Long, roomChatId: Long): String =
            if (ownerAppUserId > 0L) {
                "owner_${ownerAppUserId}_${roomId}_$roomChatId"
            } else {
                "$PINNED_STORAGE_PREFIX${roomId}_$roomChatId"
            }
    }

    init {
        // The done flag lives in the same preferences file, so the sweep runs only on the first
        // construction for that file. Prefixed keys written after it, by the overloads without an
        // owner, are kept.
        if (!prefs.getBoolean(KEY_LEGACY_CLEANUP_DONE, false)) {
            val editor = prefs.edit()
            prefs.all.keys
                .filter { it.startsWith(PINNED_STORAGE_PREFIX) }
                .forEach(editor::remove)
            editor.putBoolean(KEY_LEGACY_CLEANUP_DONE, true).apply()
        }
    }
}
