// A replacement of the app's backend for local runs and tests (stubs/): the chat's people side —
// presence and online users, contacts and user search, the activity centre (replies, mentions and
// reactions aimed at the caller) with its dismissals, news, admin room management, bans, and FCM
// device registration.
package ru.ralmeno.stubs

import java.security.MessageDigest
import org.eclipse.jetty.util.ajax.JSON

private val BAN_SECONDS = mapOf("one_hour" to 3600L, "one_day" to 86_400L, "seven_days" to 7 * 86_400L, "thirty_days" to 30 * 86_400L, "permanent" to 0L)

/** Online: an open realtime socket, or a presence.php heartbeat with the chat layer visible in the last 180 s. */
fun Chat.isOnline(userId: Long) =
    realtime.connected(userId) || presence[userId]?.let { it.third && System.currentTimeMillis() - it.first < 180_000 } == true

fun Chat.people() {
    presenceAndContacts()
    activityAndNews()
    admin()
    on("fcm_register.php") { call, user ->
        // Form fields (RegisterFcmToken.kt), or the JSON body of the older client variant.
        val body = runCatching { JSON().fromJSON(String(call.body)) as? Map<*, *> }.getOrNull().orEmpty()
        fun field(name: String, jsonName: String) = call.text(name).ifEmpty { body[jsonName]?.toString().orEmpty() }
        val token = field("fcm_token", "fcm_token").ifEmpty { throw ApiError("bad_fcm_token") }
        val registration = field("registration_id", "fcm_registration_id").ifEmpty { token }
        devices[registration] = Device(user.id, linkedMapOf(
            "fcm_token" to token, "platform" to field("platform", "fcm_platform_key").ifEmpty { "android" },
            "install_id" to field("install_id", "fcm_delivery_install_id"),
            "revoke_secret_sha256" to MessageDigest.getInstance("SHA-256").digest(field("revoke_secret", "fcm_receipt_secret").toByteArray()).hex(),
            "app_version" to field("app_version", "fcm_app_version"), "device_name" to field("device_name", "fcm_device_label"),
            "sound_enabled" to field("sound_enabled", "notification_tone_enabled"),
        ))
        mapOf("chat_user_id" to user.id, "user_id" to user.id)
    }
    // ChatNativeApiClientUnregisterFcmToken.kt: the signed-in owner drops this install's token.
    on("fcm_unregister.php") { call, user ->
        val token = call.text("fcm_token").ifEmpty { throw ApiError("bad_fcm_token") }
        devices.entries.removeIf { it.value.userId == user.id && it.value.fields["fcm_token"] == token }
        emptyMap()
    }
    // ChatFcmRevocationClient: no chat token (the owner may be signed out); the revoke secret sent at
    // registration proves the caller. An unknown registration is already gone, which is success too.
    stubs.router.on("chat", "/api/mobile/chat/fcm_revoke.php") { call ->
        val registration = call.text("registration_id").ifEmpty { call.text("fcm_token") }
        val secret = MessageDigest.getInstance("SHA-256").digest(call.text("revoke_secret").toByteArray()).hex()
        val device = devices[registration]
        if (device != null && device.fields["revoke_secret_sha256"] != secret) throw ApiError("forbidden", 403)
        devices.remove(registration)
        json(200, mapOf("ok" to true))
    }
}

