// A replacement of the app's backend for local runs and tests (stubs/): the chat's state (rooms, their
// chats, direct rooms, messages with media, reactions, polls, pins, read pointers, the deletion
// journal, contacts, libraries and stickers, bans, devices), the chat and realtime credentials, who
// may see and do what, and the JSON shapes the app's strict parsers read.
// The routes are in ChatApi.kt, ChatPeople.kt and ChatMedia.kt; the socket in Realtime.kt.
package ru.ralmeno.stubs

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.eclipse.jetty.util.ajax.JSON

/** A group room (open, or secret: members only) or a direct room (its two users are its members). */
class Room(val id: Long, var title: String, val type: String) {
    var slug = ""
    var description = ""
    var icon = ""
    var isSecret = false
    var sortOrder = 0
    /** User id → "member" or "moderator". */
    val members = LinkedHashMap<Long, String>()
}

class RoomChat(val id: Long, val roomId: Long, var title: String) {
    var slug = ""
    var description = ""
    var isDefault = false
    var sortOrder = 0
}

/** A file sent with send_media.php, served at uploads.app.example/api/chat_media.php. */
class Upload(val bytes: ByteArray, val mime: String, val ext: String, val presentation: String, val title: String) {
    val pixels = Images.size(bytes)
}

/** A GIF or sticker of the library (built in: [ownerId] 0) or of a user's personal pack. */
class LibItem(val id: Long, val type: String, val title: String, val path: String, val mime: String, val bytes: ByteArray) {
    var ownerId = 0L
    var packId = 0L
    val pixels = Images.size(bytes)
}

class Message(val id: Long, val roomId: Long, val chatId: Long, val userId: Long, var content: String) {
    val createdAt = System.currentTimeMillis()
    var edited = false
    var deleted = false
    var replyTo = 0L
    var mentions: List<Long> = emptyList()
    var upload: Upload? = null
    var library: LibItem? = null
    var pollId = 0L
    /** Reaction key → (user id → when), in the order they were first given. */
    val reactions = LinkedHashMap<String, LinkedHashMap<Long, Long>>()
    val displayedBy = HashSet<Long>()
}

class Poll(val id: Long, val messageId: Long, val creatorId: Long, val question: String, val options: List<String>) {
    var anonymous = true
    var multiple = false
    var closedAt = 0L
    /** User id → chosen option ids (1-based). */
    val votes = LinkedHashMap<Long, List<Int>>()
}

class Deletion(val seq: Long, val messageId: Long, val at: Long)

class Pack(val id: Long, val ownerId: Long, var name: String, val sortOrder: Int)

/** A realtime_token.php grant: the socket's bearer token and the rooms it may subscribe to. */
class WsGrant(val userId: Long, val token: String, val roomToken: String, val expires: Long, val rooms: List<Long>)

class Device(val userId: Long, val fields: Map<String, String>)

