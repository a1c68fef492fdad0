// A replacement of the app's backend for local runs and tests (stubs/): the chat API on every chat
// host — chat and realtime tokens, rooms and their chats, direct rooms, reading (snapshots, passive
// pages, deltas, the deletion journal, pins, search, calendar, media gallery, mentions, link previews)
// and writing (send, edit, delete, reactions, pins, polls, read and media display acks, notification
// settings). People and admin are in ChatPeople.kt, files in ChatMedia.kt.
package ru.ralmeno.stubs

import java.net.URI
import org.eclipse.jetty.util.ajax.JSON

private val CLIENT_MESSAGE_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}")
private val LINK = Regex("https?://\\S+")
private val MONTHS = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")

fun chatApi(stubs: Stubs) = stubs.chat.apply {
    tokens()
    directory()
    reading()
    writing()
    people()
    media()
}

private fun Chat.tokens() {
    stubs.router.on("chat-token", "/api/mobile/chat/issue_token.php") { call ->
        ok("token" to chatToken(accounts.userFor(call.bearer) ?: throw ApiError("auth_required", 401)))
    }
    on("realtime_token.php") { _, user ->
        val now = System.currentTimeMillis() / 1000
        grants.values.removeIf { it.expires <= now }
        val grant = WsGrant(user.id, randomHex(), randomHex(), now + 600, visibleRooms(user).map { it.id }.sorted().take(512))
        grants[grant.token] = grant
        mapOf(
            "ws_token" to grant.token, "issued_at_epoch" to now, "expires_at_epoch" to grant.expires, "ttl_seconds" to 600,
            "room_auth_version" to 1, "authorized_room_ids" to grant.rooms, "room_auth_token" to grant.roomToken,
            "room_auth_expires_at_epoch" to grant.expires,
        )
    }
    stubs.router.on("chat", "/api/mobile/chat/health.php") { ok("service" to "grind_chat", "contract" to 1, "database" to true) }
}

/** A room as rooms.php lists it for [user]: a direct room shows the other user. */
fun Chat.roomJson(room: Room, user: User): Map<String, Any?> {
    val peer = room.members.keys.firstOrNull { it != user.id } ?: user.id
    val direct = room.type == "direct"
    val chatIds = if (direct) listOf(0L) else roomChats(room).map { it.id }
    val unread = chatIds.flatMap { unread(user, room.id, it) }
    return linkedMapOf(
        "id" to room.id, "room_type" to room.type, "title" to title(room, user),
        "meta" to if (direct) "Личные сообщения" else room.description,
        "unread_count" to unread.size, "avatar_url" to if (direct) avatar(peer) else iconUrl(room),
        "last_message_id" to (messages.values.lastOrNull { !it.deleted && it.roomId == room.id }?.id ?: 0L),
        "last_read_message_id" to (chatIds.maxOfOrNull { pointer(user.id, room.id, it) } ?: 0L),
        "first_unread_message_id" to (unread.minOfOrNull { it.id } ?: 0L),
        "is_secret" to room.isSecret, "is_temporary" to false,
    )
}

fun Chat.title(room: Room, user: User) =
    if (room.type == "direct") name(room.members.keys.firstOrNull { it != user.id } ?: user.id) else room.title