private fun Chat.presenceAndContacts() {
    on("presence.php") { call, user ->
        val roomId = call.long("room_id").coerceAtLeast(0)
        val visible = call.flag("chat_layer_visible")
        val was = isOnline(user.id)
        presence[user.id] = Triple(System.currentTimeMillis(), roomId, visible)
        if (isOnline(user.id) != was) realtime.presence(user.id)
        val reply = linkedMapOf<String, Any?>("presence_contract_version" to 1, "room_id" to roomId, "chat_layer_visible" to visible)
        if (call.flag("include_chat_layer_users")) {
            val online = accounts.users.values.filter { isOnline(it.id) }
            reply += mapOf(
                "chat_layer_users_contract_version" to 1, "chat_layer_users_truncated" to (online.size > 100), "online_window_seconds" to 180,
                "chat_layer_users" to online.take(100).map { mapOf("id" to it.id, "username" to it.displayName, "avatar_url" to avatar(it.id), "is_chat_admin" to it.isChatAdmin) },
            )
        }
        reply
    }
    fun contactJson(owner: User, id: Long) = userJson(accounts.users.getValue(id)) + ("added_at" to displayTime(contacts.getValue(owner.id).getValue(id)))
    on("contacts.php") { _, user ->
        mapOf(
            "contacts_complete" to true, "contact_limit" to 500,
            "contacts" to contacts[user.id].orEmpty().keys.filter { it in accounts.users }.map { contactJson(user, it) },
        )
    }
    on("contact_add.php") { call, user ->
        val id = call.long("user_id")
        when {
            id <= 0 -> throw ApiError("bad_user_id")
            id == user.id -> throw ApiError("self_contact_forbidden")
            id !in accounts.users -> throw ApiError("user_unavailable", 404)
        }
        val mine = contacts.getOrPut(user.id) { LinkedHashMap() }
        val created = id !in mine
        if (created && mine.size >= 500) throw ApiError("contact_limit_reached")
        if (created) mine[id] = System.currentTimeMillis()
        mapOf("created" to created, "contact" to contactJson(user, id))
    }
    on("contact_remove.php") { call, user ->
        val id = call.long("user_id").takeIf { it > 0 } ?: throw ApiError("bad_user_id")
        mapOf("removed" to (contacts[user.id]?.remove(id) != null), "user_id" to id)
    }
    on("users_search.php") { call, user ->
        val q = call.text("q").replace(Regex("[\\s\\p{Z}]+"), " ")
        if (q.codePointCount(0, q.length) !in 2..40) throw ApiError("bad_query")
        val found = accounts.users.values.filter { it.id != user.id && it.displayName.contains(q, ignoreCase = true) }.take(20)
        mapOf("query" to q, "results" to found.map { userJson(it) + ("is_contact" to (it.id in contacts[user.id].orEmpty())) })
    }
}

/** The caller's activity, newest first: replies to and mentions of them, and (with [reactions]) reactions to their messages. */
private fun Chat.activity(user: User, reactions: Boolean): List<Map<String, Any?>> {
    val items = ArrayList<Pair<Long, Map<String, Any?>>>()
    val gone = dismissed[user.id].orEmpty()
    fun add(id: String, type: String, actor: Long, at: Long, m: Message, target: Message, key: String = "", count: Int = 0) {
        if (id in gone) return
        val stamp = displayTime(at)
        items += at to linkedMapOf(
            "id" to id, "dismiss_id" to id, "type" to type, "room_id" to m.roomId, "room_chat_id" to m.chatId, "message_id" to m.id,
            "target_message_id" to target.id, "reply_to_message_id" to m.replyTo, "sender_id" to actor, "sender_name" to name(actor),
            "actor_avatar_url" to avatar(actor), "room_title" to title(rooms.getValue(m.roomId), user),
            "room_chat_title" to chats[m.chatId]?.title.orEmpty(), "message_preview" to preview(target),
            "event_preview" to if (type == "reaction") key else preview(m), "reaction_key" to key, "reaction_count" to count,
            "activity_at" to stamp, "created_at" to stamp, "date" to stamp.take(10), "time" to stamp.substring(11, 16),
        )
    }
    for (m in messages.values) {
        if (m.deleted || rooms[m.roomId]?.let { canSee(user, it) } != true) continue
        val replied = messages[m.replyTo]?.takeIf { !it.deleted }
        if (m.userId != user.id && replied?.userId == user.id) add("reply_${m.id}", "reply", m.userId, m.createdAt, m, replied)
        else if (m.userId != user.id && user.id in m.mentions) add("mention_${m.id}", "mention", m.userId, m.createdAt, m, m)
        if (reactions && m.userId == user.id) {
            for ((key, users) in m.reactions) for ((actor, at) in users) {
                if (actor != user.id) add("reaction_${m.id}_${actor}_$key", "reaction", actor, at, m, m, key, users.size)
            }
        }
    }
    return items.sortedByDescending { it.first }.map { it.second }
}

