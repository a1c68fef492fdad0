/*
 * Fetches one page of chat messages for a room from the mobile chat endpoint and checks the reply
 * against a strict contract before returning it. fetch validates its arguments and confirms that
 * the signed-in user and auth token match the expected owner. It then sends the request and checks
 * the owner again after the request and after a successful parse, so a snapshot is never returned
 * for an account that changed mid-flight. parseResponse routes the JSON to parseSuccess, which
 * checks the top-level fields and passes each message through parseMessageForContract and its
 * reply, media, reaction and pinned-message helpers. The strict helpers accept only the exact JSON
 * type, and every contract breach becomes the same invalid-contract failure.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; every fetch reads ApiClient's cached user and token afresh.
 */
object ChatAuthoritativeMessageSnapshotApiClient {
    /**
     * The server must echo exactly this page size; any other page_size makes parseSuccess reject
     * the whole response.
     */
    private const val PAGE_SIZE = 50

    /**
     * These codes are returned as Result.Failure.error, but the server's own error string is
     * passed through unchanged, so callers may also see other values.
     */
    private const val ERROR_BAD_OWNER = "bad_owner"
    private const val ERROR_BAD_ROOM_ID = "bad_room_id"
    private const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
    private const val ERROR_OWNER_CHANGED = "owner_changed"
    private const val ERROR_INVALID_CONTRACT = "invalid_authoritative_message_snapshot_contract"

    /**
     * ownerAppUserId is copied from the caller's expected owner rather than read from the
     * response, while chatUserId is the response's current_user_id.
     */
    data class Snapshot(
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val pageSize: Int,
        val messages: List<ChatNativeApiClient.Message>,
        val hasMoreOlder: Boolean,
        val hasMoreNewer: Boolean,
        val pinnedMessage: ChatNativeApiClient.PinnedMessage?
    )

    /**
     * Success carries a validated snapshot; Failure carries either one of the codes above or the
     * non-blank error string the server sent.
     */
    sealed class Result {
        data class Success(val snapshot: Snapshot) : Result()
        data class Failure(val error: String) : Result()
    }

    suspend fun fetch(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): Result {
        // Owner and room id must be positive, but a room chat id of 0 is accepted; for example
        // roomChatId = 0 passes while -1 returns bad_room_chat_id.
        if (expectedOwnerAppUserId <= 0L) return Result.Failure(ERROR_BAD_OWNER)
        if (roomId <= 0L) return Result.Failure(ERROR_BAD_ROOM_ID)
        if (roomChatId < 0L) return Result.Failure(ERROR_BAD_ROOM_CHAT_ID)

        // With no cached user the owner reads as 0, which can never equal the positive expected
        // owner, so the call fails as owner_changed.
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        // Both ids are plain decimal numbers, so encoding leaves them unchanged: room 7 and chat 0
        // give messages.php?room_id=7&room_chat_id=0.
        val path = buildString {
            append("messages.php?room_id=")
            append(roomId.encoded())
            append("&room_chat_id=")
            append(roomChatId.encoded())
        }
        val response = ChatNativeApiClient.mobileChatJson(path)
        // The signed-in account may have changed while the request was running.
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        val parsed = parseResponse(expectedOwnerAppUserId, roomId, roomChatId, response)
        // Only a success is checked again here; a failure is returned unchanged even if the
        // account switched in the meantime.
        if (parsed is Result.Success && !isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        return parsed
    }

    /**
     * Catching Throwable turns any exception raised while reading the JSON into the
     * invalid-contract failure instead of letting it propagate.
     */
    internal fun parseResponse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        json: JSONObject
    ): Result {
        return try {
            if (
                expectedOwnerAppUserId <= 0L ||
                expectedRoomId <= 0L ||
                expectedRoomChatId < 0L
            ) return invalid()

            // ok must be a real JSON boolean; a missing ok, the string "true" or a number all give
            // invalid.
            if (strictBoolean(json, "ok") ?: return invalid()) {
                return parseSuccess(
                    expectedOwnerAppUserId = expectedOwnerAppUserId,
                    expectedRoomId = expectedRoomId,
                    expectedRoomChatId = expectedRoomChatId,
                    json = json
                )
            }

            // When ok is false, a non-blank error string is passed through as the failure; a
            // blank, missing or non-string error counts as a contract breach.
            val error = strictString(json, "error") ?: return invalid()
            if (error.isNotBlank()) {
                Result.Failure(error)
            } else {
                invalid()
            }
        } catch (e: Throwable) {
            invalid()
        }
    }