private fun Chat.directory() {
    on("rooms.php") { _, user ->
        mapOf(
            "inventory_version" to 1, "rooms_complete" to true, "can_manage_messages" to user.isChatAdmin,
            "rooms" to visibleRooms(user).map { roomJson(it, user) },
        )
    }
    on("room_chats.php") { call, user ->
        val room = room(user, call.long("room_id"))
        mapOf("inventory_version" to 1, "chats_complete" to true, "room_id" to room.id, "chats" to roomChats(room).map { c ->
            val unread = unread(user, room.id, c.id)
            linkedMapOf(
                "id" to c.id, "room_id" to room.id, "is_default" to c.isDefault, "is_active" to true, "title" to c.title,
                "description" to c.description, "slug" to c.slug, "unread_count" to unread.size,
                "last_read_message_id" to pointer(user.id, room.id, c.id), "first_unread_message_id" to (unread.firstOrNull()?.id ?: 0L),
                "last_message_id" to (messagesOf(room.id, c.id).lastOrNull()?.id ?: 0L),
            )
        })
    }
    on("start_direct.php") { call, user ->
        val peer = accounts.users[call.long("user_id")]?.takeIf { it.id != user.id } ?: throw ApiError("user_unavailable", 404)
        val room = rooms.values.firstOrNull { it.type == "direct" && it.members.keys == setOf(user.id, peer.id) }
            ?: Room(nextId("room"), "", "direct").also {
                it.members[user.id] = "member"
                it.members[peer.id] = "member"
                rooms[it.id] = it
                realtime.roomUpdate(it)
            }
        mapOf("room_id" to room.id, "title" to peer.displayName)
    }
    on("delete_direct_room.php") { call, user ->
        val room = room(user, call.long("room_id")).takeIf { it.type == "direct" } ?: throw ApiError("room_not_found", 404)
        rooms.remove(room.id)
        realtime.roomUpdate(room)
        mapOf("contract_version" to 1, "owner_app_user_id" to user.id, "room_id" to room.id, "deleted" to true)
    }
}

/** A page of 50: the latest, the 50 before [before], or the window holding [anchor]. */
private fun Chat.page(call: Call, user: User, anchor: Long, before: Long = 0L): Map<String, Any?> {
    val roomId = call.long("room_id")
    val chatId = call.long("room_chat_id")
    val room = target(user, roomId, chatId)
    val all = messagesOf(roomId, chatId)
    val window = when {
        anchor > 0 -> all.indexOfFirst { it.id == anchor }.let { i ->
            if (i < 0) throw ApiError("around_message_not_found", 404)
            val from = (i - 25).coerceAtMost(all.size - 50).coerceAtLeast(0)
            all.subList(from, minOf(all.size, from + 50))
        }
        before > 0 -> all.filter { it.id < before }.takeLast(50)
        else -> all.takeLast(50)
    }
    return linkedMapOf(
        "room_id" to roomId, "room_chat_id" to chatId, "page_size" to 50, "messages" to window.map { messageJson(it, user) },
        "has_more_older" to (window.isNotEmpty() && all.first().id < window.first().id),
        "has_more_newer" to (window.isNotEmpty() && all.last().id > window.last().id),
        "pinned_message" to pinnedJson(pinned(roomId, chatId)),
        "can_manage_messages" to user.isChatAdmin, "can_pin_messages" to canPin(user, room),
    )
}