private fun Chat.activityAndNews() {
    on("activity.php") { call, user ->
        val withReactions = call.flag("include_reactions")
        if (call.method == "POST") {
            val gone = dismissed.getOrPut(user.id) { HashSet() }
            when (call.text("action")) {
                "dismiss" -> gone += call.text("activity_id").ifEmpty { throw ApiError("bad_activity") }
                "dismiss_all" -> activity(user, true).forEach { gone += it["id"] as String }
                else -> throw ApiError("bad_action")
            }
        }
        val items = activity(user, withReactions)
        if (call.method == "POST" || call.flag("count_only")) mapOf("activity_count" to items.size)
        else mapOf("items" to items.take(call.int("limit").takeIf { it > 0 }?.coerceAtMost(100) ?: 30), "activity_count" to items.size)
    }
    fun summary(n: Map<String, Any?>) = n.filterKeys { it in setOf("id", "status", "category_label", "title", "subtitle", "cover_url", "short_description") }
    on("news_feed.php") { _, _ ->
        mapOf(
            "news_contract_version" to 1, "active" to news.firstOrNull { it["status"] == "active" },
            "completed" to news.filter { it["status"] == "completed" }.map(::summary),
        )
    }
    on("news_detail.php") { call, _ ->
        mapOf("news_contract_version" to 1, "news" to (news.firstOrNull { it["id"] == call.long("id") } ?: throw ApiError("news_not_found", 404)))
    }
}

private fun Chat.admin() {
    fun requireAdmin(user: User) {
        if (!user.isChatAdmin) throw ApiError("forbidden", 403)
    }
    on("admin_room_management.php") { call, user ->
        requireAdmin(user)
        val reply = linkedMapOf<String, Any?>("contract_version" to 1, "can_manage_messages" to true)
        if (call.method == "GET") {
            reply + when (call.text("mode")) {
                "snapshot" -> mapOf("rooms" to rooms.values.filter { it.type == "group" }.sortedBy { it.sortOrder }.map { room ->
                    linkedMapOf(
                        "id" to room.id, "slug" to room.slug, "title" to room.title, "description" to room.description,
                        "icon_url" to iconUrl(room), "is_secret" to room.isSecret, "is_active" to true, "sort_order" to room.sortOrder,
                        "chats" to roomChats(room).map {
                            linkedMapOf(
                                "id" to it.id, "room_id" to room.id, "slug" to it.slug, "title" to it.title, "description" to it.description,
                                "is_default" to it.isDefault, "is_active" to true, "sort_order" to it.sortOrder,
                            )
                        },
                        "members" to room.members.mapNotNull { (id, role) -> accounts.users[id]?.let { userJson(it) + mapOf("email" to it.email, "role" to role) } },
                    )
                })
                "search_users" -> {
                    val q = call.text("q")
                    mapOf("users" to accounts.users.values.filter { q.isEmpty() || it.displayName.contains(q, true) || it.email.contains(q, true) }
                        .take(call.int("limit").coerceIn(1, 30)).map { userJson(it) + mapOf("email" to it.email, "is_chat_admin" to it.isChatAdmin) })
                }
                else -> throw ApiError("bad_mode")
            }
        } else {
            val action = call.text("action")
            reply + ("action" to action) + adminAction(call, action)
        }
    }
    fun banJson(target: Long): Map<String, Any?> {
        val until = bans[target]?.takeIf { it > System.currentTimeMillis() }
        return linkedMapOf(
            "target_user_id" to target, "is_banned" to (until != null), "permanent" to (until == Long.MAX_VALUE),
            "banned_until" to until?.takeIf { it != Long.MAX_VALUE }?.let(::displayTime),
        )
    }
    fun target(call: Call) = call.long("target_user_id").takeIf { it in accounts.users } ?: throw ApiError("user_not_found", 404)
    on("admin_user_moderation_state.php") { call, user ->
        requireAdmin(user)
        mapOf("contract_version" to 1) + banJson(target(call))
    }
    on("admin_ban_user.php") { call, user ->
        requireAdmin(user)
        val target = target(call)
        val duration = call.text("duration")
        val seconds = BAN_SECONDS[duration] ?: throw ApiError("bad_duration")
        if (target == user.id) throw ApiError("self_ban_forbidden")
        if (accounts.users.getValue(target).isChatAdmin && accounts.users.values.none { it.isChatAdmin && it.id != target && !isBanned(it.id) }) {
            throw ApiError("last_admin_forbidden")
        }
        val until = if (seconds == 0L) Long.MAX_VALUE else System.currentTimeMillis() / 1000 * 1000 + seconds * 1000
        val changed = bans.put(target, until) != until
        mapOf("contract_version" to 2, "action" to "ban", "duration" to duration, "changed" to changed) + banJson(target)
    }
    on("admin_unban_user.php") { call, user ->
        requireAdmin(user)
        val target = target(call)
        val changed = bans.remove(target)?.let { it > System.currentTimeMillis() } ?: false
        mapOf("contract_version" to 1, "action" to "unban", "changed" to changed) + banJson(target)
    }
}

