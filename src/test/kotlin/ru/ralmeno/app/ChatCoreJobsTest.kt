/*
 * Exercises the chat screen, GrindChatShellActivity, against the stubs server. Other users act
 * straight through the server's HTTP API (post, say, newRoom) or over a real WebSocket
 * (OtherPhone), while the user under test works the screen through taps and typing. ChatJobTest
 * records every chat screen a test opens through open, so closeChatScreens can pause, stop and
 * destroy them after the test. It also supplies the drawer, composer and offline helpers the tests
 * share. Most tests make their own room with newRoom so they see only their own messages. screen()
 * advances the main looper and lays the window out at a fixed size, so each until check runs
 * against rows a RecyclerView has bound.
 */
package ru.ralmeno.app

import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.ralmeno.stubs.ADMIN_EMAIL
import ru.ralmeno.stubs.User
import java.time.Duration

/**
 * The getter runs on each access, so these helpers reach the server TestBackend holds at the time
 * of the call.
 */
private val server get() = TestBackend.stubs

/**
 * Creates a new account with a fresh email from TestBackend and a fixed password.
 */
fun newUser(name: String): User = server.accounts.create(TestBackend.newEmail(), "password123", name)

/** A chat API call made by another user's device, straight to the server. */
fun User.post(path: String, body: String): org.json.JSONObject {
    // Goes to the chat host directly, outside the app, with the token server.chat.chatToken gives
    // for this user as the bearer.
    val conn = java.net.URL("https://chat.app.example/api/mobile/chat/$path").openConnection() as java.net.HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Authorization", "Bearer " + server.chat.chatToken(this))
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.outputStream.use { it.write(body.toByteArray()) }
    // A status of 400 or more is read from the error stream, so a refusal's JSON is returned as
    // well. getInputStream would throw for such a status.
    return org.json.JSONObject((if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText())
}

/**
 * Form-encodes the text and sends a client_message_id built from nanoTime, so each call is a
 * distinct message. optLong gives 0 when message_id is missing, so the test fails with the
 * server's reply unless a positive id came back.
 */
fun User.say(room: Long, chat: Long, text: String): Long =
    post("send.php", "room_id=$room&room_chat_id=$chat&message=${java.net.URLEncoder.encode(text, "UTF-8")}&client_message_id=test-message-${System.nanoTime()}")
        .let { it.optLong("message_id").takeIf { id -> id > 0 } ?: throw AssertionError("send refused: $it") }

/** A fresh open room (made by the admin through the server), so a test sees only its own messages; (room, default chat). */
fun newRoom(title: String): Pair<Long, Long> {
    // The admin account, found by ADMIN_EMAIL, creates the room. The reply carries both the room
    // id and its default chat's id.
    val made = server.accounts.byEmail(ADMIN_EMAIL)!!.post("admin_room_management.php", "action=create_room&title=${java.net.URLEncoder.encode(title, "UTF-8")}")
    return made.getLong("room_id") to made.getLong("room_chat_id")
}

/** Base of the chat tests: the chat screens a test opened are closed with it. */
abstract class ChatJobTest : AppJobTest() {
    /**
     * Controllers of every chat screen opened through open, in order. controllerOf looks a screen
     * up here.
     */
    private val screens = ArrayList<ActivityController<GrindChatShellActivity>>()

    @After
    fun closeChatScreens() {
        // Each close is wrapped in runCatching, so a failure closing one screen does not stop the
        // others from being closed.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Signs [user] in on the start screen's login sheet, as the user would. */
    fun signIn(user: User): MainActivity = launchApp().also { it.signIn(user) }

    /** Starts the chat screen with what [main] asked Android to start. */
    fun follow(main: android.app.Activity): GrindChatShellActivity {
        // nextStartedActivity gives the intent the main screen last asked Android to start, as
        // Robolectric recorded it. With none, the test fails here.
        val started = shadowOf(main).nextStartedActivity ?: throw AssertionError("nothing was started")
        return open(started)
    }

    /**
     * first throws when the screen was not opened through open, since only those screens are in
     * screens.
     */
    fun controllerOf(screen: GrindChatShellActivity) = screens.first { it.get() === screen }

    /**
     * The controller is recorded before setup runs create, start and resume, so it is closed after
     * the test even if setup fails.
     */
    fun open(intent: android.content.Intent): GrindChatShellActivity =
        Robolectric.buildActivity(GrindChatShellActivity::class.java, intent).also { screens += it }.setup().get()

    /** Signed in on the start screen, then the "Чат" button. */
    fun chatOf(user: User): GrindChatShellActivity {
        // The «Чат» button is found by its content description on the main window.
        val main = signIn(user)
        tapView(main.window.decorView.viewDescribed("Чат")!!)
        return follow(main)
    }

    /** From the rooms drawer: the room, then its chat. */
    fun GrindChatShellActivity.openChat(room: String, chat: String = "Общий чат"): GrindChatShellActivity {
        unfold(room)
        // treeEnd scrolls the drawer to its end on each check, because the unfolded room's chats
        // are listed after the room.
        until("the chat $chat") { treeEnd(it).viewWithText(chat) != null }
        screen().tap(chat)
        // A chat counts as open when its «# chat» header shows and the loading label is gone, so
        // callers can check messages right away.
        until("the chat open") { it.viewWithText("# $chat") != null && it.viewWithText("Загружаем сообщения") == null }
        return this
    }

    /** Taps [room] in the drawer; the test's room is the newest, at the end of the list, so the list scrolls there. */
    fun GrindChatShellActivity.unfold(room: String) {
        // Waits until the room's row exists in the drawer, scrolling to the end on each check.
        until("the room $room") { treeEnd(it).viewWithText(room) != null }
        screen().tap(room)
    }

    /**
     * apply returns the same view, so callers chain viewWithText after the scroll. The
     * RecyclerView tagged rooms_tree is scrolled to its last item; a screen without it is returned
     * untouched.
     */
    fun treeEnd(screen: View) = screen.apply {
        findViewWithTag<androidx.recyclerview.widget.RecyclerView>("rooms_tree")?.let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
    }

    /** Types [text] in the composer and taps send. */
    fun GrindChatShellActivity.send(text: String) {
        // The text goes into the field hinted «Сообщение». The send button is found by its content
        // description.
        screen().type("Сообщение", text)
        tapView(screen().viewDescribed("Отправить")!!)
    }

    /** The server is unreachable while [block] runs (a phone without network, as the app sees it). */
    fun <T> offline(block: () -> T): T {
        // The server is stopped for the block and started again in finally, so later steps and
        // tests get it back even when the block fails.
        server.stop()
        try {
            return block()
        } finally {
            server.start()
        }
    }
}

/**
 * Another user's phone: a socket opened with the app's own handshake and the credential the server
 * issues to that user, its frames read by the app's own parser.
 */
private class OtherPhone(val user: User, room: Long, chat: Long) {
    /**
     * Events are written on OkHttp's socket thread and read by the test's waits, hence a list
     * built for concurrent use.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<ChatRealtimeClient.Event>()
    val socket: okhttp3.WebSocket

    init {
        val grant = user.post("realtime_token.php", "")
        // The credential is built from the server's realtime_token.php grant. It authorises only
        // this one room, and the room auth expiry reuses the grant's expires_at_epoch.
        // receivedAtEpoch is in seconds, like the grant's times.
        val credential = ChatRealtimeCredential(
            ownerAppUserId = user.id, userId = user.id, token = grant.getString("ws_token"),
            issuedAtEpoch = grant.getLong("issued_at_epoch"), expiresAtEpoch = grant.getLong("expires_at_epoch"),
            ttlSeconds = grant.getLong("ttl_seconds"), roomAuthVersion = 1, authorizedRoomIds = listOf(room),
            roomAuthToken = grant.getString("room_auth_token"), roomAuthExpiresAtEpoch = grant.getLong("expires_at_epoch"),
            receivedAtEpoch = System.currentTimeMillis() / 1000, lifetimeAnchorElapsedMs = android.os.SystemClock.elapsedRealtime(),
        )
        // The app's own handshake builds the request to the gateway for this room and chat.
        val request = ChatRealtimeHandshake.buildRequest(ChatRealtimeClient.GATEWAY_URL, credential, room, chat)!!
        socket = ChatRealtimeHttpClient.instance.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                // Each text frame goes through the app's parser. Frames the parser returns null
                // for are dropped.
                ChatRealtimeClient.parseEvent(text)?.let(events::add)
            }
        })
        // OkHttp queues this subscribe frame until the socket opens. The constructor then waits
        // until the server counts the user as connected, so the phone is online once the
        // constructor returns.
        socket.send("""{"type":"subscribe","room_id":$room,"rooms":[$room]}""")
        waitFor("the other phone online") { server.chat.realtime.connected(user.id) }
    }

    /**
     * Sends a single typing-started frame for the chat.
     */
    fun typing(room: Long, chat: Long) = socket.send("""{"type":"typing","room_id":$room,"room_chat_id":$chat,"is_typing":true}""")

    /**
     * 1000 is the WebSocket normal-closure code.
     */
    fun close() = socket.close(1000, null)
}

/** C1–C44: the chat's core jobs, from the start screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ChatCoreJobsTest : ChatJobTest() {
    @Test
    fun m47ChatButtonOpensTheChatWithTheRoomsDrawer() {
        val chat = chatOf(newUser("Читатель"))
        // «GRIND» appearing shows that the rooms list has loaded.
        chat.until("the rooms") { it.viewWithText("GRIND") != null }
        assertTrue(chat.shows("GRIND CHAT"))
        assertTrue(chat.shows("Чаты"))
    }

    @Test
    fun m47PushExtrasOpenTheNamedChatAlsoOnAnOpenScreen() {
        val (room, general) = newRoom("M47 пуш")
        val other = newUser("Собеседник")
        // The message id is kept, so the first push can name this message.
        val first = other.say(room, general, "из пуша")
        val main = signIn(newUser("Читатель"))
        // Builds a push-like intent carrying the room, chat and message ids under the extra keys
        // ChatNotificationHelper defines.
        fun push(chat: Long, message: Long) = android.content.Intent(main, GrindChatShellActivity::class.java)
            .putExtra(ChatNotificationHelper.EXTRA_PUSH_ROOM_ID, room)
            .putExtra(ChatNotificationHelper.EXTRA_PUSH_ROOM_CHAT_ID, chat)
            .putExtra(ChatNotificationHelper.EXTRA_PUSH_MESSAGE_ID, message)
        // Built here rather than through open, so this screen is not in screens and is closed by
        // hand at the end of the test.
        val controller = Robolectric.buildActivity(GrindChatShellActivity::class.java, push(general, first)).setup()
        val chat = controller.get()
        chat.until("the pushed chat") { it.viewWithText("из пуша") != null }
        val second = server.accounts.byEmail(ADMIN_EMAIL)!!.post("admin_room_management.php", "action=create_chat&room_id=$room&title=Второй").getLong("room_chat_id")
        other.say(room, second, "второй пуш")
        // newIntent delivers a second push, with message id 0, to the screen already open. The
        // screen must switch to the chat «Второй».
        controller.newIntent(push(second, 0L))
        chat.until("the second pushed chat") { it.viewWithText("второй пуш") != null }
        assertTrue(chat.shows("# Второй"))
        controller.pause().stop().destroy()
    }

    @Test
    fun c1c2RoomListUnfoldsIntoTheRoomsChats() {
        val (room, _) = newRoom("C2 комната")
        // A second chat, «Флуд», in the same room, so unfolding the room should list both chats.
        server.accounts.byEmail(ADMIN_EMAIL)!!.post("admin_room_management.php", "action=create_chat&room_id=$room&title=Флуд")
        val chat = chatOf(newUser("Читатель"))
        chat.unfold("C2 комната")
        chat.until("its chats") { treeEnd(it).viewWithText("Флуд") != null }
        assertTrue(chat.shows("Общий чат"))
    }

    @Test
    fun c3OpenAChatResumesAtTheFirstUnreadAndReachesTheNewest() {
        val (room, general) = newRoom("C3 комната")
        val me = newUser("Читатель")
        // One message from me, then 60 from the other user. The test expects the unread marker
        // between the two groups.
        me.say(room, general, "моё прочитанное")
        val other = newUser("Собеседник")
        (1..60).forEach { other.say(room, general, "новое $it") }
        val chat = chatOf(me).openChat("C3 комната")
        // «новое 60» lies past the first page, so loading has to continue on to the newest
        // message.
        chat.until("the newest beyond the first page") { it.viewWithText("новое 60") != null }
        val shown = chat.currentMessages.map { it.content }
        assertEquals(listOf("моё прочитанное", "новое 1"), shown.take(2))
        // 61 is my one message plus the other user's 60, all loaded in order.
        assertEquals(61, shown.size)
        val texts = chat.screen().shownTexts()
        // The index of «НЕПРОЧИТАННЫЕ» in the shown texts falls between my message and «новое 1».
        assertTrue(texts.indexOf("НЕПРОЧИТАННЫЕ") in texts.indexOf("моё прочитанное")..texts.indexOf("новое 1"))
    }

    @Test
    fun c4ScrollingToTheTopLoadsOlderHistory() {
        val (room, general) = newRoom("C4 история")
        val me = newUser("Читатель")
        (1..80).forEach { me.say(room, general, "строка $it") }
        val chat = chatOf(me).openChat("C4 история")
        chat.until("the newest page") { it.viewWithText("строка 80") != null }
        // The first page holds the newest lines, so «строка 1» is not loaded yet.
        assertTrue(chat.currentMessages.none { it.content == "строка 1" })
        val scroll = chat.messagesScrollView!!
        // Each check drags to the top again, since a load of older lines can leave the list away
        // from the top.
        chat.until("the first line") {
            drag(scroll, 0)
            chat.currentMessages.any { m -> m.content == "строка 1" }
        }
        // Once the top is reached, all 80 lines are in the list.
        assertEquals(80, chat.currentMessages.size)
    }

    @Test
    fun c5TwoUsersSeeEachOthersMessagesArriveOverTheSocket() {
        val (room, general) = newRoom("C5 сокет")
        val me = newUser("Читатель")
        val other = newUser("Собеседник")
        val chat = chatOf(me).openChat("C5 сокет")
        // The other phone connects and the screen's own socket must be subscribed to the room
        // before the message is sent, so it can arrive live.
        val phone = OtherPhone(other, room, general)
        chat.until("my chat's socket subscribed") { server.chat.realtime.subscribed(me.id, room) }
        val id = other.say(room, general, "привет по сокету")
        chat.until("the message") { it.viewWithText("привет по сокету") != null }
        // The edit goes through the server's HTTP API. The screen must replace the old text, and
        // the delete below must remove the message.
        other.post("edit.php", "message_id=$id&message=исправлено")
        chat.until("the edit") { it.viewWithText("исправлено") != null && it.viewWithText("привет по сокету") == null }
        other.post("delete.php", "message_id=$id")
        chat.until("the deletion") { it.viewWithText("исправлено") == null }
        chat.send("и тебе привет")
        // My send reaches the other phone as a message_new event parsed by the app's parser.
        waitFor("my message on the other phone") { phone.events.any { it.type == "message_new" && it.text == "и тебе привет" } }
        phone.close()
    }

    @Test
    fun c6SentTextReachesTheServerAlsoAfterBeingOffline() {
        val (room, general) = newRoom("C6 отправка")
        val chat = chatOf(newUser("Читатель")).openChat("C6 отправка")
        chat.send("сразу")
        chat.until("sent") { server.chat.messagesOf(room, general).any { m -> m.content == "сразу" } }
        // While the server is stopped, the message must still show on screen as queued.
        offline {
            chat.send("после связи")
            chat.until("queued on screen") { it.viewWithText("после связи") != null }
        }
        // Allows up to 60 s for the app to deliver the message once the server is back. The server
        // must then hold both messages in the order they were typed.
        chat.until("sent once online", 60_000) { server.chat.messagesOf(room, general).any { m -> m.content == "после связи" } }
        assertEquals(listOf("сразу", "после связи"), server.chat.messagesOf(room, general).map { it.content })
    }

    @Test
    fun c6TextTheServerRefusesIsMarkedNotSent() {
        val (room, general) = newRoom("C6 отказ")
        val me = newUser("Читатель")
        // A ban of 600_000 ms, ten minutes from now, makes the server refuse this user's sends.
        synchronized(server.router.lock) { server.chat.bans[me.id] = System.currentTimeMillis() + 600_000 }
        val chat = chatOf(me).openChat("C6 отказ")
        chat.send("не пройдёт")
        // The refused row shows the « !» mark, whose content description reads «Не отправлено».
        chat.until("refused") { it.viewWithText(" !") != null }
        assertEquals("Не отправлено", chat.screen().viewWithText(" !")!!.contentDescription)
        // Once the list is drawn anew, a tap on the «!» still sends the row again.
        newUser("Собеседник").say(room, general, "новое")
        chat.until("the list redrawn") { it.viewWithText("новое") != null }
        // The ban is lifted before the tap, so the retry can succeed.
        synchronized(server.router.lock) { server.chat.bans.remove(me.id) }
        tapView(chat.screen().viewWithText(" !")!!)
        chat.until("sent on the retry") { server.chat.messagesOf(room, general).any { m -> m.content == "не пройдёт" } }
    }

    @Test
    fun c26TypingShowsBothWays() {
        val (room, general) = newRoom("C26 набор")
        val me = newUser("Читатель")
        val chat = chatOf(me).openChat("C26 набор")
        val phone = OtherPhone(newUser("Собеседник"), room, general)
        chat.until("my chat's socket subscribed") { server.chat.realtime.subscribed(me.id, room) }
        // The other phone's typing frame should show as «Собеседник печатает» on my screen.
        phone.typing(room, general)
        chat.until("their typing") { it.viewWithText("Собеседник печатает") != null }
        // Typing in the composer without sending should reach the other phone as a typing event
        // with my user id.
        chat.screen().type("Сообщение", "набираю")
        chat.until("my typing on the other phone") { phone.events.any { it.type == "typing" && it.isTyping && it.userId == me.id } }
        phone.close()
    }

    @Test
    fun c27ReadingAChatAcknowledgesItAndClearsTheUnreadCount() {
        val (room, general) = newRoom("C27 прочтение")
        val other = newUser("Собеседник")
        other.say(room, general, "раз")
        val last = other.say(room, general, "два")
        val me = newUser("Читатель")
        val chat = chatOf(me)
        chat.until("the unread count") { treeEnd(it).viewWithText("C27 прочтение") != null }
        // The drawer row's badge reads 2, one for each unread message.
        assertTrue("2" in chat.screen().rowTexts("C27 прочтение"))
        chat.openChat("C27 прочтение")
        // The server's read pointer for me must reach the id of «два», the last message.
        chat.until("the read ack") { server.chat.pointer(me.id, room, general) == last }
        // Back leaves the chat, and «Комнаты» returns to the drawer, where the badge should be
        // gone.
        tapView(chat.screen().viewDescribed("Назад")!!)
        tapView(chat.screen().viewDescribed("Комнаты")!!)
        chat.until("the count gone") { treeEnd(it).viewWithText("C27 прочтение") != null && "2" !in it.rowTexts("C27 прочтение") }
    }

    @Test
    fun c28PresenceAndOnlineUsers() {
        val (room, general) = newRoom("C28 в сети")
        val me = newUser("Читатель")
        val chat = chatOf(me).openChat("C28 в сети")
        // Waits until the server has recorded my presence before the other user connects.
        chat.until("my presence") { server.chat.presence[me.id] != null }
        val phone = OtherPhone(newUser("Соседка"), room, general)
        // The online list opens from the button described «Кто в сети».
        tapView(chat.screen().viewDescribed("Кто в сети")!!)
        chat.until("the online list") { it.viewWithText("Соседка") != null }
        assertTrue(chat.shows("В сети"))
        phone.close()
    }

    @Test
    fun c31DirectChatIsListedOpenedAndAnswered() {
        val me = newUser("Читатель")
        val other = newUser("Личный")
        // start_direct.php makes a direct room between the two users. Its messages are sent to
        // chat 0 of that room.
        val direct = other.post("start_direct.php", "user_id=${me.id}").getLong("room_id")
        other.say(direct, 0, "лично тебе")
        val chat = chatOf(me)
        // The direct chat is listed under the other user's name.
        chat.until("the direct chat") { it.viewWithText("Личный") != null }
        chat.screen().tap("Личный")
        chat.until("its message") { it.viewWithText("лично тебе") != null }
        chat.send("и тебе лично")
        chat.until("the answer on the server") { server.chat.messagesOf(direct, 0).any { m -> m.content == "и тебе лично" } }
    }

    @Test
    fun c40OfflineTheChatOpensFromTheLocalCache() {
        val (room, general) = newRoom("C40 офлайн")
        newUser("Собеседник").say(room, general, "сохранено")
        val me = newUser("Читатель")
        val main = signIn(me)
        tapView(main.window.decorView.viewDescribed("Чат")!!)
        val first = follow(main).openChat("C40 офлайн")
        first.until("the message") { it.viewWithText("сохранено") != null }
        // The cache key for this room chat, owned by my user id.
        val saved = ChatLocalCacheTarget(me.id, ChatLocalCacheTarget.TARGET_ROOM_CHAT, room, general)
        // Each check reads the snapshot again through await, until the cache holds a renderable
        // snapshot for this chat.
        first.until("saved for offline") { await("the cache") { ChatLocalCacheRenderableSnapshotReader(first).read(me.id, saved) } is ChatLocalCacheRenderableSnapshotResult.Available }
        // The first screen is destroyed, so the offline visit starts a new screen that can only
        // fill from the cache.
        controllerOf(first).pause().stop().destroy()
        offline {
            tapView(main.window.decorView.viewDescribed("Чат")!!)
            val chat = follow(main).openChat("C40 офлайн")
            chat.until("the cached message") { it.viewWithText("сохранено") != null }
            // The banner says a saved version is shown.
            chat.until("the banner") { it.viewWithText("Показана сохранённая версия") != null }
        }
    }

    @Test
    fun c42DownButtonReturnsToTheNewest() {
        val (room, general) = newRoom("C42 вниз")
        val me = newUser("Читатель")
        (1..80).forEach { me.say(room, general, "строка $it") }
        val chat = chatOf(me).openChat("C42 вниз")
        chat.until("the newest") { it.viewWithText("строка 80") != null }
        val scroll = chat.messagesScrollView!!
        // Drags to the top, away from the newest lines.
        drag(scroll, 0)
        chat.until("the down button") { it.viewDescribed("Вниз к последним сообщениям") != null }
        tapView(chat.screen().viewDescribed("Вниз к последним сообщениям")!!)
        // Within 5 px of the maximum scroll counts as back at the newest.
        chat.until("at the bottom") { scroll.scrollY >= chat.maxScrollY(scroll) - 5 }
    }

    @Test
    fun c43LogoutClearsTheChatAndAnotherAccountStartsClean() {
        val (room, general) = newRoom("C43 выход")
        newUser("Собеседник").say(room, general, "секрет первого")
        val first = newUser("Первый")
        val main = signIn(first)
        tapView(main.window.decorView.viewDescribed("Чат")!!)
        val chat = follow(main).openChat("C43 выход")
        chat.until("the message") { it.viewWithText("секрет первого") != null }
        // Paused and stopped, not destroyed, so the same screen can come back for the second
        // account later.
        controllerOf(chat).pause().stop()
        tapView(main.accountButton)
        dialogRoot().tap("Выйти из аккаунта")
        waitFor("logout") { main.authUser == null }
        // Reads repeatedly until no rooms are stored for the first owner.
        waitFor("the first owner's stored rooms gone") { await("read") { ChatDirectoryStore(main).readRooms(first.id) } == null }
        val second = newUser("Второй")
        main.signIn(second)
        // Brings the same screen back to the front, now under the second account.
        controllerOf(chat).start().resume()
        chat.until("the second owner's home") { it.viewWithText("Второй") != null }
        // Nothing from the first account's chat may remain on screen.
        assertTrue(chat.screen().viewWithText("секрет первого") == null)
    }

    @Test
    fun c44RecreationKeepsTheOpenChatAndTheDraft() {
        newRoom("C44 экран")
        val chat = chatOf(newUser("Читатель")).openChat("C44 экран")
        chat.screen().type("Сообщение", "черновик")
        // recreate destroys the activity and makes it again, as on a configuration change. The new
        // instance must restore the open chat and the typed draft.
        val recreated = controllerOf(chat).recreate().get()
        recreated.until("the same chat") { it.viewWithText("# Общий чат") != null && it.fieldHinted("Сообщение")?.text?.toString() == "черновик" }
    }
}


/** The screen laid out as a frame would (the lists are RecyclerViews), with the clock moved a frame on. */
fun GrindChatShellActivity.screen(): View {
    // Moves the main looper's clock on by 20 ms, running what falls due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    val root = window.decorView
    // Measures and lays out the window at exactly 1080 by 2200 px, so the RecyclerViews bind the
    // rows a user would see.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 2200)
    return root
}

fun GrindChatShellActivity.until(what: String, timeoutMs: Long = 20_000, condition: (View) -> Boolean) = try {
    // Each check lays the screen out anew. On timeout the error is rethrown with the texts shown
    // at that point.
    waitFor(what, timeoutMs) { condition(screen()) }
} catch (timeout: AssertionError) {
    throw AssertionError("${timeout.message}; the screen shows ${screen().shownTexts()}")
}

/** The texts of the tappable row that shows [text] (a drawer row: title, subtitle, badge). */
fun View.rowTexts(text: String): List<String> {
    // Climbs from the view with the text up to the first clickable ancestor, which is taken as the
    // row.
    var row: View = viewWithText(text)!!
    while (!row.isClickable) row = row.parent as View
    return row.shownTexts()
}

/** The user's finger moves the list to [y] (a programmatic scroll alone is not the user's). */
fun drag(scroll: android.widget.ScrollView, y: Int) {
    // Each touch is made at (100, 100), dispatched to the list and recycled afterwards.
    fun touch(action: Int) = android.view.MotionEvent.obtain(0, 0, action, 100f, 100f, 0).also { scroll.dispatchTouchEvent(it) }.recycle()
    touch(android.view.MotionEvent.ACTION_DOWN)
    // The scroll happens between the down and up events, so the list sees it inside a touch, the
    // way a finger makes it.
    scroll.scrollTo(0, y)
    touch(android.view.MotionEvent.ACTION_UP)
}

/**
 * Lays the screen out first, then looks for the text.
 */
fun GrindChatShellActivity.shows(text: String): Boolean = screen().viewWithText(text) != null

