/*
 * Stores the decoded width and height of chat media per owner and per URL in private
 * SharedPreferences, so a later layout can size media before it loads. keyFor builds every key
 * from an owner prefix plus a SHA-256 of the trimmed URL, and returns null when there is no
 * request, when disk caching is not allowed, when the owner id is not positive or when the URL is
 * blank; peek and remember then do nothing. remember writes only sizes the policy accepts, and
 * after enough writes it trims the oldest entries. All preference access goes through one lock
 * object, and clearOwner removes every key for an owner.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale

class ChatMediaGeometryHintStore(context: Context) {
    data class Hint(val width: Int, val height: Int)

    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Writes since the last trim, guarded by lock. It lives only in memory and starts at 0 for
     * each instance, so the trim cadence restarts with the process.
     */
    private var writesSinceTrim = 0

    fun peek(request: ChatMessageMediaCacheRequest?, rawUrl: String): Hint? {
        val key = keyFor(request, rawUrl) ?: return null
        val encoded = synchronized(lock) { preferences.getString(key, null) } ?: return null
        // Only the first two fields are read. A value with fewer than two fields or a non-integer
        // part returns null but stays stored. peek never refreshes the timestamp, so trim order
        // follows the last write, not the last read.
        val parts = encoded.split(':')
        if (parts.size < 2) return null
        val width = parts[0].toIntOrNull() ?: return null
        val height = parts[1].toIntOrNull() ?: return null
        // A stored size that the policy now rejects is deleted, so it is not parsed again on the
        // next peek.
        if (!ChatStableMediaGeometryPolicy.isUsableHint(width, height)) {
            synchronized(lock) { preferences.edit().remove(key).apply() }
            return null
        }
        return Hint(width, height)
    }

    fun remember(
        request: ChatMessageMediaCacheRequest?,
        rawUrl: String,
        width: Int,
        height: Int,
    ) {
        val key = keyFor(request, rawUrl) ?: return
        if (!ChatStableMediaGeometryPolicy.isUsableHint(width, height)) return
        // The timestamp is kept at 1 or more, because trimLocked treats a missing or unparsable
        // timestamp as 0 and sorts it first.
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        synchronized(lock) {
            // Stored as "width:height:lastUsedMillis"; an unchanged size is not rewritten.
            val existing = preferences.getString(key, null)
            // The trailing colon keeps sizes from matching by prefix. For example, a stored
            // "320:240:…" with a new 32x24 fails startsWith("32:24:"), so it is rewritten. An
            // equal size returns with no write, no new timestamp and no count.
            if (existing != null && existing.startsWith("$width:$height:")) {
                return
            }
            preferences.edit()
                .putString(key, "$width:$height:$now")
                .apply()
            writesSinceTrim++
            if (writesSinceTrim >= TRIM_EVERY_WRITES) {
                writesSinceTrim = 0
                trimLocked()
            }
        }
    }

    fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        val prefix = ownerPrefix(ownerAppUserId)
        synchronized(lock) {
            val editor = preferences.edit()
            // The prefix ends in "_", so clearing owner 1 ("owner_1_") leaves owner 12
            // ("owner_12_") untouched. apply commits asynchronously.
            preferences.all.keys.filter { key -> key.startsWith(prefix) }.forEach(editor::remove)
            editor.apply()
        }
    }

    internal fun entryCountForOwnerForTest(ownerAppUserId: Long): Int {
        if (ownerAppUserId <= 0L) return 0
        val prefix = ownerPrefix(ownerAppUserId)
        return synchronized(lock) {
            preferences.all.keys.count { key -> key.startsWith(prefix) }
        }
    }

    private fun keyFor(request: ChatMessageMediaCacheRequest?, rawUrl: String): String? {
        val safeRequest = request ?: return null
        if (!safeRequest.allowDiskCache || safeRequest.ownerAppUserId <= 0L) return null
        val normalizedUrl = rawUrl.trim()
        if (normalizedUrl.isBlank()) return null
        // For owner 7 the key is "owner_7_" followed by 64 hex characters.
        return ownerPrefix(safeRequest.ownerAppUserId) + sha256(normalizedUrl)
    }

    private fun trimLocked() {
        val entries = preferences.all
        // Nothing is removed at or below 800 entries. Above that, entries are sorted oldest first
        // and cut back to 640; for example, 850 entries lose their 210 oldest.
        if (entries.size <= MAX_TOTAL_ENTRIES) return
        val ordered = entries.mapNotNull { (key, value) ->
            val encoded = value as? String ?: return@mapNotNull null
            val timestamp = encoded.substringAfterLast(':', missingDelimiterValue = "0").toLongOrNull() ?: 0L
            key to timestamp
        }
            .sortedBy { (_, timestamp) -> timestamp }
        val removeCount = (ordered.size - TARGET_TOTAL_ENTRIES).coerceAtLeast(0)
        if (removeCount <= 0) return
        val editor = preferences.edit()
        ordered.take(removeCount).forEach { (key, _) -> editor.remove(key) }
        editor.apply()
    }

    private fun ownerPrefix(ownerAppUserId: Long): String {
        return "owner_${ownerAppUserId.coerceAtLeast(0L)}_"
    }

    private fun sha256(value: String): String {
        // Each of the 32 digest bytes becomes two lowercase hex digits. The mask turns signed
        // bytes such as -1 into "ff".
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder(digest.size * 2)
        digest.forEach { byte ->
            builder.append(String.format(Locale.US, "%02x", byte.toInt() and 0xff))
        }
        return builder.toString()
    }

    private companion object {
        const val PREFERENCES_NAME = "chat_media_geometry_hints_v1"
        const val MAX_TOTAL_ENTRIES = 800
        const val TARGET_TOTAL_ENTRIES = 640
        const val TRIM_EVERY_WRITES = 32
    }
}
