/*
 * Persists, per owner and chat target, a positive Long cursor in a private SharedPreferences file
 * and lets callers read, seed, advance and clear it. Every public operation switches to the IO
 * dispatcher, checks its arguments, then does its read-modify-write inside one shared lock so
 * calls cannot interleave. Writes use commit(), so each Boolean result reports whether the
 * synchronous write succeeded. Stored values that cannot be read as a positive Long are removed,
 * or replaced on seeding.
 */
package ru.ralmeno.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatActiveMessagesCursorStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Stored values that are unreadable or not positive are dropped.
    internal suspend fun read(
        ownerAppUserId: Long,
        target: ChatTarget,
    ): Long? = withContext(Dispatchers.IO) {
        // An invalid owner or target yields null without touching storage.
        if (!valid(ownerAppUserId, target)) return@withContext null
        val key = key(ownerAppUserId, target)
        synchronized(lock) {
            if (!prefs.contains(key)) return@synchronized null
            runCatching { prefs.getLong(key, -1L) }
                .fold(
                    onSuccess = { cursor ->
                        if (cursor > 0L) {
                            cursor
                        } else {
                            // Zero or negative values are removed, so a later seed sees the key as
                            // absent.
                            prefs.edit().remove(key).commit()
                            null
                        }
                    },
                    onFailure = {
                        prefs.edit().remove(key).commit()
                        null
                    },
                )
        }
    }

    internal suspend fun seedIfAbsent(
        ownerAppUserId: Long,
        target: ChatTarget,
        snapshotCursor: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        // A non-positive snapshot is rejected here, while the nullable overload treats it as
        // success.
        if (!valid(ownerAppUserId, target) || snapshotCursor <= 0L) return@withContext false
        val key = key(ownerAppUserId, target)
        synchronized(lock) {
            // An existing positive cursor wins and the call reports true without writing; an
            // unreadable or non-positive one is removed and then overwritten.
            if (prefs.contains(key)) {
                runCatching { prefs.getLong(key, -1L) }
                    .getOrNull()
                    ?.takeIf { it > 0L }
                    ?.let { return@synchronized true }
                prefs.edit().remove(key).commit()
            }
            prefs.edit().putLong(key, snapshotCursor).commit()
        }
    }

    internal suspend fun seedIfAbsent(
        ownerAppUserId: Long,
        target: ChatTarget,
        snapshotCursor: Long?,
    ): Boolean =
        if (snapshotCursor == null || snapshotCursor <= 0L) {
            // A null or non-positive snapshot means there is nothing to seed, so it counts as
            // success and nothing is stored.
            true
        } else {
            seedIfAbsent(ownerAppUserId, target, snapshotCursor)
        }

    internal suspend fun seedOrAdvance(
        ownerAppUserId: Long,
        target: ChatTarget,
        snapshotCursor: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!valid(ownerAppUserId, target) || snapshotCursor <= 0L) return@withContext false
        val key = key(ownerAppUserId, target)
        synchronized(lock) {
            val current = if (prefs.contains(key)) {
                runCatching { prefs.getLong(key, -1L) }.getOrDefault(-1L)
            } else {
                -1L
            }
            // The cursor never moves backwards: stored 50 with snapshot 40 keeps 50, while a
            // missing or unreadable value (-1) takes the snapshot.
            val nextCursor = if (current > 0L) maxOf(current, snapshotCursor) else snapshotCursor
            prefs.edit().putLong(key, nextCursor).commit()
        }
    }

    internal suspend fun seedOrAdvance(
        ownerAppUserId: Long,
        target: ChatTarget,
        snapshotCursor: Long?,
    ): Boolean =
        if (snapshotCursor == null || snapshotCursor <= 0L) {
            // As in the nullable seedIfAbsent, an absent or non-positive snapshot is success with
            // no write.
            true
        } else {
            seedOrAdvance(ownerAppUserId, target, snapshotCursor)
        }

    internal suspend fun advance(
        ownerAppUserId: Long,
        target: ChatTarget,
        expectedCursor: Long,
        nextCursor: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        // The requested move must not go backwards: expected 10 with next 8 fails before any
        // storage access.
        if (!valid(ownerAppUserId, target) || expectedCursor <= 0L || nextCursor < expectedCursor) {
            return@withContext false
        }
        val key = key(ownerAppUserId, target)
        synchronized(lock) {
            // Advancing needs an existing cursor; seed first.
            if (!prefs.contains(key)) return@synchronized false
            runCatching { prefs.getLong(key, -1L) }
                .fold(
                    onSuccess = { current ->
                        if (
                            ChatActiveMessagesCursorPolicy.canAdvance(
                                current,
                                expectedCursor,
                                nextCursor,
                            )
                        ) {
                            // A stored cursor already at or past nextCursor counts as success
                            // without a write.
                            current >= nextCursor || prefs.edit().putLong(key, nextCursor).commit()
                        } else {
                            false
                        }
                    },
                    onFailure = {
                        prefs.edit().remove(key).commit()
                        false
                    },
                )
        }
    }

    internal suspend fun clearOwner(ownerAppUserId: Long): Boolean = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext false
        synchronized(lock) {
            val prefix = "owner_${ownerAppUserId}_"
            // The trailing underscore keeps owner 1 from matching keys of owner 12.
            val keys = prefs.all.keys.filter { it.startsWith(prefix) }
            // With nothing to remove the call succeeds without a write.
            if (keys.isEmpty()) return@synchronized true
            prefs.edit().apply { keys.forEach { remove(it) } }.commit()
        }
    }

    /**
     * roomChatId may be zero, while owner and room ids must be positive.
     */
    private fun valid(ownerAppUserId: Long, target: ChatTarget): Boolean =
        ownerAppUserId > 0L && target.roomId > 0L && target.roomChatId >= 0L

    private fun key(ownerAppUserId: Long, target: ChatTarget): String {
        val kind = if (target.isDirect) "direct" else "room_chat"
        // For example owner 7, a non-direct target in room 3 with roomChatId 0 gives
        // "owner_7_room_chat_3_0".
        return "owner_${ownerAppUserId}_${kind}_${target.roomId}_${target.roomChatId}"
    }

    companion object {
        internal const val PREFS_NAME = "grind_chat_active_message_cursors_v1"
        /**
         * Held in the companion object, this one lock is shared by all instances in the process,
         * so stores built from different contexts still serialize their access to the same
         * preferences file.
         */
        private val lock = Any()
    }
}