private fun Chat.reading() {
    on("messages.php") { call, user -> page(call, user, call.long("around_id"), call.long("before_id")) }
    on("messages_passive.php") { call, user ->
        // Passive: reads never move the read pointer. A resume id opens at that message when it still exists.
        val resume = call.query["resume_unread_id"]?.toLongOrNull()
        val anchor = call.long("around_id").takeIf { it > 0 }
            ?: resume?.takeIf { id -> messages[id]?.let { !it.deleted && it.roomId == call.long("room_id") && it.chatId == call.long("room_chat_id") } == true } ?: 0L
        page(call, user, anchor) + linkedMapOf("read_mode" to "passive", "passive_contract_version" to 1) +
            (if (resume != null) mapOf("resume_unread_id" to resume) else emptyMap())
    }
    on("messages_delta.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        val room = target(user, roomId, chatId)
        val after = call.long("after_message_id")
        val size = call.int("limit").takeIf { it > 0 }?.coerceAtMost(50) ?: 50
        val requested = call.text("message_ids").split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }.distinct().take(20)
        val all = messagesOf(roomId, chatId)
        val byId = all.associateBy { it.id }
        val fresh = all.filter { it.id > after }
        val page = fresh.take(size)
        linkedMapOf(
            "delta_contract_version" to 1, "read_mode" to "passive", "room_id" to roomId, "room_chat_id" to chatId,
            "after_message_id" to after, "next_message_id" to (page.lastOrNull()?.id ?: after), "page_size" to size,
            "has_more_new" to (fresh.size > size), "requested_message_ids" to requested,
            "missing_message_ids" to requested.filter { it !in byId },
            "messages" to (requested.filter { it <= after }.mapNotNull(byId::get) + page).sortedBy { it.id }.map { messageJson(it, user) },
            "pinned_message" to pinnedJson(pinned(roomId, chatId)),
            "can_manage_messages" to user.isChatAdmin, "can_pin_messages" to canPin(user, room),
        )
    }
    on("deletions.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        target(user, roomId, chatId)
        val after = call.long("after_delete_cursor")
        val limit = if (call.text("limit").isEmpty()) 100 else call.int("limit")
        if (limit !in 1..200) throw ApiError("bad_limit")
        val list = journal[roomId to chatId].orEmpty()
        val head = list.lastOrNull()?.seq ?: 0L
        if (after > head) {
            mapOf(
                "ok" to false, "error" to "delete_cursor_ahead", "reset_required" to true, "room_id" to roomId,
                "room_chat_id" to chatId, "delete_head_cursor" to head, "delete_cursor_expired" to false,
            )
        } else {
            val page = list.filter { it.seq > after }.take(limit)
            val next = page.lastOrNull()?.seq ?: after
            mapOf(
                "delete_journal_version" to 1, "room_id" to roomId, "room_chat_id" to chatId, "after_delete_cursor" to after,
                "page_size" to limit, "next_delete_cursor" to next, "delete_head_cursor" to head, "has_more_deletions" to (head > next),
                "delete_cursor_expired" to false, "reset_required" to false,
                "deletions" to page.map { mapOf("deletion_seq" to it.seq, "message_id" to it.messageId, "deleted_at" to displayTime(it.at), "deleted_at_epoch_ms" to it.at) },
            )
        }
    }
    on("pinned_messages.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        target(user, roomId, chatId)
        val list = pins[roomId to chatId].orEmpty().reversed().mapNotNull { id -> messages[id]?.takeIf { !it.deleted } }
        mapOf(
            "room_id" to roomId, "room_chat_id" to chatId, "pinned_messages" to list.map(::pinnedJson),
            "messages" to list.map { messageJson(it, user) }, "pinned_message" to pinnedJson(list.firstOrNull()),
        )
    }
    on("messages_search.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        target(user, roomId, chatId)
        val q = call.text("q").ifEmpty { throw ApiError("bad_query") }
        val limit = call.int("limit").takeIf { it > 0 }?.coerceAtMost(100) ?: 50
        val found = messagesOf(roomId, chatId).filter { it.content.contains(q, ignoreCase = true) }.reversed()
        mapOf("room_id" to roomId, "room_chat_id" to chatId, "query" to q, "messages" to found.take(limit).map { messageJson(it, user) }, "has_more" to (found.size > limit))
    }
    on("messages_calendar.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        target(user, roomId, chatId)
        val month = "%04d-%02d-".format(call.int("year"), call.int("month"))
        val days = messagesOf(roomId, chatId).filter { displayTime(it.createdAt).startsWith(month) }.groupBy { displayTime(it.createdAt).substring(8, 10).toInt() }
        mapOf(
            "room_id" to roomId, "room_chat_id" to chatId, "year" to call.int("year"), "month" to call.int("month"),
            "days" to days.map { (day, list) -> mapOf("day" to day, "count" to list.size, "first_message_id" to list.first().id) },
        )
    }
    on("messages_media.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        target(user, roomId, chatId)
        val category = call.text("category").ifEmpty { "photos" }
        val limit = call.int("limit").coerceIn(1, 100)
        val before = call.long("before_id")
        fun categoryOf(m: Message) = when (m.upload?.presentation) {
            "image", "video" -> "photos"
            "audio" -> "audio"
            "file" -> "files"
            null -> if (m.library == null && LINK.containsMatchIn(m.content)) "links" else null
            else -> null
        }
        val all = messagesOf(roomId, chatId).filter { categoryOf(it) != null }
        val found = all.filter { categoryOf(it) == category && (before <= 0 || it.id < before) }.reversed()
        // No "status" key: the app's gate reads ok or a status of "ok" only.
        mapOf(
            "room_id" to roomId, "room_chat_id" to chatId, "category" to category,
            "counts" to listOf("photos", "audio", "files", "links").associateWith { c -> all.count { categoryOf(it) == c } },
            "items" to found.take(limit).map { m ->
                val at = displayTime(m.createdAt)
                val up = m.upload
                val link = LINK.find(m.content)?.value.orEmpty()
                linkedMapOf(
                    "id" to m.id, "user_id" to m.userId, "author" to name(m.userId), "created_at" to at,
                    "date_str" to "${at.substring(8, 10)}.${at.substring(5, 7)}.${at.substring(0, 4)}",
                    "month_label" to MONTHS[at.substring(5, 7).toInt() - 1] + " " + at.substring(0, 4),
                    "category" to category, "title" to (up?.title?.ifEmpty { null } ?: preview(m)),
                    "url" to (if (up != null) deliveryUrl(m) else link), "thumb_url" to (if (up?.presentation == "image") deliveryUrl(m) else ""),
                    "width" to (up?.pixels?.first ?: 0), "height" to (up?.pixels?.second ?: 0), "duration_ms" to 0, "duration_formatted" to "",
                    "file_size" to (up?.bytes?.size ?: 0), "file_size_formatted" to up?.let { "${(it.bytes.size + 1023) / 1024} КБ" }.orEmpty(),
                    "mime_type" to up?.mime.orEmpty(), "media_type" to (up?.presentation ?: "link"), "link_url" to link, "snippet" to m.content,
                )
            },
            "has_more" to (found.size > limit),
        )
    }
    on("mention_participants.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        val room = target(user, roomId, chatId)
        val q = call.text("q").removePrefix("@").trim()
        val last = LinkedHashMap<Long, Long>()
        room.members.keys.forEach { last[it] = 0L }
        messagesOf(roomId, chatId).forEach { last[it.userId] = it.id }
        val people = last.entries.filter { (id, _) -> id != user.id && id in accounts.users && name(id).contains(q, ignoreCase = true) }.sortedByDescending { it.value }
        mapOf(
            "room_id" to roomId, "room_chat_id" to chatId, "truncated" to (people.size > 50),
            "participants" to people.take(50).map { (id, lastId) -> mapOf("user_id" to id, "name" to name(id), "avatar_url" to avatar(id), "last_message_id" to lastId) },
        )
    }
    on("link_preview.php") { call, _ -> linkPreview(call.text("url")) }
    on("poll_get.php") { call, user ->
        val p = polls[call.long("poll_id")] ?: messages[call.long("message_id")]?.let { polls[it.pollId] } ?: throw ApiError("poll_not_found", 404)
        message(user, p.messageId)
        mapOf("poll" to pollJson(p, user), "message_id" to p.messageId)
    }
    on("notification_settings.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        if (roomId <= 0 || chatId <= 0) throw ApiError("bad_room_chat")
        target(user, roomId, chatId)
        val key = Triple(user.id, roomId, chatId)
        if (call.method == "POST") {
            notificationModes[key] = call.text("mode").takeIf { it in setOf("all", "mentions", "muted") }
                ?: if (call.flag("notifications_enabled")) "all" else "muted"
        }
        val mode = notificationModes[key] ?: "all"
        mapOf("room_id" to roomId, "room_chat_id" to chatId, "mode" to mode, "notifications_enabled" to (mode != "muted"))
    }
}

