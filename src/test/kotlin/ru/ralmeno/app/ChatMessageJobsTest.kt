/*
 * Drives the chat screen's message features under Robolectric against the stub server: reply,
 * edit, delete, copy, forward, multi-select, reactions, pinning, polls, mentions, search and jump
 * to a date. openChat makes two new accounts and a room of their own with one chat, runs the
 * test's before block to seed messages, then signs in and opens that chat, setting the me, peer,
 * room, chatId and screen fields the other helpers read. say sends as a given user through the
 * app's HTTP send endpoint, while server wraps direct reads and writes of stub state in the router
 * lock. root lays the window out at a fixed size on every read, so lookups by text and description
 * find measured views. menu and more reach the long-press popup and the header's overflow menu.
 */
package ru.ralmeno.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import ru.ralmeno.stubs.Room
import ru.ralmeno.stubs.RoomChat
import ru.ralmeno.stubs.Upload
import ru.ralmeno.stubs.User
import java.time.Duration

/** C7–C15, C20–C22: the message jobs, from the chat screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatMessageJobsTest : AppJobTest() {
    /**
     * The stub server's chat store, not the activity; the activity is screen.
     */
    private val chat get() = TestBackend.stubs.chat
    private lateinit var screen: GrindChatShellActivity
    private lateinit var me: User
    private lateinit var peer: User
    private lateinit var room: Room
    /**
     * Zero until openChat creates the room's chat.
     */
    private var chatId = 0L

    /** The screen's views, laid out (rows and popups are read by what a user would see). */
    private val root: View get() = screen.window.decorView.also(::layOut)

    /**
     * Measures exactly 1233 by 2673 pixels and lays out at the origin, so views get sizes even
     * when no frame has been drawn.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1233, 2673)
    }

    /**
     * A room of the test's own with one chat, "Разговор"; [moderator] lets me pin. [before] sends
     * what is there when I come; then I sign in on the start screen, tap "Чат" and open the chat.
     */
    private fun openChat(moderator: Boolean = false, before: () -> Unit) {
        // Fresh accounts each test, so messages and reactions never come from other tests' users.
        me = TestBackend.stubs.accounts.create(TestBackend.newEmail(), "password123", "Я")
        peer = TestBackend.stubs.accounts.create(TestBackend.newEmail("peer"), "password123", "Собеседник")
        server {
            // The nanoTime in the title keeps this room apart from other tests' rooms in the
            // drawer.
            room = Room(chat.nextId("room"), "Комната ${System.nanoTime()}", "group").also { chat.rooms[it.id] = it }
            // The moderator role is what later lets me pin.
            if (moderator) room.members[me.id] = "moderator"
            chatId = RoomChat(chat.nextId("room_chat"), room.id, "Разговор").also { chat.chats[it.id] = it }.id
        }
        // Runs after the room and chat exist but before sign-in, so seeded messages are there on
        // the chat's first load.
        before()
        val main = launchApp().also { it.signIn(me) }
        tapView(main.window.decorView.viewDescribed("Чат")!!)
        screen = Robolectric.buildActivity(GrindChatShellActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("the room in the drawer") { root.viewWithText(room.title) != null }
        root.tap(room.title)
        waitFor("its chat") { root.viewWithText("Разговор") != null }
        root.tap("Разговор")
        // Also needs a loaded message; every test seeds at least one in before, otherwise this
        // wait cannot pass.
        waitFor("the chat open") { root.viewWithText("# Разговор") != null && screen.currentMessages.isNotEmpty() }
    }

    /** A message of [user] through the API, as another device would send it. */
    private fun say(user: User, text: String, roomId: Long = room.id, roomChatId: Long = chatId): Long {
        val conn = java.net.URL("https://chat.app.example/api/mobile/chat/send.php").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Authenticates as the given user with the token the stub chat store issues for them.
        conn.setRequestProperty("Authorization", "Bearer ${chat.chatToken(user)}")
        // Form-encoded body; the ids are plain numbers, and only the text needs URL encoding.
        conn.outputStream.use { it.write("room_id=$roomId&room_chat_id=$roomChatId&message=${java.net.URLEncoder.encode(text, "UTF-8")}".toByteArray()) }
        // The response's message_id is returned so tests can match the server's message later.
        return org.json.JSONObject(conn.inputStream.bufferedReader().readText()).getLong("message_id")
    }

    /** Long press on the bubble showing [text]: the message menu that opens. */
    private fun menu(text: String): View {
        var bubble: View = root.viewWithText(text) ?: throw AssertionError("no \"$text\" among ${root.shownTexts()}")
        // Climbs from the text view to the nearest ancestor that takes long presses, the bubble
        // carrying the menu.
        while (!bubble.isLongClickable) bubble = bubble.parent as View
        bubble.performLongClick()
        // Lets the menu's popup window appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The popup window is laid out apart from the screen, so it gets the same fixed size.
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.also(::layOut)
    }

    /** An item of the header's "Ещё" menu. */
    private fun more(item: String) {
        tapView(root.viewDescribed("Ещё")!!)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val entry = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == item }
        // Calls the menu's click listener directly with the item found by title.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(entry)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(text: String, hint: String = "Сообщение") {
        // Sets the text directly into the field that has that hint; editing uses a different hint.
        root.fieldHinted(hint)!!.setText(text)
        tapView(root.viewDescribed("Отправить")!!)
    }

    /** Reads or seeds the server's state under the lock its request handlers hold. */
    private fun <T> server(block: () -> T): T = synchronized(TestBackend.stubs.router.lock, block)

    /**
     * The first message of this chat with exactly that content, or null when none remains.
     */
    private fun sent(text: String) = server { chat.messagesOf(room.id, chatId).firstOrNull { it.content == text } }

    @Test
    fun c7ReplyQuotesTheMessage() {
        var question = 0L
        openChat { question = say(peer, "Во сколько эфир?") }
        menu("Во сколько эфир?").tap("Ответить")
        send("В восемь")
        waitFor("the reply on the server") { sent("В восемь") != null }
        // The reply is linked on the server to the id of the message it quotes.
        assertEquals(question, sent("В восемь")!!.replyTo)
        // Two copies: the original message and the quote above the reply.
        waitFor("the reply shown under its quote") { root.shownTexts().count { it == "Во сколько эфир?" } == 2 }
    }

    @Test
    fun c8EditOwnMessage() {
        openChat { say(me, "Эфир в семь") }
        menu("Эфир в семь").tap("Редактировать")
        send("Эфир в восемь", hint = "Изменить сообщение")
        // The server keeps the message with new content and marks it edited.
        waitFor("the edit on the server") { sent("Эфир в восемь")?.edited == true }
        // The edited row carries a marker beginning with "изм.".
        waitFor("the edited row") { root.viewWithText("Эфир в восемь") != null && root.shownTexts().any { it.startsWith("изм.") } }
        assertNull(root.viewWithText("Эфир в семь"))
    }

    @Test
    fun c9DeletedPhotoLeavesTheServer() {
        var photo = 0L
        openChat {
            photo = say(me, "Закат над студией")
            val png = pngFile(RuntimeEnvironment.getApplication().cacheDir).readBytes()
            // Attaches the photo straight to the stored message, with no upload through the app.
            server { chat.messages[photo]!!.upload = Upload(png, "image/png", "png", "image", "sunset.png") }
        }
        menu("Закат над студией").tap("Удалить")
        // Confirms the delete dialog with its positive button.
        tapView((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        // Deleting marks the message deleted and drops its upload from the server.
        waitFor("the message and its photo gone from the server") { server { chat.messages[photo]!!.let { it.deleted && it.upload == null } } }
        waitFor("the row gone") { root.viewWithText("Закат над студией") == null }
        assertEquals("Фотография удалена с сервера навсегда", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun c10CopyPutsTheTextOnTheClipboard() {
        openChat { say(peer, "Пароль от студии: 4711") }
        menu("Пароль от студии").tap("Копировать")
        val clip = screen.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Пароль от студии: 4711", clip.getItemAt(0).text.toString())
        assertEquals("Текст скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun c11ForwardOneAndSeveralToADirectChat() {
        lateinit var direct: Room
        openChat {
            say(peer, "Релиз в пятницу")
            say(peer, "Обложка готова")
            server {
                // A direct room has an empty title and exactly the two members.
                direct = Room(chat.nextId("room"), "", "direct").also { chat.rooms[it.id] = it }
                direct.members[me.id] = "member"
                direct.members[peer.id] = "member"
            }
        }
        // Reads the direct room's messages with room chat id 0.
        fun forwarded() = server { chat.messagesOf(direct.id, 0L).map { it.content } }
        menu("Релиз в пятницу").tap("Переслать")
        dialogRoot().tap("Собеседник")
        // A forward of one message arrives with the original author's name in a header line, then
        // a blank line, then the text.
        waitFor("the forward in the direct chat") { forwarded() == listOf("Переслано от Собеседник\n\nРелиз в пятницу") }
        // Several at once: the chat's selection (the newest message), one more tapped, forwarded together.
        more("Выделить сообщения")
        root.tap("Релиз в пятницу")
        waitFor("two selected") { root.viewWithText("Выбрано: 2 сообщения") != null }
        tapView(root.viewDescribed("Переслать")!!)
        assertTrue(dialogRoot().viewWithText("2 сообщения") != null)
        dialogRoot().tap("Собеседник")
        // Two messages in all: the single forward from before and one combined message carrying
        // both texts.
        waitFor("both forwarded in one message") { forwarded().size == 2 }
        assertTrue(forwarded()[1].contains("Релиз в пятницу") && forwarded()[1].contains("Обложка готова"))
        waitFor("the composer back") { root.fieldHinted("Сообщение") != null }
    }

    @Test
    fun c12SelectSeveralAndDeleteThem() {
        openChat {
            say(me, "Первый дубль")
            say(me, "Второй дубль")
            say(me, "Чистовик")
        }
        // Starts selection mode from the message menu with that message selected.
        menu("Первый дубль").tap("Выделить")
        waitFor("one selected") { root.viewWithText("Выбрано: 1 сообщение") != null }
        // In selection mode a tap on a row adds it to the selection rather than opening anything.
        root.tap("Второй дубль")
        waitFor("two selected") { root.viewWithText("Выбрано: 2 сообщения") != null }
        tapView(root.viewDescribed("Удалить")!!)
        // Both selected messages leave the server; the unselected one stays.
        waitFor("both deleted on the server") { sent("Первый дубль") == null && sent("Второй дубль") == null }
        assertTrue(sent("Чистовик") != null)
        waitFor("their rows gone") { root.viewWithText("дубль") == null && root.fieldHinted("Сообщение") != null }
    }

    @Test
    fun c13ReactFromTheMenuAndSeeWhoReacted() {
        var track = 0L
        openChat {
            track = say(peer, "Новый трек")
            server {
                listOf("❤️", "😂", "🤝", "💯", "🔥").forEach { chat.messages[track]!!.reactions[it] = linkedMapOf(peer.id to 1L) }
            }
        }
        fun reactors(key: String) = server { chat.messages[track]!!.reactions[key]?.keys.orEmpty() }
        // The quick "Нравится" reaction is 👍.
        tapView(menu("Новый трек").viewDescribed("Нравится")!!)
        waitFor("the quick reaction on the server") { reactors("👍") == setOf(me.id) }
        val picker = menu("Новый трек")
        tapView(picker.viewDescribed("Выбрать реакцию")!!)
        // The picker's content changed after the tap, so it is laid out again before the lookup.
        tapView(picker.also(::layOut).viewDescribed("Праздник")!!)
        waitFor("the picked reaction on the server") { reactors("🎉") == setOf(me.id) }
        // Four chips fit under the bubble; the other three wait behind the overflow chip with their authors.
        waitFor("the overflow chip, authors confirmed") {
            root.viewWithText("+3") != null && screen.currentMessages.first { it.id == track }.reactions.all { it.authors.isNotEmpty() }
        }
        tapView(root.viewDescribed("Все реакции")!!)
        val sheet = dialogRoot()
        // The sheet lists each reaction with its count and its authors' names.
        assertTrue(sheet.viewWithText("👍 1: Я") != null && sheet.viewWithText("❤️ 1: Собеседник") != null)
    }

    @Test
    fun c14PinShowsTheBarAndUnpinClearsIt() {
        openChat(moderator = true) { say(peer, "Правила: без спама") }
        // The passive snapshot of the open does not grant rights; the sync right after it does.
        waitFor("my moderator rights") { ChatNativeApiClient.cachedCanPinMessages(me.id, room.id, chatId) }
        menu("Правила: без спама").tap("Закрепить")
        // The server's pinned message for this chat now has that content.
        waitFor("pinned on the server") { server { chat.pinned(room.id, chatId)?.content } == "Правила: без спама" }
        waitFor("the pinned bar") { root.viewWithText("Закреплённое сообщение") != null && root.viewWithText("Собеседник: Правила: без спама") != null }
        // Unpinning from the bar clears the pin on the server and hides the bar.
        tapView(root.viewDescribed("Открепить сообщение")!!)
        waitFor("unpinned on the server") { server { chat.pinned(room.id, chatId) } == null }
        waitFor("the bar gone") { root.viewWithText("Закреплённое сообщение") == null }
    }

    @Test
    fun c15CreateVoteRetractAndClosePoll() {
        openChat { say(peer, "Выбираем трек недели") }
        more("Создать опрос")
        dialogRoot().type("Вопрос", "Что ставим в эфир?")
        dialogRoot().type("Вариант 1", "Ночь")
        dialogRoot().type("Вариант 2", "Дорога")
        // Creates the poll with the dialog's positive button.
        tapView((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        waitFor("the poll on the server") { server { chat.polls.values.any { it.question == "Что ставим в эфир?" } } }
        val poll = server { chat.polls.values.first { it.question == "Что ставим в эфир?" } }
        // Options are kept in the order they were entered.
        assertEquals(listOf("Ночь", "Дорога"), poll.options)
        waitFor("the poll card") { root.viewWithText("Анонимный опрос") != null && root.viewWithText("Дорога") != null }
        root.tap("Дорога")
        // Votes are stored as option numbers counted from 1, so "Дорога", the second option, is 2.
        waitFor("the vote") { server { poll.votes[me.id] } == listOf(2) && root.viewWithText("Отозвать голос") != null }
        root.tap("Отозвать голос")
        waitFor("the vote retracted") { server { poll.votes.isEmpty() } && root.viewWithText("Отозвать голос") == null }
        root.tap("Завершить опрос")
        waitFor("the poll closed") { poll.closedAt != 0L && root.viewWithText("Опрос завершён") != null }
    }

    @Test
    fun c20MentionPickedFromTheAtList() {
        openChat { say(peer, "Кто ведёт эфир?") }
        // Appending through the Editable triggers the mention picker popup for the "@Соб" prefix.
        root.fieldHinted("Сообщение")!!.text.append("Спроси @Соб")
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        waitFor("the participant in the @ list") { picker.also(::layOut).viewWithText("@Собеседник") != null }
        picker.tap("@Собеседник")
        // Picking inserts the full name followed by a space.
        assertEquals("Спроси @Собеседник ", root.fieldHinted("Сообщение")!!.text.toString())
        tapView(root.viewDescribed("Отправить")!!)
        // The sent message carries the peer's id in its mentions.
        waitFor("the mention on the server") { sent("Спроси @Собеседник")?.mentions == listOf(peer.id) }
    }

    @Test
    fun c21SearchJumpsToAnOlderMessage() {
        var wanted = 0L
        openChat {
            wanted = say(me, "Ключ от студии у охраны")
            // Sixty more messages, 61 in all, push the wanted one out of what the first load
            // shows, as the next assert checks.
            repeat(60) { say(me, "Строка $it") }
        }
        assertNull(root.viewWithText("Ключ от студии"))
        tapView(root.viewDescribed("Поиск по чату")!!)
        dialogRoot().type("Текст сообщения", "студии")
        // Lets the delayed posts that typing into the search field schedules run before waiting
        // for results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor("the results") { dialogRoot().viewWithText("Найдено: 1") != null }
        dialogRoot().tap("Ключ от студии")
        waitFor("the message shown") { root.viewWithText("Ключ от студии у охраны") != null }
        // The jump loads the older message into the screen's current list.
        assertTrue(screen.currentMessages.any { it.id == wanted })
    }

    @Test
    fun c22JumpToADateOpensItsFirstMessage() {
        var first = 0L
        openChat {
            first = say(me, "Доброе утро")
            // Sixty more messages after the first, 61 today in all, pushing the first out of the
            // initial view.
            repeat(60) { say(me, "Строка $it") }
        }
        assertNull(root.viewWithText("Доброе утро"))
        tapView(root.viewDescribed("Календарь")!!)
        // Today's calendar cell is described by its day of month and the day's message count, for
        // example "7: 61" on the seventh.
        val today = "${java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)}: 61"
        waitFor("today marked with the server's count") { dialogRoot().viewDescribed(today) != null }
        tapView(dialogRoot().viewDescribed(today)!!)
        waitFor("the day's first message shown") { root.viewWithText("Доброе утро") != null }
        // The jump loads the day's first message into the current list.
        assertTrue(screen.currentMessages.any { it.id == first })
    }
}