/** One admin_room_management.php action; every change is announced with room_update. */
private fun Chat.adminAction(call: Call, action: String): Map<String, Any?> {
    fun groupRoom() = rooms[call.long("room_id")]?.takeIf { it.type == "group" } ?: throw ApiError("room_not_found", 404)
    fun title() = call.text("title").takeIf { it.length in 1..80 } ?: throw ApiError("invalid_title")
    // An address names one room, or one chat within its room; an empty one names nothing.
    fun slug(taken: List<String>) = call.text("slug").also { if (it.isNotEmpty() && it in taken) throw ApiError("slug_taken", 409) }
    var room: Room
    var chat: RoomChat? = null
    var userId = 0L
    var changed = true
    when (action) {
        "create_room" -> {
            val slug = slug(rooms.values.map { it.slug })
            room = Room(nextId("room"), title(), "group").apply {
                this.slug = slug
                description = call.text("description")
                isSecret = call.flag("is_secret")
                sortOrder = (rooms.values.maxOfOrNull { it.sortOrder } ?: 0) + 1
            }
            rooms[room.id] = room
            chat = RoomChat(nextId("room_chat"), room.id, "Общий чат").apply { isDefault = true }
            chats[chat.id] = chat
        }
        "set_room_icon" -> {
            room = groupRoom()
            val icon = call.file("icon") ?: throw ApiError("icon_required")
            val old = room.icon
            room.icon = stubs.files.putImage(icon, "bad_icon_type", "icon_too_large", 2 * 1024 * 1024)
            stubs.files.remove(old)
        }
        "remove_room_icon" -> {
            room = groupRoom()
            changed = room.icon.isNotEmpty()
            stubs.files.remove(room.icon)
            room.icon = ""
        }
        "set_room_secret" -> {
            room = groupRoom()
            changed = room.isSecret != call.flag("is_secret")
            room.isSecret = call.flag("is_secret")
        }
        "delete_room" -> {
            room = groupRoom()
            rooms.remove(room.id)
            chats.values.removeIf { it.roomId == room.id }
        }
        "create_chat" -> {
            room = groupRoom()
            val slug = slug(roomChats(room).map { it.slug })
            chat = RoomChat(nextId("room_chat"), room.id, title()).apply {
                this.slug = slug
                description = call.text("description")
                sortOrder = (roomChats(room).maxOfOrNull { it.sortOrder } ?: 0) + 1
            }
            chats[chat.id] = chat
        }
        "delete_chat" -> {
            chat = chats[call.long("room_chat_id")] ?: throw ApiError("room_chat_not_found", 404)
            room = rooms.getValue(chat.roomId)
            if (roomChats(room).size == 1) throw ApiError("last_chat_forbidden")
            chats.remove(chat.id)
            if (chat.isDefault) roomChats(room).first().isDefault = true
        }
        "add_member", "remove_member" -> {
            room = groupRoom()
            userId = call.long("user_id").takeIf { it in accounts.users } ?: throw ApiError("user_not_found", 404)
            val role = if (call.text("role") == "moderator") "moderator" else "member"
            changed = if (action == "add_member") room.members.put(userId, role) != role else room.members.remove(userId) != null
        }
        else -> throw ApiError("bad_action")
    }
    realtime.roomUpdate(room)
    return mapOf(
        "room_id" to room.id, "room_chat_id" to (chat?.id ?: 0L), "user_id" to userId, "changed" to changed,
        "icon_url" to iconUrl(room).ifEmpty { null },
    )
}