/** A preview of a page this server serves: a track (its share link or its audio) or the radio stream. */
private fun Chat.linkPreview(url: String): Map<String, Any?> {
    val uri = runCatching { URI(url) }.getOrNull() ?: throw ApiError("preview_unavailable", 404)
    val host = uri.host?.lowercase().orEmpty()
    val music = stubs.music
    val n = parseForm(uri.rawQuery.orEmpty())["n"]?.toLongOrNull()
    val track = if (stubs.roles[host] == "music" && uri.path in setOf("/track.php", "/media.php"))
        music.tracks.values.firstOrNull { it.publicNumber == n && music.visible(it, null) } else null
    val onAir = stubs.radio.onAir()
    val preview = linkedMapOf<String, Any?>("url" to url, "site_name" to host, "video_url" to "", "video_type" to "", "player_url" to "")
    return preview + when {
        track != null -> mapOf(
            "title" to track.title, "description" to music.artistName(track.userId, track.profileId),
            "image" to track.cover.takeIf { it.isNotEmpty() }?.let { "https://$host$it" }.orEmpty(),
            "audio_url" to "https://$host/media.php?type=track&n=${track.publicNumber}",
        )
        stubs.roles[host] == "radio" && uri.path.orEmpty().ifEmpty { "/" } == "/" -> mapOf(
            "title" to (onAir?.title ?: stubs.radio.title), "image" to "",
            "description" to (onAir?.let { music.artistName(it.userId, it.profileId) } ?: stubs.radio.artist), "audio_url" to url,
        )
        else -> throw ApiError("preview_unavailable", 404)
    }
}