    private fun parseSuccess(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        json: JSONObject
    ): Result {
        // All six fields must be present with the right JSON type; pinned_message must appear but
        // may be JSON null.
        val chatUserId = strictLong(json, "current_user_id") ?: return invalid()
        val roomId = strictLong(json, "room_id") ?: return invalid()
        val roomChatId = strictLong(json, "room_chat_id") ?: return invalid()
        val pageSize = strictInt(json, "page_size") ?: return invalid()
        val messagesArray = strictArray(json, "messages") ?: return invalid()
        val pinnedMessage = parsePinnedMessage(json, "pinned_message") ?: return invalid()

        if (chatUserId <= 0L) return invalid()
        // The response must describe exactly the requested room and room chat, so a reply for any
        // other room is rejected.
        if (roomId != expectedRoomId || roomChatId != expectedRoomChatId) return invalid()
        if (pageSize != PAGE_SIZE) return invalid()

        val messages = ArrayList<ChatNativeApiClient.Message>(messagesArray.length())
        val seenMessageIds = HashSet<Long>()
        var previousMessageId = 0L
        // Messages must arrive with strictly increasing ids; ids [5, 9, 12] pass, while [5, 5] or
        // [9, 5] reject the whole page.
        for (position in 0 until messagesArray.length()) {
            val messageJson = strictObject(messagesArray, position) ?: return invalid()
            val message = parseMessageForContract(
                item = messageJson,
                expectedRoomChatId = expectedRoomChatId
            ) ?: return invalid()
            if (message.id <= previousMessageId) return invalid()
            if (!seenMessageIds.add(message.id)) return invalid()
            previousMessageId = message.id
            messages += message
        }

        // The two has_more flags are read while the snapshot is built; a missing or non-boolean
        // flag returns invalid from inside the argument list, so no snapshot is produced.
        return Result.Success(
            Snapshot(
                ownerAppUserId = expectedOwnerAppUserId,
                chatUserId = chatUserId,
                roomId = roomId,
                roomChatId = roomChatId,
                pageSize = pageSize,
                messages = messages.toList(),
                hasMoreOlder = strictBoolean(json, "has_more_older") ?: return invalid(),
                hasMoreNewer = strictBoolean(json, "has_more_newer") ?: return invalid(),
                pinnedMessage = pinnedMessage.value
            )
        )
    }

    /**
     * Returns null on any breach so parseSuccess can reject the whole page; required strings
     * reject JSON null, while avatar_url, delivery_status, image_url and media_kind default to
     * empty and the image sizes to 0 when missing or null.
     */
    internal fun parseMessageForContract(
        item: JSONObject,
        expectedRoomChatId: Long
    ): ChatNativeApiClient.Message? {
        val id = strictLong(item, "id") ?: return null
        val parsedRoomChatId = strictLong(item, "room_chat_id") ?: return null
        val userId = strictLong(item, "user_id") ?: return null
        val author = strictString(item, "author") ?: return null
        val avatarUrl = strictOptionalString(item, "avatar_url") ?: return null
        val text = strictString(item, "content") ?: return null
        val time = strictString(item, "time") ?: return null
        val createdAt = strictString(item, "created_at") ?: return null
        val isEdited = strictBoolean(item, "is_edited") ?: return null
        val isMine = strictBoolean(item, "is_me") ?: return null
        val deliveryStatus = strictOptionalString(item, "delivery_status") ?: return null
        val imageUrl = strictOptionalString(item, "image_url") ?: return null
        val mediaKind = strictOptionalString(item, "media_kind") ?: return null
        val imageWidth = optionalNonNegativeInt(item, "image_width") ?: return null
        val imageHeight = optionalNonNegativeInt(item, "image_height") ?: return null

        // Each message must have a positive id and user id and belong to the expected room chat.
        if (
            id <= 0L ||
            parsedRoomChatId != expectedRoomChatId ||
            userId <= 0L
        ) return null

        val reply = parseReply(item, "reply") ?: return null
        // Mentions never make the message fail; the poll is read with optJSONObject, which gives
        // null for a missing or non-object field, and is then passed to parsePoll.
        val mentions = parseMentions(item, "mentions")
        val media = parseMedia(item, "media", id, imageUrl) ?: return null
        val reactionsArray = strictArray(item, "reactions") ?: return null
        val reactions = parseReactions(reactionsArray) ?: return null

        return ChatNativeApiClient.Message(
            id = id,
            userId = userId,
            author = author,
            avatarUrl = avatarUrl,
            content = text,
            time = time,
            createdAt = createdAt,
            isMe = isMine,
            isEdited = isEdited,
            replyToMessageId = reply.id,
            replyAuthor = reply.author,
            replyText = reply.text,
            deliveryStatus = deliveryStatus,
            reactions = reactions,
            imageUrl = imageUrl,
            media = media.value,
            mediaKind = mediaKind,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
            mentions = mentions,
            poll = ChatNativeApiClient.parsePoll(item.optJSONObject("poll"))
        )
    }

