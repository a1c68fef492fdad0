/*
 * Fetches the participants of one room chat that a mention can target, optionally filtered by
 * typed text, and does the work on the IO dispatcher. The ids are checked first, then a chat token
 * is issued and passed to getJson with the built URL. Each failure returns early as a result with
 * ok false and an error code. A successful reply is handed to rememberChatUserId, and its
 * participants array becomes a list with no duplicate or non-positive user ids.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun ChatNativeApiClient.mentionParticipantsBlock(
    roomId: Long,
    roomChatId: Long,
    query: String
): ChatNativeApiClient.MentionParticipantsResult = withContext(Dispatchers.IO) {
    // The room id must be positive, but the room chat id may be zero; only negative values are
    // refused.
    if (roomId <= 0L) {
        return@withContext ChatNativeApiClient.MentionParticipantsResult(false, error = "bad_room_id")
    }

    if (roomChatId < 0L) {
        return@withContext ChatNativeApiClient.MentionParticipantsResult(false, error = "bad_room_chat_id")
    }

    val tokenResult = issueCurrentChatToken(true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.MentionParticipantsResult(
            false,
            error = tokenResult.error.ifBlank { "chat_token_error" }
        )
    }

    val encodedRoomId = URLEncoder.encode(roomId.toString(), "UTF-8")
    val encodedRoomChatId = URLEncoder.encode(roomChatId.toString(), "UTF-8")
    // A blank query leaves out the q parameter. Otherwise the text is trimmed and one leading @ is
    // dropped, so "  @anna " is sent as q=anna.
    val encodedQuery = if (query.isBlank()) {
        ""
    } else {
        "&q=" + URLEncoder.encode(query.trim().removePrefix("@"), "UTF-8")
    }
    val url = "https://chat.service.example/api/mobile/chat/mention_participants.php?" +
        "room_id=$encodedRoomId&room_chat_id=$encodedRoomChatId$encodedQuery"

    val result = getJson(url, tokenResult)

    if (!result.ok) {
        return@withContext ChatNativeApiClient.MentionParticipantsResult(false, error = result.error)
    }

    val json = result.json
        ?: return@withContext ChatNativeApiClient.MentionParticipantsResult(false, error = "invalid_json")

    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.MentionParticipantsResult(
            false,
            error = json.optString("error", "server_error")
        )
    }

    rememberChatUserId(tokenResult.ownerAppUserId, json)

    val sourceParticipants = json.optJSONArray("participants") ?: JSONArray()
    val participants = ArrayList<ChatNativeApiClient.MentionParticipant>(sourceParticipants.length())
    val seenUserIds = HashSet<Long>()

    for (index in 0 until sourceParticipants.length()) {
        val item = sourceParticipants.optJSONObject(index) ?: continue
        val userId = item.optLong("user_id", 0L)
        // Items with a missing or non-positive user_id are skipped. HashSet.add returns false for
        // a repeat, so only the first entry for each user is kept.
        if (userId <= 0L || !seenUserIds.add(userId)) continue

        // A blank name becomes the fallback label, and a negative last_message_id becomes 0.
        participants.add(
            ChatNativeApiClient.MentionParticipant(
                userId = userId,
                name = item.optString("name", "").trim().ifBlank { "Пользователь" },
                avatarUrl = item.optString("avatar_url", "").trim(),
                lastMessageId = item.optLong("last_message_id", 0L).coerceAtLeast(0L)
            )
        )
    }

    // Room ids missing from the reply fall back to the requested values.
    ChatNativeApiClient.MentionParticipantsResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        participants = participants,
        truncated = json.optBoolean("truncated", false)
    )
}
