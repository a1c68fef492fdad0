/*
 * Fetches per-day message data for one month of a room chat on the IO dispatcher. The ids are
 * validated, a chat token is issued, and the year and month go to the calendar endpoint through
 * getJson; each failure returns early with ok false and an error code. On success the reply goes
 * to rememberChatUserId, and its day data goes to parseCalendarDays.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatNativeApiClient.fetchMessagesCalendar(
    roomId: Long,
    roomChatId: Long,
    year: Int,
    month: Int
): ChatNativeApiClient.MessagesCalendarResult = withContext(Dispatchers.IO) {
    if (roomId <= 0L) {
        return@withContext ChatNativeApiClient.MessagesCalendarResult(false, error = "bad_room_id")
    }

    if (roomChatId < 0L) {
        return@withContext ChatNativeApiClient.MessagesCalendarResult(false, error = "bad_room_chat_id")
    }

    val tokenResult = issueCurrentChatToken(true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.MessagesCalendarResult(
            false,
            error = tokenResult.error.ifBlank { "chat_token_error" }
        )
    }

    val encodedRoomId = URLEncoder.encode(roomId.toString(), "UTF-8")
    val encodedRoomChatId = URLEncoder.encode(roomChatId.toString(), "UTF-8")
    // Year and month are sent as given with no range check, so a month of 13 reaches the server
    // unchanged.
    val encodedYear = URLEncoder.encode(year.toString(), "UTF-8")
    val encodedMonth = URLEncoder.encode(month.toString(), "UTF-8")

    val url =
        "https://chat.service.example/api/mobile/chat/messages_calendar.php" +
            "?room_id=$encodedRoomId&room_chat_id=$encodedRoomChatId&year=$encodedYear&month=$encodedMonth"

    val result = getJson(url, tokenResult)

    if (!result.ok) {
        return@withContext ChatNativeApiClient.MessagesCalendarResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext ChatNativeApiClient.MessagesCalendarResult(
        false,
        error = "invalid_json"
    )

    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.MessagesCalendarResult(
            false,
            error = json.optString("error", "server_error")
        )
    }

    rememberChatUserId(tokenResult.ownerAppUserId, json)

    // The day data is read from days, then from calendar, then from items, whichever key comes
    // first; if none is present, parseCalendarDays receives null.
    val daysNode = json.opt("days")
        ?: json.opt("calendar")
        ?: json.opt("items")

    ChatNativeApiClient.MessagesCalendarResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        year = json.optInt("year", year),
        month = json.optInt("month", month),
        days = parseCalendarDays(daysNode)
    )
}
