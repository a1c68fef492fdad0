/*
 * Wraps the mobile chat endpoint activity.php for the Activity Center, covering recent items, the
 * count alone, and dismissing one item or all of them. Each call moves to the IO dispatcher and
 * sends through ChatNativeApiClient. It maps the JSON reply into Result, CountResult or
 * DismissResult, and a reply whose "ok" is not true becomes ok=false carrying the server's "error"
 * or "server_error". Owner-scoped calls pass the expected owner id to the client. recent stamps
 * that id into every parsed item, so dismiss later posts for the same owner.
 */
package ru.ralmeno.app

import android.content.pm.ApplicationInfo
import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object ActivityCenterApi {
    private const val TAG = "ActivityCenterApi"

    /**
     * Outcome of recent; on failure items stay empty and activityCount stays 0, so callers must
     * check ok before trusting the count.
     */
    data class Result(
        val ok: Boolean,
        val items: List<ActivityCenterItem> = emptyList(),
        val activityCount: Int = 0,
        val error: String = ""
    )

    /**
     * activityCount is null whenever the reply gave no usable count, which includes every failure,
     * so null must not be read as zero.
     */
    data class DismissResult(
        val ok: Boolean,
        val activityCount: Int? = null,
        val error: String = ""
    )

    data class CountResult(
        val ok: Boolean,
        val activityCount: Int = 0,
        val error: String = ""
    )

    suspend fun recent(
        expectedOwnerAppUserId: Long,
        limit: Int = 30
    ): Result = withContext(Dispatchers.IO) {
        /**
         * A non-positive owner id is rejected before any request is made and reported as
         * "owner_changed".
         */
        if (expectedOwnerAppUserId <= 0L) {
            return@withContext Result(
                ok = false,
                items = emptyList(),
                activityCount = 0,
                error = "owner_changed"
            )
        }

        /**
         * Clamps the page size, so 0 becomes 1 and 500 becomes 100; encoding a plain integer
         * string leaves it unchanged.
         */
        val safeLimit = limit.coerceIn(1, 100)
        val path = "activity.php?limit=${URLEncoder.encode(safeLimit.toString(), "UTF-8")}&include_reactions=1&include_count=1"
        val json = ChatNativeApiClient.mobileChatJsonForOwner(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            pathAndQuery = path
        )

        if (!json.optBoolean("ok", false)) {
            val error = json.optString("error", "server_error")
            if (isDebugBuild()) {
                Log.d(TAG, "Activity Center GET failed path=$path error=$error")
            }
            return@withContext Result(ok = false, error = error)
        }

        val itemsArray = json.optJSONArray("items") ?: JSONArray()
        val items = parseItems(expectedOwnerAppUserId, itemsArray)
        /**
         * Uses the server's count when present, raised to at least 0, and otherwise the number of
         * rows that survived parsing; for example, 5 rows of which 2 lack a room_id give 3.
         */
        val activityCount = if (json.has("activity_count")) {
            json.optInt("activity_count", items.size).coerceAtLeast(0)
        } else {
            items.size
        }

        if (isDebugBuild()) {
            Log.d(TAG, "Activity Center GET ok path=$path items=${items.size} count=$activityCount")
        }
        Result(ok = true, items = items, activityCount = activityCount)
    }

    /**
     * Unlike the other calls, this one uses mobileChatJson with no expected owner, and a
     * successful reply without activity_count reads as 0.
     */
    suspend fun count(): CountResult = withContext(Dispatchers.IO) {
        val path = "activity.php?include_reactions=1&include_count=1&count_only=1"
        val json = ChatNativeApiClient.mobileChatJson(path)
        if (!json.optBoolean("ok", false)) {
            val error = json.optString("error", "server_error")
            if (isDebugBuild()) {
                Log.d(TAG, "Activity Center count failed path=$path error=$error")
            }
            return@withContext CountResult(ok = false, error = error)
        }
        val activityCount = json.optInt("activity_count", 0).coerceAtLeast(0)
        CountResult(ok = true, activityCount = activityCount)
    }

    suspend fun dismiss(item: ActivityCenterItem): DismissResult = withContext(Dispatchers.IO) {
        // Checked locally because the server request needs both a positive message id and a
        // non-blank dismiss id.
        if (item.messageId <= 0L || item.dismissId.isBlank()) {
            return@withContext DismissResult(ok = false, error = "bad_activity")
        }

        // Posts on behalf of the owner stamped into the item by parseItems, not necessarily the
        // current user.
        val json = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId = item.ownerAppUserId,
            path = "activity.php",
            fields = *arrayOf(
                "action" to "dismiss",
                "activity_id" to item.dismissId,
                "message_id" to item.messageId.toString(),
                "include_reactions" to "1",
                "include_count" to "1"
            )
        )

        val ok = json.optBoolean("ok", false)
        val error = if (ok) "" else json.optString("error", "server_error")
        if (!ok && isDebugBuild()) {
            Log.d(TAG, "Activity Center dismiss failed activityId=${item.dismissId} messageId=${item.messageId} error=$error")
        }

        // A count is reported only on success when the reply includes one; otherwise it stays
        // null.
        val activityCount = if (ok && json.has("activity_count")) {
            json.optInt("activity_count", 0).coerceAtLeast(0)
        } else {
            null
        }

        DismissResult(ok = ok, activityCount = activityCount, error = error)
    }

    suspend fun dismissAll(expectedOwnerAppUserId: Long): DismissResult = withContext(Dispatchers.IO) {
        if (expectedOwnerAppUserId <= 0L) {
            return@withContext DismissResult(ok = false, error = "owner_changed")
        }

        val path = "activity.php?include_reactions=1"
        val json = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            path = path,
            fields = *arrayOf("action" to "dismiss_all")
        )

        if (!json.optBoolean("ok", false)) {
            val error = json.optString("error", "server_error")
            if (isDebugBuild()) {
                Log.d(TAG, "Activity Center dismiss-all failed path=$path error=$error")
            }
            return@withContext DismissResult(ok = false, error = error)
        }

        // For dismiss-all, a success reply without activity_count is turned into a failure
        // ("missing_activity_count") instead of assuming zero.
        if (!json.has("activity_count")) {
            if (isDebugBuild()) {
                Log.d(TAG, "Activity Center dismiss-all missing authoritative count path=$path")
            }
            return@withContext DismissResult(ok = false, activityCount = null, error = "missing_activity_count")
        }

        DismissResult(
            ok = true,
            activityCount = json.optInt("activity_count", 0).coerceAtLeast(0)
        )
    }

    /**
     * Builds items in server order, skipping rows that are not objects or whose message_id or
     * room_id is missing or non-positive. Text fields fall back to fixed defaults.
     */
    private fun parseItems(ownerAppUserId: Long, array: JSONArray): List<ActivityCenterItem> {
        val result = ArrayList<ActivityCenterItem>(array.length())
        for (index in 0 until array.length()) {
            val row = array.optJSONObject(index) ?: continue
            val messageId = row.optLong("message_id", 0L)
            val roomId = row.optLong("room_id", 0L)
            if (messageId <= 0L || roomId <= 0L) continue

            result += ActivityCenterItem(
                ownerAppUserId = ownerAppUserId,
                id = row.optString("id", "reply_$messageId"),
                dismissId = row.optString("dismiss_id", row.optString("id", "reply_$messageId")),
                type = row.optString("type", "reply"),
                roomId = roomId,
                roomChatId = row.optLong("room_chat_id", 0L),
                messageId = messageId,
                targetMessageId = row.optLong("target_message_id", messageId).takeIf { it > 0L } ?: messageId,
                replyToMessageId = row.optLong("reply_to_message_id", 0L),
                senderId = row.optLong("sender_id", 0L),
                senderName = row.optString("sender_name", "Пользователь"),
                actorAvatarUrl = row.optString("actor_avatar_url", ""),
                roomTitle = row.optString("room_title", ""),
                roomChatTitle = row.optString("room_chat_title", ""),
                messagePreview = row.optString("message_preview", "Сообщение"),
                eventPreview = row.optString("event_preview", ""),
                reactionKey = row.optString("reaction_key", ""),
                reactionCount = row.optInt("reaction_count", 0).coerceAtLeast(0),
                createdAt = row.optString("activity_at", row.optString("created_at", "")),
                date = row.optString("date", ""),
                time = row.optString("time", "")
            )
        }
        return result
    }

    // Debug logging is enabled when the installed app is marked debuggable.
    private fun isDebugBuild(): Boolean {
        // With no application context yet, logging stays off instead of failing.
        val context = ApiClient.appContextOrNull() ?: return false
        val applicationInfo = context.applicationInfo ?: return false
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