    private data class ReplyParse(
        val id: Long,
        val author: String,
        val text: String
    ) {
        companion object {
            /**
             * Stands for no reply: id 0 and empty strings, which a missing or null reply field
             * puts into the message.
             */
            val NONE = ReplyParse(0L, "", "")
        }
    }

    /**
     * A reply that is present must be an object with a positive id and string author and text;
     * anything else returns null and rejects the message.
     */
    private fun parseReply(json: JSONObject, field: String): ReplyParse? {
        if (!json.has(field) || json.isNull(field)) return ReplyParse.NONE

        val replyJson = json.get(field) as? JSONObject ?: return null
        val id = strictLong(replyJson, "id") ?: return null
        val author = strictString(replyJson, "author") ?: return null
        val text = strictString(replyJson, "text") ?: return null
        if (id <= 0L) return null
        return ReplyParse(id, author, text)
    }

    /**
     * A missing, null or non-array field gives an empty list, and malformed entries are skipped
     * rather than failing the message.
     */
    private fun parseMentions(
        json: JSONObject,
        field: String
    ): List<ChatNativeApiClient.Mention> {
        if (!json.has(field) || json.isNull(field)) return emptyList()
        val array = json.optJSONArray(field) ?: return emptyList()
        val result = ArrayList<ChatNativeApiClient.Mention>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val mentionedUserId = item.optLong("user_id", 0L)
            val name = item.optString("name", "").trim()
            val token = item.optString("token", "").trim()
            val avatarUrl = item.optString("avatar_url", "").trim()
            // An entry needs a positive user_id and a non-blank name; a blank token falls back to
            // "@" plus the name, so {user_id: 3, name: "Ann"} gets the token "@Ann".
            if (mentionedUserId <= 0L || name.isBlank()) continue
            result += ChatNativeApiClient.Mention(
                userId = mentionedUserId,
                name = name,
                token = if (token.isNotBlank()) token else "@$name",
                avatarUrl = avatarUrl
            )
        }
        return result
    }

    /**
     * Returns a wrapped null when media is missing or null and a plain null on any breach; source,
     * thumb_url and kind are optional, while type, url, mime_type and title are required.
     */
    private fun parseMedia(
        json: JSONObject,
        field: String,
        messageId: Long,
        imageUrl: String
    ): NullableValue<ChatNativeApiClient.MediaAttachment>? {
        if (!json.has(field) || json.isNull(field)) return NullableValue(null)

        val mediaJson = json.get(field) as? JSONObject ?: return null
        val id = strictLong(mediaJson, "id") ?: return null
        val source = strictOptionalString(mediaJson, "source") ?: return null
        val type = strictString(mediaJson, "type") ?: return null
        val url = strictString(mediaJson, "url") ?: return null
        val thumbUrl = strictOptionalString(mediaJson, "thumb_url") ?: return null
        val mimeType = strictString(mediaJson, "mime_type") ?: return null
        val title = strictString(mediaJson, "title") ?: return null
        val kind = strictOptionalString(mediaJson, "kind") ?: return null
        // The attachment must also pass ChatMessageMediaIdentityPolicy against the owning message
        // id and its image_url; a failure rejects the whole message.
        val isValidIdentity = ChatMessageMediaIdentityPolicy.isValidStrictMedia(
            messageId = messageId,
            imageUrl = imageUrl,
            mediaId = id,
            source = source,
            type = type,
            url = url,
            thumbUrl = thumbUrl,
            mimeType = mimeType
        )
        if (!isValidIdentity) return null

        val attachment = ChatNativeApiClient.MediaAttachment(
            id = id,
            type = type,
            url = url,
            thumbUrl = thumbUrl,
            mimeType = mimeType,
            title = title,
            kind = kind
        )
        return NullableValue(attachment)
    }

    /**
     * Each reaction needs a non-blank key, a non-negative count, a boolean mine flag, a visual and
     * a valid author list; one bad entry returns null and rejects the message.
     */
    private fun parseReactions(
        source: JSONArray
    ): List<ChatNativeApiClient.Reaction>? {
        val result = ArrayList<ChatNativeApiClient.Reaction>(source.length())
        for (position in 0 until source.length()) {
            val reactionJson = strictObject(source, position) ?: return null
            val key = strictString(reactionJson, "key") ?: return null
            val count = strictInt(reactionJson, "count") ?: return null
            val mine = strictBoolean(reactionJson, "mine") ?: return null

            if (key.isBlank() || count < 0) return null

            val emoji = parseReactionVisual(reactionJson, key) ?: return null
            val authors = parseReactionAuthors(reactionJson) ?: return null
            result += ChatNativeApiClient.Reaction(key, emoji, count, mine, authors)
        }
        return result.toList()
    }

    // An emoji reaction shows its emoji; an image reaction is shown by its key.
    private fun parseReactionVisual(json: JSONObject, key: String): String? {
        // When emoji is present it decides the result even if type says image; a JSON null or
        // blank emoji rejects the reaction.
        if (json.has("emoji")) {
            val emoji = strictString(json, "emoji") ?: return null
            return if (emoji.isNotBlank()) emoji else null
        }
        // Without emoji the reaction must be of type image with a non-blank url and a boolean
        // animated flag; the flag is checked but not kept.
        val type = strictString(json, "type") ?: return null
        if (type != "image") return null
        val url = strictString(json, "url") ?: return null
        strictBoolean(json, "animated") ?: return null
        if (url.isBlank()) return null
        return key
    }

    private fun parseReactionAuthors(
        json: JSONObject
    ): List<ChatNativeApiClient.ReactionAuthor>? {
        // reactors takes precedence over authors when both exist; if neither is present the list
        // is empty, but a present value that is not an array rejects the reaction.
        val array = when {
            json.has("reactors") -> strictArray(json, "reactors") ?: return null
            json.has("authors") -> strictArray(json, "authors") ?: return null
            else -> return emptyList()
        }
        val result = ArrayList<ChatNativeApiClient.ReactionAuthor>(array.length())
        for (position in 0 until array.length()) {
            val actorJson = strictObject(array, position) ?: return null
            // Each actor takes user_id before id and name before username; for example {id: 4,
            // username: "bo"} is accepted with id 4 and name "bo".
            val actorUserId = when {
                actorJson.has("user_id") -> strictLong(actorJson, "user_id") ?: return null
                actorJson.has("id") -> strictLong(actorJson, "id") ?: return null
                else -> return null
            }
            val name = when {
                actorJson.has("name") -> strictString(actorJson, "name") ?: return null
                actorJson.has("username") -> strictString(actorJson, "username") ?: return null
                else -> return null
            }
            // avatar_url is used only when it is present and non-null; otherwise avatar is read,
            // and a missing or null avatar gives an empty string.
            val avatarUrl = when {
                actorJson.has("avatar_url") && !actorJson.isNull("avatar_url") ->
                    strictOptionalString(actorJson, "avatar_url") ?: return null
                else -> strictOptionalString(actorJson, "avatar") ?: return null
            }
            val initial = strictString(actorJson, "initial") ?: return null
            val isMe = strictBoolean(actorJson, "is_me") ?: return null
            // initial and is_me are required as well, and the id and name are checked only after
            // every field has been read.
            if (actorUserId <= 0L || name.isBlank()) return null
            result += ChatNativeApiClient.ReactionAuthor(actorUserId, name, avatarUrl, initial, isMe)
        }
        return result.toList()
    }

    /**
     * Unlike reply and media, a missing field here is a failure; only an explicit JSON null means
     * there is no pinned message.
     */
    private fun parsePinnedMessage(
        json: JSONObject,
        field: String
    ): NullableValue<ChatNativeApiClient.PinnedMessage>? {
        if (!json.has(field)) return null
        if (json.isNull(field)) return NullableValue(null)
        val pinnedJson = json.get(field) as? JSONObject ?: return null
        val id = strictLong(pinnedJson, "id") ?: return null
        val author = strictString(pinnedJson, "author") ?: return null
        val text = strictString(pinnedJson, "text") ?: return null
        if (id <= 0L) return null
        return NullableValue(ChatNativeApiClient.PinnedMessage(id, author, text))
    }

    /**
     * Re-reads the cached user and token on each call; no cached user or a blank expected token
     * always gives false.
     */
    private fun isSameOwnerAndToken(
        expectedOwnerAppUserId: Long,
        expectedToken: String
    ): Boolean {
        val currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: return false
        return currentOwnerAppUserId == expectedOwnerAppUserId &&
            expectedToken.isNotBlank() &&
            ApiClient.currentAuthToken() == expectedToken
    }

    private fun Long.encoded(): String = URLEncoder.encode(toString(), "UTF-8")

    private fun strictLong(json: JSONObject, field: String): Long? {
        if (!json.has(field)) return null
        return strictLongValue(json.get(field))
    }

    /**
     * Narrows the value to Int; a value such as 3000000000 is out of range and gives null rather
     * than wrapping.
     */
    private fun strictInt(json: JSONObject, field: String): Int? {
        val value = strictLong(json, field) ?: return null
        return if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
    }

    // A missing or null field counts as 0; a present one must be a non-negative integer.
    private fun optionalNonNegativeInt(json: JSONObject, field: String): Int? {
        if (!json.has(field) || json.isNull(field)) return 0
        val value = strictLongValue(json.get(field)) ?: return null
        return if (value in 0L..Int.MAX_VALUE.toLong()) value.toInt() else null
    }

    /**
     * Only integral boxed types pass; a decimal such as 5.0, a numeric string "5" or JSON null
     * gives null.
     */
    private fun strictLongValue(value: Any?): Long? = when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    /**
     * Only a real JSON boolean passes; JSON null or the string "true" gives null.
     */
    private fun strictBoolean(json: JSONObject, field: String): Boolean? {
        if (!json.has(field)) return null
        return json.get(field) as? Boolean
    }

    /**
     * org.json's null marker is not a String, so required strings reject JSON null as well as
     * numbers.
     */
    private fun strictString(json: JSONObject, field: String): String? {
        if (!json.has(field)) return null
        return json.get(field) as? String
    }

    // A missing or null field yields an empty string; a non-string value yields null.
    private fun strictOptionalString(json: JSONObject, field: String): String? {
        if (!json.has(field) || json.isNull(field)) return ""
        return json.get(field) as? String
    }

    private fun strictArray(json: JSONObject, field: String): JSONArray? {
        if (!json.has(field)) return null
        return json.get(field) as? JSONArray
    }

    /**
     * An element that is not an object, JSON null included, gives null.
     */
    private fun strictObject(array: JSONArray, position: Int): JSONObject? {
        return array.get(position) as? JSONObject
    }

    /**
     * Every contract breach shares this one failure code, so callers cannot tell which field was
     * wrong.
     */
    private fun invalid(): Result.Failure = Result.Failure(ERROR_INVALID_CONTRACT)

    // Lets a parser tell an explicit JSON null (wrapped null) apart from a failure (null).
    private data class NullableValue<T>(val value: T?)
}
