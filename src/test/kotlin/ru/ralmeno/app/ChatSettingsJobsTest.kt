/*
 * Exercises the chat shell's contacts, settings, admin, moderation, news and activity screens end
 * to end against the stub server. Each test creates accounts and posts lines as other users over
 * HTTP. It signs in through the start screen, taps into GrindChatShellActivity and waits until
 * both the views and the server's state show the result. Views are found by text, content
 * description or tag under the window's decor view; dialogs come through dialogRoot and popups
 * through the shadow application's latest popup window. Server maps are read directly, and one
 * test writes to them under the router's lock.
 */
package ru.ralmeno.app

import android.view.View
import android.view.ViewGroup
import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.ralmeno.stubs.ADMIN_EMAIL
import ru.ralmeno.stubs.ADMIN_PASSWORD
import ru.ralmeno.stubs.User

/** C29, C30, C32–C38: the chat's people, settings, admin, news and activity jobs against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatSettingsJobsTest : AppJobTest() {
    /**
     * These getters are re-evaluated on every read, so the room, chats and admin are looked up
     * anew each time instead of being cached from test setup.
     */
    private val server get() = TestBackend.stubs
    private val chat get() = server.chat
    /**
     * Picks the first room titled GRIND; `first` throws if the stub server has none.
     */
    private val grind get() = chat.rooms.values.first { it.title == "GRIND" }
    private val admin get() = server.accounts.byEmail(ADMIN_EMAIL)!!
    /**
     * Chat ids are looked up by title only inside GRIND, so a chat with the same title in another
     * room is ignored.
     */
    private fun chatId(title: String) = chat.chats.values.first { it.roomId == grind.id && it.title == title }.id

    /**
     * Each account gets a fresh email and the fixed password that chatScreen uses by default.
     */
    private fun account(name: String): User = server.accounts.create(TestBackend.newEmail(), "password123", name)

    /** Signs in on the start screen and taps its "Чат". */
    private fun chatScreen(email: String, password: String = "password123"): GrindChatShellActivity {
        // The password is passed through to signIn, so the admin can sign in with its own.
        val main = launchApp().also { it.signIn(server.accounts.byEmail(email)!!, password) }
        tapView(main.screenRoot.viewDescribed("Чат")!!)
        // Tapping "Чат" only records the started intent in the shadow, so the activity is built
        // from that intent and taken through its lifecycle with setup.
        return Robolectric.buildActivity(GrindChatShellActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The decor view is used so lookups cover the whole window, not only the content view.
     */
    private val GrindChatShellActivity.root: View get() = window.decorView

    /** The rooms drawer's room, then its chat. */
    private fun GrindChatShellActivity.openChat(title: String) {
        waitFor("the rooms") { root.exactText("GRIND") != null }
        tapView(root.exactText("GRIND")!!)
        waitFor("the chats of GRIND") { root.viewWithText(title) != null }
        root.tap(title)
        // Done only when the header shows and the loading text is gone, so the messages have
        // arrived.
        waitFor("chat $title") { root.viewWithText("# $title") != null && root.viewWithText("Загружаем сообщения…") == null }
    }

    private fun GrindChatShellActivity.drawerTab(tab: String) {
        waitFor("the drawer") { root.exactText(tab) != null }
        tapView(root.exactText(tab)!!)
    }

    /** Taps the avatar beside message [messageId] and returns the menu it opens. */
    private fun GrindChatShellActivity.avatarMenu(messageId: Long): View {
        // Message rows are tagged with their message id, and the row's first child is tapped as
        // the avatar.
        waitFor("message $messageId") { root.findViewWithTag<ViewGroup>(messageId) != null }
        tapView(root.findViewWithTag<ViewGroup>(messageId).getChildAt(0))
        // Returns the popup shown most recently, so calling this again after a new tap yields the
        // newly built menu.
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    /** Waits while the clock moves on, so the socket's and the poll's timers run as on a device. */
    private fun waitLive(what: String, condition: () -> Boolean) = waitFor(what) {
        // Each poll advances the main looper's clock by 100 ms, so delayed runnables fire; 30
        // polls move the clock 3 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        condition()
    }

    /** [user] calls the chat API over HTTP, as from another device. */
    private fun post(user: User, path: String, body: String): org.json.JSONObject {
        val conn = java.net.URL("https://chat.app.example/api/mobile/chat/$path").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The user's chat token goes in as a bearer header, so the server treats the call as
        // coming from that user.
        conn.setRequestProperty("Authorization", "Bearer ${chat.chatToken(user)}")
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Codes of 400 and up are read from errorStream, because HttpURLConnection's inputStream
        // throws for them. Either body is parsed as JSON, so error replies can be read too.
        return org.json.JSONObject((if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText())
    }

    /**
     * The text is URL-encoded as UTF-8 so Cyrillic letters and spaces survive the form body. The
     * reply's message_id is returned for later lookups.
     */
    private fun say(user: User, chatTitle: String, text: String, replyTo: Long = 0L): Long = post(
        user, "send.php",
        "room_id=${grind.id}&room_chat_id=${chatId(chatTitle)}&reply_to=$replyTo&message=${java.net.URLEncoder.encode(text, "UTF-8")}",
    ).getLong("message_id")

    @Test
    fun c29AvatarMenuAddsAContactAndStartsADirectChat() {
        val me = account("Слушатель")
        val peer = account("Ёжик")
        // The peer speaks before the chat opens, so the row with its avatar is there to tap.
        val hello = say(peer, "Музыка", "привет из музыки")
        val screen = chatScreen(me.email)
        screen.openChat("Музыка")
        val menu = screen.avatarMenu(hello)
        // Moderation is for chat admins only.
        assertTrue(menu.viewWithText("Заблокировать") == null && menu.viewWithText("Проверяем блокировку") == null)
        menu.tap("Добавить контакт")
        // Contacts are keyed first by owner, then by contact id.
        waitFor("the contact on the server") { chat.contacts[me.id]?.containsKey(peer.id) == true }
        // The menu is reopened on every poll, because the one shown earlier was built before the
        // contact was added.
        waitFor("the menu to offer removal") { screen.avatarMenu(hello).viewWithText("Удалить контакт") != null }
        // This reads the popup opened by the last avatarMenu call in the wait above.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tap("Отправить сообщение")
        waitFor("the direct chat") { screen.root.viewWithText("Личные сообщения") != null }
        assertNotNull(screen.root.exactText("Ёжик"))
        // The direct room's members must be exactly these two users.
        assertTrue(chat.rooms.values.any { it.type == "direct" && it.members.keys == setOf(me.id, peer.id) })
    }

    @Test
    fun c30ContactsTabAddsRefreshesAndRemoves() {
        val me = account("Слушатель")
        // Names carry the caller's id, so the name search matches only this test's account even
        // when other tests' accounts exist.
        val found = account("Филин ${me.id}")
        val other = account("Сова ${me.id}")
        val screen = chatScreen(me.email)
        screen.drawerTab("Контакты")
        waitFor("no contacts yet") { screen.root.viewWithText("Контактов пока нет") != null }
        screen.root.tap("＋ Найти человека")
        dialogRoot().type("Имя пользователя", "Филин ${me.id}")
        tapView(dialogRoot().exactText("Найти")!!)
        waitFor("the search result") { dialogRoot().viewWithText("＋ Филин") != null }
        dialogRoot().tap("＋ Филин")
        waitFor("the contact added") { chat.contacts[me.id]?.keys == setOf(found.id) && screen.root.viewWithText("Филин") != null }
        // Added on another device: the refresh brings it in. A reload younger than 2 s is reused, and the add's own
        // reload may land after its row shows, so the user taps again until a fresh one goes out.
        synchronized(server.router.lock) { chat.contacts.getValue(me.id)[other.id] = System.currentTimeMillis() }
        waitFor("the refreshed list") {
            val shown = screen.root.viewWithText("Сова") != null
            // Sleeping 700 ms between taps lets a further tap land past the 2 s reuse window:
            // three misses add up to 2.1 s.
            if (!shown) { Thread.sleep(700); screen.root.tap("Обновить") }
            shown
        }
        // The remove button is found in the contact's row, two levels above the name label.
        tapView(screen.root.viewWithText("Филин")!!.rootRow().viewDescribed("Удалить контакт")!!)
        // Polling with waitLive moves the clock, so timed work after the removal can run.
        waitLive("the contact removed") { chat.contacts[me.id]?.keys == setOf(other.id) && screen.root.viewWithText("Филин") == null }
    }

    /** The drawer row around a label. */
    private fun View.rootRow(): View = parent.parent as View

    @Test
    fun c33AdminManagesRoomsChatsMembersSecretAndIcon() {
        val member = account("Участник")
        val screen = chatScreen(ADMIN_EMAIL, ADMIN_PASSWORD)
        screen.drawerTab("Настройки")
        screen.root.tap("Админ-меню: комнаты, чаты и доступ")
        waitFor("the admin page") { screen.root.viewWithText("Комнаты, чаты и доступ") != null && screen.root.exactText("GRIND") != null }
        val title = "Студия ${member.id}"
        screen.root.tap("＋ Создать комнату")
        dialogRoot().type("Название комнаты", title)
        dialogRoot().type("Адрес (латиница, необязательно)", "studio-${member.id}")
        dialogRoot().tap("Создать")
        waitFor("the new room") { screen.root.exactText(title) != null }
        val room = chat.rooms.values.single { it.title == title }
        // The slug is stored exactly as typed in the dialog.
        assertEquals("studio-${member.id}", room.slug)
        // Climbs three parents from the room's title to its admin card. Every call looks the card
        // up again, so it finds the view rebuilt after each change.
        fun card() = screen.root.exactText(title)!!.parent.parent.parent as View
        card().tap("＋ Добавить чат")
        dialogRoot().type("Название чата", "Репетиции")
        dialogRoot().tap("Создать")
        waitFor("the new chat") { card().viewWithText("Репетиции") != null }
        assertTrue(chat.roomChats(room).any { it.title == "Репетиции" })
        // A secret room lists who may enter.
        card().tap("Сделать скрытой")
        dialogRoot().tap("Скрыть")
        waitFor("the room made secret") { card().viewWithText("СКРЫТАЯ") != null }
        assertTrue(room.isSecret)
        card().tap("＋ Добавить пользователя")
        dialogRoot().type("Имя или почта", member.email)
        // The search result is awaited with the clock moving, so delayed work behind it can fire.
        waitLive("the user found") { dialogRoot().exactText("Участник") != null }
        tapView(dialogRoot().exactText("Участник")!!)
        // The role comes from a list dialog; the card shows it in lower case while the server
        // stores "moderator".
        pickListItem("Модератор")
        waitFor("the member") { card().viewWithText("модератор") != null }
        assertEquals("moderator", room.members[member.id])
        card().tap("＋ Иконка комнаты")
        answerPicker(screen, pngFile(screen.cacheDir))
        waitFor("the icon") { card().viewWithText("Изменить иконку") != null }
        // A non-empty icon on the server's room shows that the upload arrived.
        assertTrue(room.icon.isNotEmpty())
    }

    /** Taps [label] in the list of the dialog shown last (a list dialog's rows are not views until laid out). */
    private fun pickListItem(label: String) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Rows are matched on each adapter item's toString, and `first` throws if no row carries
        // the label.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // A click with a null view goes straight to the item listener, and idling then runs
        // whatever the click posted.
        list.performItemClick(null, position, position.toLong())
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun c34AdminBansAndUnbansFromTheAvatarMenu() {
        val peer = account("Нарушитель")
        val line = say(peer, "Музыка", "спам")
        val screen = chatScreen(ADMIN_EMAIL, ADMIN_PASSWORD)
        screen.openChat("Музыка")
        // The menu is read again after the ban, since the popup is rebuilt for the new ban state.
        var menu = screen.avatarMenu(line)
        waitFor("the ban state") { menu.viewWithText("Заблокировать") != null }
        menu.tap("Заблокировать")
        // Duration first, then a step to continue, then the final confirmation; the taps must
        // follow this order.
        pickListItem("7 дней")
        dialogRoot().tap("Продолжить")
        dialogRoot().tap("Заблокировать")
        waitFor("the ban on the server") { chat.isBanned(peer.id) }
        // The server holds the ban before the app has its answer: the toast follows that answer.
        waitFor("the ban's toast") { ShadowToast.getTextOfLatestToast() == "Нарушитель заблокирован на 7 дней" }
        menu = screen.avatarMenu(line)
        waitFor("the unban offer") { menu.viewWithText("Разблокировать") != null }
        menu.tap("Разблокировать")
        dialogRoot().tap("Разблокировать")
        waitFor("the ban lifted") { !chat.isBanned(peer.id) }
    }

    @Test
    fun c35GhostCommandTurnsReadAcksBackOn() {
        val peer = account("Собеседник")
        val screen = chatScreen(ADMIN_EMAIL, ADMIN_PASSWORD)
        screen.openChat("Общий чат")
        // This is the admin's read pointer before anything new arrives in the chat.
        val seen = chat.pointer(admin.id, grind.id, chatId("Общий чат"))
        say(peer, "Общий чат", "раз")
        waitLive("the first line") { screen.root.viewWithText("раз") != null }
        // Three more seconds on the clock give any pending read ack time to go out before the
        // pointer is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // The seeded admin starts invisible: no read ack.
        assertEquals(seen, chat.pointer(admin.id, grind.id, chatId("Общий чат")))
        screen.root.type("Сообщение", "/ghost off")
        tapView(screen.root.viewDescribed("Отправить")!!)
        // The toast and the store are checked right after the tap, with no wait, so the command
        // takes effect on the tap itself.
        assertEquals("Режим невидимки выключен", ShadowToast.getTextOfLatestToast())
        assertFalse(ChatGhostModeStore.isGhostActive())
        val second = say(peer, "Общий чат", "два")
        // After ghost mode is off, reading the peer's next line moves the pointer to that line's
        // id.
        waitLive("the read ack") { chat.pointer(admin.id, grind.id, chatId("Общий чат")) == second }
    }

    @Test
    fun c36SettingsTabChangesThemeTextSizeSoundAndWallpaper() {
        val me = account("Слушатель")
        val screen = chatScreen(me.email)
        screen.drawerTab("Настройки")
        screen.root.tap("○ Светлая")
        waitFor("the light theme") { screen.root.viewWithText("● Светлая") != null }
        // The activity's theme switches to light as soon as the choice is made.
        assertTrue(screen.theme.isLight)
        screen.root.tap("○ Крупный")
        screen.root.tap("○ Выключен")
        screen.root.tap("○ Северное сияние")
        // The store is built on the activity and read per user, to check what the taps saved.
        val store = ChatSettingsStore(screen)
        with(store.read(me.id)) {
            // "Крупный" must map to the last entry of ChatMessageTextSize.
            assertEquals(ChatMessageTextSize.entries.last(), messageTextSize)
            assertFalse(globalSoundEnabled)
            assertEquals(ChatWallpaperCatalog.ARCTIC_GLOW, builtInWallpaperId)
        }
        screen.root.tap("Выбрать свой фон из галереи")
        // An own background takes a picture of 64 px a side or more.
        val picture = java.io.File(screen.cacheDir, "wall.png").apply { outputStream().use { android.graphics.Bitmap.createBitmap(80, 80, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        answerPicker(screen, picture)
        waitFor("the own wallpaper") { screen.root.viewWithText("Удалить свой фон") != null }
        assertEquals("Свой фон установлен", ShadowToast.getTextOfLatestToast())
        // Choosing an own picture switches the stored mode to CUSTOM, replacing the built-in
        // wallpaper picked earlier.
        assertEquals(ChatWallpaperMode.CUSTOM, store.read(me.id).wallpaperMode)
    }

    @Test
    fun c37HomeShowsTheNewsAndADetail() {
        val me = account("Слушатель")
        val screen = chatScreen(me.email)
        // The view tagged rooms_drawer is tapped to reach the home screen with the news feed.
        tapView(screen.root.findViewWithTag<View>("rooms_drawer"))
        waitFor("the feed") { screen.root.viewWithText("Первый эфир радио") != null }
        assertNotNull(screen.root.viewWithText("Мясорубка"))
        screen.root.tap("Первый эфир радио")
        waitFor("the detail") { screen.root.viewWithText("Спасибо всем, кто слушал первый эфир.") != null }
    }

    @Test
    fun c38ActivityCenterShowsTheBadgeOpensAndDismissesAReply() {
        val me = account("Слушатель")
        val peer = account("Отвечающий")
        val question = say(me, "Общий чат", "мой вопрос")
        val answer = say(peer, "Общий чат", "мой ответ", replyTo = question)
        val screen = chatScreen(me.email)
        tapView(screen.root.findViewWithTag<View>("rooms_drawer"))
        // The badge is looked for in the parent of the "Активность" button, and "1" counts the
        // single reply to my question.
        waitFor("the badge") { (screen.root.viewDescribed("Активность")?.parent as? View)?.exactText("1") != null }
        tapView(screen.root.viewDescribed("Активность")!!)
        waitFor("the feed") { dialogRoot().viewWithText("ЦИТАТА · Отвечающий") != null }
        dialogRoot().tap("ЦИТАТА · Отвечающий")
        waitFor("the chat at the reply") { screen.root.viewWithText("# Общий чат") != null && screen.root.viewWithText("мой ответ") != null }
        // Opening the item dismisses it on the server under "reply_" plus the answer's id, such as
        // reply_42.
        waitFor("the item dismissed") { chat.dismissed[me.id].orEmpty().contains("reply_$answer") }
    }

    @Test
    fun c32BellSetsTheChatsNotificationMode() {
        val me = account("Слушатель")
        val screen = chatScreen(me.email)
        screen.openChat("Музыка")
        tapView(screen.root.viewDescribed("Уведомления")!!)
        dialogRoot().tap("Только упоминания")
        // Modes are keyed by user, room and chat, so this mode belongs to this user in "Музыка"
        // only.
        waitFor("the mode on the server") { chat.notificationModes[Triple(me.id, grind.id, chatId("Музыка"))] == "mentions" }
        // The bell's content description changes to the chosen mode.
        assertNotNull(screen.root.viewDescribed("Только упоминания"))
    }
}
