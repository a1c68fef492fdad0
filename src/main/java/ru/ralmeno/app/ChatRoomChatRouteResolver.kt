/*
 * Finds a room and one of its chats for the signed-in owner by comparing normalized titles or
 * slugs, widening the search from caller-supplied lists to the repository's read results and then
 * to authoritative refreshes. The outcome is either Resolved, holding the match and the lists it
 * came from, or Rejected, holding an error code and a user-facing message. resolvePlatformEvents
 * pins the target to the constants below and turns unexpected exceptions into a rejection. Owner
 * checks read ApiClient's cached user and token state between steps.
 */
package ru.ralmeno.app

import java.util.Locale
import java.util.concurrent.CancellationException

object ChatRoomChatRouteResolver {
    private const val PLATFORM_EVENTS_ROOM_TITLE = "Grind Media Chat"
    private const val PLATFORM_EVENTS_CHAT_SLUG = "platform_events"
    private const val PLATFORM_EVENTS_CHAT_TITLE = "События платформы"
    private val WHITESPACE = Regex("\\s+")

    /**
     * rooms and roomChats are the lists the match was found in: the initial data, the repository
     * read, or the authoritative refresh.
     */
    data class Success(
        val room: ChatNativeApiClient.Room,
        val chat: ChatNativeApiClient.RoomChat,
        val rooms: List<ChatNativeApiClient.Room>,
        val roomChats: List<ChatNativeApiClient.RoomChat>
    )

    data class Failure(
        val error: String,
        val message: String
    )

    sealed interface Result {
        data class Resolved(val value: Success) : Result
        data class Rejected(val value: Failure) : Result
    }

    suspend fun resolvePlatformEvents(
        repository: ChatDirectoryRepository,
        expectedOwnerAppUserId: Long,
        initialRooms: List<ChatNativeApiClient.Room>,
        initialRoomChats: Map<Long, List<ChatNativeApiClient.RoomChat>>
    ): Result = try {
        resolve(
            repository = repository,
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            initialRooms = initialRooms,
            initialRoomChats = initialRoomChats,
            roomTitle = PLATFORM_EVENTS_ROOM_TITLE,
            chatSlug = PLATFORM_EVENTS_CHAT_SLUG,
            chatTitle = PLATFORM_EVENTS_CHAT_TITLE
        )
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch-all below and reported
        // as a lookup failure.
        throw cause
    } catch (_: Throwable) {
        // Any other throwable from the repository or matching maps to route_lookup_failed, which
        // gets the generic connection message.
        rejected("route_lookup_failed")
    }

    // Searches the given data first, then the cached snapshot, then an authoritative refresh,
    // re-checking after every step that the signed-in owner has not changed.
    suspend fun resolve(
        repository: ChatDirectoryRepository,
        expectedOwnerAppUserId: Long,
        initialRooms: List<ChatNativeApiClient.Room>,
        initialRoomChats: Map<Long, List<ChatNativeApiClient.RoomChat>>,
        roomTitle: String,
        chatSlug: String,
        chatTitle: String
    ): Result {
        // Checked before any repository call, so nothing is read for a stale owner.
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")

        var rooms = initialRooms
        var room = findRoom(rooms, roomTitle)
        if (room == null) {
            // A null read result becomes an empty list, which leaves room null and falls through
            // to the authoritative refresh.
            rooms = repository.readRooms(expectedOwnerAppUserId)?.rooms.orEmpty()
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")
            room = findRoom(rooms, roomTitle)
        }
        if (room == null) {
            val authoritativeRooms = repository.refreshRoomsAuthoritative(expectedOwnerAppUserId)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")
            // A failed refresh is reported separately from a successful refresh that lacks the
            // room.
            if (!authoritativeRooms.ok) return rejected("room_lookup_failed")
            rooms = authoritativeRooms.rooms
            room = findRoom(rooms, roomTitle)
        }
        if (room == null) return rejected("room_not_found")

        // initialRoomChats is keyed by room id; a missing key yields an empty list and forces a
        // repository read.
        var roomChats = initialRoomChats[room.id].orEmpty()
        var chat = findChat(roomChats, chatSlug, chatTitle)
        if (chat == null) {
            roomChats = repository.readRoomChats(expectedOwnerAppUserId, room.id)?.chats.orEmpty()
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")
            chat = findChat(roomChats, chatSlug, chatTitle)
        }
        if (chat == null) {
            val authoritativeChats = repository.refreshRoomChatsAuthoritative(expectedOwnerAppUserId, room.id)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")
            if (!authoritativeChats.ok) return rejected("chat_lookup_failed")
            roomChats = authoritativeChats.chats
            chat = findChat(roomChats, chatSlug, chatTitle)
        }
        if (chat == null) return rejected("chat_not_found")
        // Checked once more even when the chat came from initial data, so a result is never
        // returned for a changed owner.
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected("owner_changed")

        return Result.Resolved(
            Success(
                room = room,
                chat = chat,
                rooms = rooms,
                roomChats = roomChats
            )
        )
    }

    internal fun findRoom(
        rooms: List<ChatNativeApiClient.Room>,
        roomTitle: String
    ): ChatNativeApiClient.Room? {
        val expected = normalizeText(roomTitle)
        // A blank target matches nothing rather than matching rooms with blank titles.
        if (expected.isBlank()) return null
        // Direct rooms are skipped and the first match wins; for example, " Grind  Media Chat "
        // and "grind media chat" both normalize to "grind media chat".
        return rooms.firstOrNull { room ->
            room.roomType != "direct" && normalizeText(room.title) == expected
        }
    }

    internal fun findChat(
        chats: List<ChatNativeApiClient.RoomChat>,
        chatSlug: String,
        chatTitle: String
    ): ChatNativeApiClient.RoomChat? {
        val expectedSlug = normalizeSlug(chatSlug)
        // Once the slug is non-blank, the title is ignored, even if no chat has that slug.
        if (expectedSlug.isNotBlank()) {
            return chats.firstOrNull { normalizeSlug(it.slug) == expectedSlug }
        }
        val expectedTitle = normalizeText(chatTitle)
        if (expectedTitle.isBlank()) return null
        return chats.firstOrNull { normalizeText(it.title) == expectedTitle }
    }

    private fun isCurrentOwner(expectedOwnerAppUserId: Long): Boolean =
        expectedOwnerAppUserId > 0L && ApiClient.cachedUser()?.id == expectedOwnerAppUserId && ApiClient.hasToken()

    private fun rejected(error: String): Result = Result.Rejected(
        Failure(
            error = error,
            message = when (error) {
                "chat_not_found" -> "Чат «События платформы» недоступен."
                "room_not_found" -> "Комната «Grind Media Chat» недоступна."
                "owner_changed" -> ""
                else -> "Не удалось открыть обсуждение. Проверьте подключение и повторите попытку."
            }
        )
    )

    /**
     * "#Platform_Events/" becomes "platform_events": one leading '#' is dropped, then all leading
     * and trailing slashes are removed.
     */
    private fun normalizeSlug(value: String): String =
        value.trim().removePrefix("#").trim('/').lowercase(Locale.ROOT)

    /**
     * Trimming happens before collapsing, so only interior runs of spaces, tabs or newlines shrink
     * to one space.
     */
    private fun normalizeText(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace(WHITESPACE, " ")
}