/**
 * Appends a message to the request's target: [build] adds its media or poll. The same
 * client_message_id with the same payload answers the message already sent (deduplicated).
 */
fun Chat.post(call: Call, user: User, text: String, build: (Message) -> Unit): Map<String, Any?> {
    val roomId = call.long("room_id")
    val chatId = call.long("room_chat_id")
    val room = writable(user, roomId, chatId)
    if (text.length > 5000) throw ApiError("message_too_long")
    val clientId = call.text("client_message_id")
    if (clientId.isNotEmpty() && !CLIENT_MESSAGE_ID.matches(clientId)) throw ApiError("bad_client_message_id")
    val hash = pageVersion(listOf(roomId, chatId, text, call.text("reply_to"), call.text("media_library_id"), call.file("image")?.bytes?.size))
    sent[user.id to clientId]?.let { (id, sentHash) ->
        if (sentHash != hash) throw ApiError("client_message_id_conflict", 409)
        val m = messages.getValue(id)
        if (m.deleted) throw ApiError("message_deleted", 410)
        return mapOf("message_id" to id, "deduplicated" to true, "message" to messageJson(m, user))
    }
    val m = Message(nextId("message"), roomId, chatId, user.id, text)
    m.replyTo = call.long("reply_to").takeIf { id -> messages[id]?.let { !it.deleted && it.roomId == roomId && it.chatId == chatId } == true } ?: 0L
    m.mentions = jsonLongs(call.text("mention_user_ids")).filter { it != user.id && it in accounts.users }.distinct().take(20)
    build(m)
    messages[m.id] = m
    if (clientId.isNotEmpty()) sent[user.id to clientId] = m.id to hash
    realtime.emit(room, "message_new", user.id) {
        mapOf(
            "room_id" to roomId, "room_chat_id" to chatId, "message_id" to m.id, "message_ids" to listOf(m.id),
            "sender_id" to user.id, "username" to user.displayName, "avatar_url" to avatar(user.id), "text" to preview(m),
            "mention_user_ids" to m.mentions, "reply_to_user_id" to (messages[m.replyTo]?.userId ?: 0L),
            "target_user_id" to if (room.type == "direct") room.members.keys.first { it != user.id } else 0L,
        )
    }
    return mapOf("message_id" to m.id, "deduplicated" to false, "message" to messageJson(m, user))
}

/** The poll of the request and its room, for a user who may write there. */
private fun Chat.poll(call: Call, user: User): Pair<Poll, Room> {
    val p = polls[call.long("poll_id")] ?: throw ApiError("poll_not_found", 404)
    val m = message(user, p.messageId)
    return p to writable(user, m.roomId, m.chatId)
}