class Chat(val stubs: Stubs) {
    val accounts get() = stubs.accounts
    val rooms = LinkedHashMap<Long, Room>()
    val chats = LinkedHashMap<Long, RoomChat>()
    /** Every message ever sent, ascending ids across all rooms; deleted ones stay flagged. */
    val messages = LinkedHashMap<Long, Message>()
    val polls = HashMap<Long, Poll>()
    val library = LinkedHashMap<Long, LibItem>()
    /** Library and personal sticker files, by path under chat.sample-app.example. */
    val assets = HashMap<String, StoredFile>()
    val packs = LinkedHashMap<Long, Pack>()
    val saved = HashMap<Long, LinkedHashSet<Long>>()
    /** (room, chat) → its deletion journal and its pinned message ids, newest pin last. */
    val journal = HashMap<Pair<Long, Long>, ArrayList<Deletion>>()
    val pins = HashMap<Pair<Long, Long>, ArrayList<Long>>()
    /** (user, room, chat) → last read message id, and notification mode. */
    val readPointers = HashMap<Triple<Long, Long, Long>, Long>()
    val notificationModes = HashMap<Triple<Long, Long, Long>, String>()
    /** (user, client_message_id) → (message id, payload hash). */
    val sent = HashMap<Pair<Long, String>, Pair<Long, String>>()
    /** Owner → contact → when added. */
    val contacts = HashMap<Long, LinkedHashMap<Long, Long>>()
    val dismissed = HashMap<Long, HashSet<String>>()
    /** User → banned until (epoch ms; Long.MAX_VALUE is permanent). */
    val bans = HashMap<Long, Long>()
    /** User → (last presence.php time, room, chat layer visible). */
    val presence = HashMap<Long, Triple<Long, Long, Boolean>>()
    val devices = LinkedHashMap<String, Device>()
    val news = ArrayList<Map<String, Any?>>()
    val grants = HashMap<String, WsGrant>()
    val realtime = Realtime(this)
    private val ids = HashMap<String, Long>()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)

    fun nextId(kind: String): Long = ids.merge(kind, 1L, Long::plus)!!

    fun randomHex(): String = ByteArray(32).also(random::nextBytes).hex()

    // --- credentials ---

    /** The chat token: base64url({"uid","exp"}) + "." + base64url(HMAC), the form ChatMediaAuthorizationCache reads. */
    fun chatToken(user: User): String {
        val payload = b64(JSON().toJSON(linkedMapOf("uid" to user.id, "exp" to System.currentTimeMillis() / 1000 + 900)).toByteArray())
        return payload + "." + b64(hmac(payload))
    }

    /** The caller of a chat endpoint; 401 auth_required only when the chat token is not valid. */
    fun caller(call: Call): User {
        val parts = call.bearer.split('.')
        val payload = parts.getOrNull(0).orEmpty()
        val valid = parts.size == 2 && java.security.MessageDigest.isEqual(b64(hmac(payload)).toByteArray(), parts[1].toByteArray())
        val claims = if (valid) runCatching { JSON().fromJSON(String(Base64.getUrlDecoder().decode(payload))) as Map<*, *> }.getOrNull() else null
        val exp = (claims?.get("exp") as? Number)?.toLong() ?: 0L
        if (exp <= System.currentTimeMillis() / 1000) throw ApiError("auth_required", 401)
        return accounts.users[(claims!!["uid"] as Number).toLong()] ?: throw ApiError("auth_required", 401)
    }

    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // --- who may see and do what ---

    fun canSee(user: User, room: Room) =
        user.id in room.members || room.type == "group" && (!room.isSecret || user.isChatAdmin)

    fun canModerate(user: User, room: Room) = user.isChatAdmin || room.members[user.id] == "moderator"

    fun canPin(user: User, room: Room) = canModerate(user, room) || room.type == "direct"

    fun visibleRooms(user: User) = rooms.values.filter { canSee(user, it) }.sortedWith(compareBy({ it.type != "group" }, { it.sortOrder }, { it.id }))

    fun room(user: User, id: Long): Room = rooms[id]?.takeIf { canSee(user, it) } ?: throw ApiError("room_not_found", 404)

    fun roomChats(room: Room) = chats.values.filter { it.roomId == room.id }.sortedWith(compareBy({ it.sortOrder }, { it.id }))

    /** A target the user may read: a group room's chat, or a direct room with chat id 0. */
    fun target(user: User, roomId: Long, chatId: Long): Room {
        val room = room(user, roomId)
        val ok = if (room.type == "direct") chatId == 0L else chats[chatId]?.roomId == room.id
        if (!ok) throw ApiError("room_chat_not_found", 404)
        return room
    }

    /** A target the user may write to: also not banned. */
    fun writable(user: User, roomId: Long, chatId: Long): Room {
        val room = target(user, roomId, chatId)
        if ((bans[user.id] ?: 0L) > System.currentTimeMillis()) throw ApiError("forbidden", 403)
        return room
    }

    fun messagesOf(roomId: Long, chatId: Long) = messages.values.filter { !it.deleted && it.roomId == roomId && it.chatId == chatId }

    /** A live message the user may see. */
    fun message(user: User, id: Long): Message {
        val m = messages[id]?.takeIf { !it.deleted } ?: throw ApiError("message_not_found", 404)
        room(user, m.roomId)
        return m
    }

    fun pointer(userId: Long, roomId: Long, chatId: Long) = readPointers[Triple(userId, roomId, chatId)] ?: 0L

    fun unread(user: User, roomId: Long, chatId: Long) =
        messagesOf(roomId, chatId).filter { it.userId != user.id && it.id > pointer(user.id, roomId, chatId) }

    fun pinned(roomId: Long, chatId: Long): Message? =
        pins[roomId to chatId]?.lastOrNull { messages[it]?.deleted == false }?.let(messages::get)

    fun isBanned(userId: Long) = (bans[userId] ?: 0L) > System.currentTimeMillis()

    // --- JSON shapes ---

    fun name(userId: Long) = accounts.users[userId]?.displayName ?: "Пользователь"

    fun avatar(userId: Long) = accounts.users[userId]?.avatar?.takeIf { it.isNotEmpty() }?.let { stubs.origin("files") + it } ?: ""

    fun iconUrl(room: Room) = if (room.icon.isEmpty()) "" else stubs.origin("files") + room.icon

    fun assetUrl(path: String) = stubs.origin("chat-assets") + path

    /** The protected delivery URL of an uploaded file: exactly message_id and ext, nothing else. */
    fun deliveryUrl(m: Message) = stubs.origin("chat-media") + "/api/chat_media.php?message_id=${m.id}&ext=${m.upload!!.ext}"

    /** A one-line text of a message for replies, pins and previews. */
    fun preview(m: Message) = m.content.ifBlank {
        when {
            m.pollId != 0L -> "Опрос"
            m.library?.type == "gif" -> "GIF"
            m.library != null || m.upload?.presentation == "sticker" -> "Стикер"
            m.upload?.presentation == "video" -> "Видео"
            m.upload?.presentation == "audio" -> "Аудио"
            m.upload?.presentation == "file" -> "Файл"
            m.upload != null -> "Фото"
            else -> ""
        }
    }

    fun pinnedJson(m: Message?) = m?.let { linkedMapOf("id" to it.id, "author" to name(it.userId), "text" to preview(it)) }

    fun messageJson(m: Message, viewer: User): Map<String, Any?> {
        val mine = m.userId == viewer.id
        val up = m.upload
        val lib = m.library
        // Only stickers, mp3 audio and mp4 video have a strict media form; photos and files are image_url only.
        val strict = up != null && (up.presentation == "sticker" && up.ext in setOf("png", "webp") ||
            up.presentation == "audio" && up.ext == "mp3" || up.presentation == "video" && up.ext == "mp4")
        val kind = when {
            lib != null -> if (lib.type == "gif") "animated_image" else "sticker"
            up == null -> ""
            up.presentation == "image" -> if (up.ext == "gif") "animated_image" else "static_image"
            up.presentation == "file" -> ""
            else -> up.presentation
        }
        val media = when {
            lib != null -> linkedMapOf(
                "id" to lib.id, "source" to "library", "type" to lib.type, "url" to assetUrl(lib.path), "thumb_url" to "",
                "mime_type" to lib.mime, "title" to lib.title, "kind" to kind, "width" to lib.pixels.first, "height" to lib.pixels.second,
            )
            strict -> linkedMapOf(
                "id" to 0L, "source" to "uploaded", "type" to up!!.presentation, "url" to deliveryUrl(m), "thumb_url" to "",
                "mime_type" to up.mime, "title" to up.title, "kind" to kind,
            )
            else -> null
        }
        val reply = messages[m.replyTo]?.let { linkedMapOf("id" to it.id, "author" to name(it.userId), "text" to if (it.deleted) "Сообщение удалено" else preview(it)) }
        val others = readPointers.filterKeys { it.first != m.userId && it.second == m.roomId && it.third == m.chatId }.values
        val read = others.any { it >= m.id }
        val displayed = m.displayedBy.any { it != m.userId }
        return linkedMapOf(
            "id" to m.id,
            "room_id" to m.roomId,
            "room_chat_id" to m.chatId,
            "user_id" to m.userId,
            "author" to name(m.userId),
            "avatar_url" to avatar(m.userId),
            "content" to m.content,
            "time" to displayTime(m.createdAt).substring(11, 16),
            "created_at" to displayTime(m.createdAt),
            "is_edited" to m.edited,
            "is_me" to mine,
            "delivery_status" to if (!mine) null else when {
                displayed && read -> "media_displayed_read"
                displayed -> "media_displayed"
                read -> "read"
                else -> "sent"
            },
            "image_url" to if (up != null && !strict) deliveryUrl(m) else "",
            "media_kind" to kind,
            "image_width" to ((up?.pixels ?: lib?.pixels)?.first ?: 0),
            "image_height" to ((up?.pixels ?: lib?.pixels)?.second ?: 0),
            "reply" to reply,
            "mentions" to m.mentions.map { linkedMapOf("user_id" to it, "name" to name(it), "token" to "@" + name(it), "avatar_url" to avatar(it)) },
            "media" to media,
            "reactions" to m.reactions.filterValues { it.isNotEmpty() }.map { (key, users) ->
                linkedMapOf(
                    "key" to key, "emoji" to key, "count" to users.size, "mine" to (viewer.id in users),
                    "reactors" to users.keys.map {
                        linkedMapOf("user_id" to it, "name" to name(it), "avatar_url" to avatar(it), "initial" to name(it).take(1).uppercase(), "is_me" to (it == viewer.id))
                    },
                )
            },
            "poll" to polls[m.pollId]?.let { pollJson(it, viewer) },
            "media_display_ack_required" to (!mine && up != null && up.presentation in setOf("image", "video") && viewer.id !in m.displayedBy),
        )
    }

    fun pollJson(p: Poll, viewer: User): Map<String, Any?> {
        val mine = p.votes[viewer.id].orEmpty()
        val total = p.votes.values.sumOf { it.size }
        return linkedMapOf(
            "id" to p.id, "message_id" to p.messageId, "creator_user_id" to p.creatorId, "question" to p.question,
            "is_anonymous" to p.anonymous, "allows_multiple_answers" to p.multiple, "is_quiz" to false, "correct_option_id" to null,
            "is_closed" to (p.closedAt != 0L), "closed_at" to p.closedAt.takeIf { it != 0L }?.let(::displayTime),
            "total_votes" to total, "total_voters" to p.votes.size, "my_votes" to mine, "has_voted" to mine.isNotEmpty(),
            "options" to p.options.mapIndexed { i, text ->
                val count = p.votes.values.count { i + 1 in it }
                linkedMapOf(
                    "id" to i + 1, "text" to text, "votes_count" to count,
                    "percent" to if (total == 0) 0 else count * 100 / total, "is_voted" to (i + 1 in mine),
                )
            },
        )
    }

    fun libraryJson(item: LibItem, type: String = item.type) = linkedMapOf(
        "id" to item.id, "type" to type, "title" to item.title, "url" to assetUrl(item.path), "thumb_url" to assetUrl(item.path),
        "mime_type" to item.mime, "file_size" to item.bytes.size, "width" to item.pixels.first, "height" to item.pixels.second,
    )

    fun userJson(u: User) = linkedMapOf("user_id" to u.id, "username" to u.displayName, "avatar_url" to avatar(u.id))
}

/** A form field holding a JSON array of integers (mention_user_ids, option_ids), as longs. */
fun jsonLongs(text: String): List<Long> =
    (runCatching { JSON().fromJSON(text) }.getOrNull() as? Array<*>)?.mapNotNull { (it as? Number)?.toLong() }.orEmpty()

/** Registers a chat endpoint on every chat host: the caller comes from the chat token, and every reply carries current_user_id. */
fun Chat.on(path: String, route: (Call, User) -> Map<String, Any?>) {
    stubs.router.on("chat", "/api/mobile/chat/$path") { call ->
        val user = caller(call)
        json(200, linkedMapOf<String, Any?>("ok" to true, "current_user_id" to user.id) + route(call, user))
    }
}