private fun Chat.pollChanged(p: Poll, room: Room, user: User): Map<String, Any?> {
    val m = messages.getValue(p.messageId)
    realtime.emit(room, "poll_updated", user.id) { viewer ->
        mapOf("room_id" to m.roomId, "room_chat_id" to m.chatId, "message_id" to m.id, "poll_id" to p.id, "poll" to pollJson(p, viewer))
    }
    return mapOf("poll" to pollJson(p, user), "message_id" to p.messageId)
}

private fun Chat.writing() {
    on("send.php") { call, user ->
        val text = call.text("message").ifEmpty { throw ApiError("empty_message") }
        // An admin's ghost command (the app's invisibility switch) is taken, not posted.
        if (user.isChatAdmin && Regex("/ghost(\\s+(on|off))?").matches(text.trim().lowercase())) mapOf("command" to "ghost")
        else post(call, user, text) {}
    }
    on("edit.php") { call, user ->
        val m = message(user, call.long("message_id"))
        if (m.userId != user.id) throw ApiError("forbidden", 403)
        val text = call.text("message").ifEmpty { throw ApiError("empty_message") }
        if (text.length > 5000) throw ApiError("message_too_long")
        val room = writable(user, m.roomId, m.chatId)
        m.content = text
        m.edited = true
        realtime.emit(room, "message_edited", user.id) {
            mapOf("room_id" to m.roomId, "room_chat_id" to m.chatId, "message_id" to m.id, "message_ids" to listOf(m.id), "sender_id" to user.id)
        }
        mapOf("message_id" to m.id)
    }
    on("delete.php") { call, user ->
        val m = messages[call.long("message_id")] ?: throw ApiError("message_not_found", 404)
        val room = room(user, m.roomId)
        // A photo leaves the server for good with its message (the permanent photo delete contract).
        val photo = !m.deleted && m.upload?.presentation == "image"
        if (!m.deleted) {
            if (m.userId != user.id && !canModerate(user, room)) throw ApiError("forbidden", 403)
            m.deleted = true
            if (photo) m.upload = null
            val list = journal.getOrPut(m.roomId to m.chatId) { ArrayList() }
            list += Deletion(list.size + 1L, m.id, System.currentTimeMillis())
            realtime.emit(room, "message_deleted", user.id) {
                mapOf("room_id" to m.roomId, "room_chat_id" to m.chatId, "message_id" to m.id, "message_ids" to listOf(m.id))
            }
        }
        mapOf("message_id" to m.id, "message_deleted" to true, "permanent_media_deleted" to photo, "permanent_delete_contract_version" to 1)
    }
    on("reaction.php") { call, user ->
        val m = message(user, call.long("message_id"))
        val key = call.text("reaction_key")
        if (key.isEmpty() || key.length > 32) throw ApiError("bad_reaction")
        val room = writable(user, m.roomId, m.chatId)
        val users = m.reactions.getOrPut(key) { LinkedHashMap() }
        if (users.remove(user.id) == null) users[user.id] = System.currentTimeMillis()
        if (users.isEmpty()) m.reactions.remove(key)
        realtime.emit(room, "reaction_changed", user.id) {
            mapOf("room_id" to m.roomId, "room_chat_id" to m.chatId, "message_id" to m.id, "user_id" to user.id, "reaction_key" to key)
        }
        mapOf("message_id" to m.id)
    }
    on("pin.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        val room = writable(user, roomId, chatId)
        if (!canPin(user, room)) throw ApiError("forbidden", 403)
        val list = pins.getOrPut(roomId to chatId) { ArrayList() }
        val pinned = call.flag("pinned")
        if (pinned) {
            val m = message(user, call.long("message_id"))
            if (m.roomId != roomId || m.chatId != chatId) throw ApiError("message_not_found", 404)
            list.remove(m.id)
            list += m.id
        } else {
            list.clear()
        }
        realtime.emit(room, "room_update", user.id) { mapOf("room_id" to roomId, "room_chat_id" to chatId) }
        mapOf("room_id" to roomId, "room_chat_id" to chatId, "message_id" to if (pinned) call.long("message_id") else 0L)
    }
    on("poll_create.php") { call, user ->
        val question = call.text("question")
        val options = (runCatching { JSON().fromJSON(call.text("options")) }.getOrNull() as? Array<*>).orEmpty()
            .mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
        if (question.isEmpty() || question.length > 300) throw ApiError("bad_question")
        if (options.size !in 2..10 || options.any { it.length > 100 }) throw ApiError("bad_options")
        lateinit var poll: Poll
        val result = post(call, user, question) { m ->
            poll = Poll(nextId("poll"), m.id, user.id, question, options).apply {
                anonymous = call.text("is_anonymous").isEmpty() || call.flag("is_anonymous")
                multiple = call.flag("allows_multiple_answers")
            }
            polls[poll.id] = poll
            m.pollId = poll.id
        }
        result + ("poll" to pollJson(poll, user))
    }
    on("poll_vote.php") { call, user ->
        val (p, room) = poll(call, user)
        if (p.closedAt != 0L) throw ApiError("poll_closed")
        val chosen = jsonLongs(call.text("option_ids")).map { it.toInt() }.distinct().sorted()
        if (chosen.isEmpty() || chosen.any { it !in 1..p.options.size } || !p.multiple && chosen.size > 1) throw ApiError("bad_options")
        p.votes[user.id] = chosen
        pollChanged(p, room, user)
    }
    on("poll_retract.php") { call, user ->
        val (p, room) = poll(call, user)
        if (p.closedAt != 0L) throw ApiError("poll_closed")
        p.votes.remove(user.id)
        pollChanged(p, room, user)
    }
    on("poll_close.php") { call, user ->
        val (p, room) = poll(call, user)
        if (p.creatorId != user.id && !canModerate(user, room)) throw ApiError("forbidden", 403)
        if (p.closedAt == 0L) p.closedAt = System.currentTimeMillis()
        pollChanged(p, room, user)
    }
    on("read_ack.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        val room = target(user, roomId, chatId)
        val requested = call.long("last_visible_message_id")
        if (requested <= 0) throw ApiError("bad_last_visible_message_id")
        val key = Triple(user.id, roomId, chatId)
        val old = readPointers[key] ?: 0L
        val effective = messagesOf(roomId, chatId).lastOrNull { it.id <= requested }?.id ?: 0L
        var marked = 0
        if (effective > old) {
            readPointers[key] = effective
            marked = messagesOf(roomId, chatId).count { it.userId != user.id && it.id in old + 1..effective }
            realtime.emit(room, "read_status", user.id) {
                mapOf("room_id" to roomId, "room_chat_id" to chatId, "user_id" to user.id, "message_id" to effective)
            }
        }
        mapOf(
            "read_ack_contract_version" to 1, "room_id" to roomId, "room_chat_id" to chatId, "requested_last_visible_message_id" to requested,
            "effective_last_read_message_id" to minOf(maxOf(old, effective), requested), "marked_message_count" to marked,
        )
    }
    on("media_display_ack.php") { call, user ->
        val roomId = call.long("room_id")
        val chatId = call.long("room_chat_id")
        val room = target(user, roomId, chatId)
        val m = message(user, call.long("message_id")).takeIf { it.roomId == roomId && it.chatId == chatId } ?: throw ApiError("message_not_found", 404)
        val already = !m.displayedBy.add(user.id)
        if (!already) {
            realtime.emit(room, "media_displayed", user.id) {
                mapOf("room_id" to roomId, "room_chat_id" to chatId, "message_id" to m.id, "user_id" to user.id)
            }
        }
        mapOf("media_display_ack_contract_version" to 1, "room_id" to roomId, "room_chat_id" to chatId, "message_id" to m.id, "already_confirmed" to already)
    }
}
