/*
 * Drives the chat screen under Robolectric to check its media features against the in-process stub
 * server: attached photos and files, the offline queue, library GIFs and stickers, the emoji
 * panel, the media gallery, inline media, audio playback and dictation. Each test gets a chat of
 * its own in the GRIND room through the lazy chatId. openChat then signs a fresh user in on the
 * launcher, starts the chat activity from the intent the launcher recorded, and opens that chat,
 * so it must run before anything reads root, chat or mine. sentEarlier seeds messages straight
 * into the server's maps under the router lock and is called before openChat, so they appear in
 * the first load. View lookups go through a search that skips hidden views, and settle advances
 * the main looper so posted layout and binding work runs between steps.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import ru.ralmeno.stubs.Upload
import ru.ralmeno.stubs.User
import java.io.File
import java.time.Duration

/** C16–C19, C23–C25, C41: the chat's media jobs, from the launcher's screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatMediaJobsTest : AppJobTest() {
    /**
     * A getter, so each read returns the current TestBackend.stubs instead of a value captured
     * when the test instance was built.
     */
    private val server get() = TestBackend.stubs
    /**
     * Assigned only in openChat; any read before it throws UninitializedPropertyAccessException.
     */
    private lateinit var chat: GrindChatShellActivity
    /**
     * The signed-in user; mine keeps only server messages whose userId is this user's id.
     */
    private lateinit var me: User
    /**
     * The chat activity's whole window, popups excluded, and the default scope for every lookup.
     */
    private val root get() = chat.window.decorView
    /**
     * Looked up again on each read; first throws NoSuchElementException if the server has no room
     * titled GRIND.
     */
    private val roomId get() = server.chat.rooms.values.first { it.title == "GRIND" }.id
    /**
     * The remainder of nanoTime modulo one million gives a title such as "Медиа 48213", so "#
     * $title" in the drawer points at this test's chat rather than at another test's.
     */
    private val title = "Медиа ${System.nanoTime() % 1_000_000}"

    /** Each test has a chat of its own in GRIND, so what other tests send does not mix in. */
    private val chatId: Long by lazy {
        // Takes the next room_chat id, registers the chat in the server's map and keeps only its
        // id; being lazy, this runs once, on the first read.
        synchronized(server.router.lock) { ru.ralmeno.stubs.RoomChat(server.chat.nextId("room_chat"), roomId, title).also { server.chat.chats[it.id] = it }.id }
    }
    /** What this test's user has in the chat on the server (the chats are shared by every test). */
    private fun mine() = server.chat.messagesOf(roomId, chatId).filter { it.userId == me.id }

    /** Signs in on the launcher, opens the chat from its top bar and [title] of GRIND from the drawer. */
    private fun openChat() {
        // Reading the lazy value creates the chat on the server before the app starts, so the
        // drawer lists it when the room's chats load.
        chatId
        me = MusicData.user("Медиа")
        val main = launchApp()
        main.signIn(me)
        // Under Robolectric the tap only records the started intent, which the next line takes
        // from the launcher's shadow and drives through setup.
        tapView(main.window.decorView.viewDescribed("Чат")!!)
        chat = Robolectric.buildActivity(GrindChatShellActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The shared room showing means the rooms list has loaded, so GRIND can be tapped.
        waitFor("the rooms") { root.viewWithText("Общая комната") != null }
        root.tapExact("GRIND")
        waitFor("the room's chats") { root.viewWithText("# $title") != null }
        root.tap("# $title")
        // Both conditions are needed: the active chat switches before its messages arrive, and the
        // loading placeholder shows until they do.
        waitFor("chat $title") { chat.activeRoomChat?.title == title && root.viewWithText("Загружаем сообщения…") == null }
        // Gives the recycler time to bind the loaded rows before tests look for them by message
        // id.
        settle()
    }

    /** A message another member sent earlier, with [upload] attached. */
    private fun sentEarlier(text: String, upload: Upload? = null): Long = synchronized(server.router.lock) {
        // Reuses a "Собеседник" account if one already exists and creates one otherwise; the
        // author is never this test's user, so mine excludes these messages.
        val author = server.accounts.users.values.firstOrNull { it.displayName == "Собеседник" } ?: MusicData.user("Собеседник")
        // Stored directly in the server's map with the next message id and this test's room and
        // chat, so the app sees it on its first load; the returned id is what row matches on.
        ru.ralmeno.stubs.Message(server.chat.nextId("message"), roomId, chatId, author.id, text).also {
            it.upload = upload
            server.chat.messages[it.id] = it
        }.id
    }

    /** Lets frames and delayed posts run (layout, recycler binding, animations). */
    private fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first, parent before children, returning the first view the predicate accepts.
     */
    private fun View.find(match: (View) -> Boolean): View? {
        // A view that is INVISIBLE or GONE hides its whole subtree, even children that are
        // themselves VISIBLE.
        if (visibility != View.VISIBLE) return null
        if (match(this)) return this
        // A view that is not a group and did not match ends the search down this branch.
        val group = this as? ViewGroup ?: return null
        // Children are tried in index order and the first non-null result stops the loop.
        return (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(match) }
    }

    /**
     * The failure lists the texts shown, so a missing control shows what was on screen instead.
     */
    private fun described(description: String, within: View = root) =
        within.viewDescribed(description) ?: throw AssertionError("no \"$description\" among ${within.shownTexts()}")

    /**
     * Message rows carry their message id as tag; tag is Any?, so a boxed Long equal to the id
     * matches.
     */
    private fun row(messageId: Long): View? = root.find { it.tag == messageId }

    /** The media view of a message row, once its picture has loaded. */
    private fun media(messageId: Long): ImageView? = row(messageId)?.find { it is ImageView && "${it.tag}".startsWith("media:") && it.drawable != null } as ImageView?

    private fun picture(messageId: Long): Bitmap? = (media(messageId)?.drawable as? BitmapDrawable)?.bitmap

    /** The top-left pixel of the picture the newest full-screen dialog shows. */
    private fun fullScreenPixel() = ((dialogRoot().find { it is ImageView && it.drawable is BitmapDrawable } as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)

    /** Long press on a row's media, then the menu entry [action]. */
    private fun messageAction(view: View, action: String) {
        // The long press opens the message menu as a popup window, which the settle lets appear
        // before it is read.
        view.performLongClick()
        settle()
        // The popup is not part of root, so the action is tapped in the application's latest popup
        // window.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tap(action)
    }

    @Test
    fun c16CameraPhotoTurnedByItsExifPreviewsUpright() {
        openChat()
        val photo = File(chat.cacheDir, "camera.jpg")
        // A 40 by 20 pixel JPEG: wider than tall as stored.
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 90 means an upright view is 20 wide by 40 tall, which is what the
        // assertion below expects of the preview.
        ExifInterface(photo.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        tapView(described("Прикрепить файл"))
        answerPicker(chat, photo)
        waitFor("the chip") { root.viewWithText("camera.jpg") != null }
        // The attachment chip's own preview bitmap, read before sending.
        val preview = ((described("Вложение") as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(20 to 40, preview.width to preview.height)
    }

    @Test
    fun c16SendPhotoAndFile() {
        openChat()
        tapView(described("Прикрепить файл"))
        answerPicker(chat, pngFile(chat.cacheDir))
        waitFor("the chip") { root.viewWithText("picture.png") != null }
        tapView(described("Отправить"))
        // Waits for any image message of mine, so the next line's last is that photo, the only
        // message so far.
        waitFor("the photo on the server") { mine().any { it.upload?.presentation == "image" } }
        val photo = mine().last()
        assertEquals("png", photo.upload!!.ext)
        // Checks the bitmap actually bound in the row; the test expects pngFile's top-left pixel
        // to be magenta.
        waitFor("the photo in its row") { picture(photo.id)?.getPixel(0, 0) == Color.MAGENTA }

        tapView(described("Прикрепить файл"))
        answerPicker(chat, File(chat.cacheDir, "notes.txt").apply { writeText("Список песен") })
        waitFor("the file chip") { root.viewWithText("notes.txt") != null }
        root.type("Сообщение", "Заметки")
        tapView(described("Отправить"))
        waitFor("the file on the server") { mine().any { it.upload?.presentation == "file" } }
        // The second message of mine, the text file with its caption.
        val file = mine().last()
        assertEquals("Заметки", file.content)
        // The file's bytes reach the server unchanged, so decoding them yields the written text.
        assertEquals("Список песен", String(file.upload!!.bytes))
        // A non-image upload is shown as a file row labelled with its upper-cased extension.
        waitFor("the file row") { row(file.id)?.viewWithText("Файл TXT") != null }
    }

    @Test
    fun c16FileTheServerCannotStoreIsRefusedWhenPicked() {
        openChat()
        tapView(described("Прикрепить файл"))
        // A file named with the .exe extension.
        answerPicker(chat, File(chat.cacheDir, "setup.exe").apply { writeBytes(byteArrayOf(0x4D, 0x5A, 0x90.toByte(), 0, 3, 0)) })
        // Refused at pick time: a toast appears and no chip is added.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Такой тип файла нельзя отправить" }
        assertTrue(root.viewWithText("setup.exe") == null)
    }

    @Test
    fun c16PhotoSentOfflineWaitsInTheQueueUntilTheServerIsBack() {
        openChat()
        // The finally block restarts the server even if a wait below fails, so later tests don't
        // run against a stopped server.
        server.stop()
        try {
            tapView(described("Прикрепить файл"))
            answerPicker(chat, pngFile(chat.cacheDir))
            waitFor("the chip") { root.viewWithText("picture.png") != null }
            tapView(described("Отправить"))
            // Settling inside the wait lets the send attempts run; "…" marks a message still
            // waiting in the queue.
            waitFor("the photo waiting in the queue") { settle(500); root.viewWithText("…") != null }
        } finally {
            server.start()
        }
        // Passes a longer limit than the default, since the queued send only retries while the
        // looper advances.
        waitFor("the photo once the server is back", 60_000) { settle(500); mine().isNotEmpty() }
        // Five more seconds of retries, then single asserts that exactly one message reached the
        // server, so the queue did not send it twice.
        settle(5_000)
        assertEquals("image", mine().single().upload!!.presentation)
    }

    @Test
    fun c17LibraryGifAndMyGifs() {
        openChat()
        tapView(described("Открыть эмодзи, GIF и стикеры"))
        root.tapExact("GIF")
        waitFor("the GIF library") { root.viewDescribed("Пульс") != null }
        tapView(described("Пульс"))
        waitFor("the GIF on the server") { mine().any { it.library?.title == "Пульс" } }
        val gif = mine().last()
        waitFor("the GIF in its row") { media(gif.id) != null }
        // messageAction long-presses the parent of the GIF's image view.
        messageAction(media(gif.id)!!.parent as View, "Сохранить GIF")
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "GIF сохранён в «Мои GIF»" }
        // The saved GIF is listed under its library title in the "Мои GIF" tab.
        root.tapExact("Мои GIF")
        waitFor("my GIF") { root.viewDescribed("Пульс") != null }
        tapView(described("Пульс"))
        // A saved GIF goes as a file of its own, byte for byte the library's.
        waitFor("my GIF on the server") { mine().any { it.upload?.ext == "gif" } }
        assertTrue(mine().last().upload!!.bytes.contentEquals(gif.library!!.bytes))
    }

    @Test
    fun c18LibrarySavedAndPersonalStickers() {
        openChat()
        tapView(described("Открыть эмодзи, GIF и стикеры"))
        root.tapExact("Стикеры")
        waitFor("the sticker library") { root.viewDescribed("Огонь") != null }
        tapView(described("Огонь"))
        waitFor("the sticker on the server") { mine().any { it.library?.title == "Огонь" } }
        val sticker = mine().last()
        waitFor("the sticker in its row") { media(sticker.id) != null }
        messageAction(media(sticker.id)!!.parent as View, "Сохранить стикер")
        // Saving is recorded on the server per user id and holds the library item's id.
        waitFor("saved on the server") { server.chat.saved[me.id].orEmpty().contains(sticker.library!!.id) }
        root.tapExact("Сохранённые")
        waitFor("the saved sticker") { root.viewDescribed("Огонь") != null }

        root.tapExact("＋ Пак")
        dialogRoot().type("Название пака (до 50 символов)", "Мой пак")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the pack") { root.viewWithText("Мой пак") != null }
        root.tapExact("Мой пак")
        root.tapExact("Изменить пак")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.let { it.performItemClick(it.getChildAt(0), 0, 0L) }
        answerPicker(chat, pngFile(chat.cacheDir, "mine.png"))
        waitFor("the personal sticker") { root.viewDescribed("Стикер") != null }
        // single asserts that exactly one library item belongs to this user: the sticker just made
        // from mine.png.
        val personal = server.chat.library.values.single { it.ownerId == me.id }
        tapView(described("Стикер"))
        waitFor("the personal sticker on the server") { mine().any { it.library?.id == personal.id } }
    }

    @Test
    fun c19EmojiPanelAndKeyboard() {
        openChat()
        val input = root.fieldHinted("Сообщение")!!
        tapView(described("Открыть эмодзи, GIF и стикеры"))
        // Tapping an emoji in the panel inserts it into the message field.
        root.tap("😂")
        assertEquals("😂", input.text.toString())
        tapView(described("Открыть клавиатуру"))
        // The panel must be gone or hidden, since find skips views that are not visible.
        assertTrue(root.find { it is EmojiPanelView } == null)
        assertTrue(shadowOf(chat.getSystemService(android.view.inputmethod.InputMethodManager::class.java)).isSoftInputVisible)
        // A long text floats the composer over the list, wider and taller than the compact bar.
        input.setText((1..9).joinToString("\n") { "строка $it" })
        settle()
        assertTrue(input.maxLines > ChatComposerUiController.COMPACT_MAX_LINES)
    }

    @Test
    fun c23MediaGallery() {
        // Seeded before openChat so the gallery counts them from the first load.
        sentEarlier("", Upload(pngFile(RuntimeEnvironment.getApplication().cacheDir).readBytes(), "image/png", "png", "image", "picture.png"))
        sentEarlier("Слушайте https://stream.radio.example/")
        sentEarlier("", Upload(java.net.URL("https://stream.radio.example/").readBytes(), "audio/mpeg", "mp3", "audio", "Тон.mp3"))
        // Gives every data source a 30 000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare and play the audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        openChat()
        tapView(described("Ещё"))
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val entry = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == "Медиа и файлы" }
        // Calls the menu's click listener directly with the item found by title.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(entry)
        settle()
        val sheet = dialogRoot()
        // Each tab label carries its count: one photo, one link.
        waitFor("the counts") { sheet.viewWithText("Фото 1") != null && sheet.viewWithText("Ссылки 1") != null }
        sheet.tap("Ссылки 1")
        // The link tab shows the page's preview title, "Эфир".
        waitFor("the link's preview") { sheet.viewWithText("Эфир") != null }
        sheet.tap("Аудио 1")
        waitFor("the audio") { sheet.viewWithText("Тон.mp3") != null }
        sheet.tap("Тон.mp3")
        waitFor("playing") { chat.audioPlayerController.state().isPlaying }
        sheet.tap("Фото 1")
        waitFor("the photo") { sheet.find { it is ImageView && it.drawable is BitmapDrawable } != null }
        tapView(sheet.find { it is ImageView && it.drawable is BitmapDrawable }!!)
        // The tapped thumbnail opens the full-size picture in a dialog.
        waitFor("full screen") { fullScreenPixel() == Color.MAGENTA }
    }

    @Test
    fun c24MediaDisplay() {
        val photo = sentEarlier("", Upload(pngFile(RuntimeEnvironment.getApplication().cacheDir).readBytes(), "image/png", "png", "image", "picture.png"))
        val link = sentEarlier("Слушайте https://stream.radio.example/")
        val clip = sentEarlier("", Upload(byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray() + ByteArray(32), "video/mp4", "mp4", "video", "clip.mp4"))
        openChat()
        waitFor("the photo inline") { picture(photo)?.getPixel(0, 0) == Color.MAGENTA }
        // Tapping the media's parent opens the photo full screen in a dialog.
        tapView(media(photo)!!.parent as View)
        waitFor("full screen") { fullScreenPixel() == Color.MAGENTA }
        // Closed so that later dialog lookups do not find this one.
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("the link's preview") { row(link)?.viewWithText("Эфир") != null && row(link)?.viewDescribed("Воспроизвести") != null }
        tapView(row(link)!!.viewWithText("Эфир")!!)
        // Tapping the preview starts an activity for the link's own URL.
        assertEquals("https://stream.radio.example/", shadowOf(chat).nextStartedActivity.dataString)
        // A video plays full screen here: an outside player would lack the bearer its URL needs.
        tapView(row(clip)!!.viewWithText("▶")!!)
        val video = dialogRoot().find { it is android.widget.VideoView }!!
        // VideoView has no public getter for its source, so its private mUri and mHeaders fields
        // are read by reflection.
        fun field(name: String) = android.widget.VideoView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(video)
        waitFor("the video's source") { field("mUri") != null }
        // The player streams from the server's delivery URL for that message, not from a local
        // copy.
        assertEquals(server.chat.deliveryUrl(server.chat.messages[clip]!!), field("mUri").toString())
        assertTrue((field("mHeaders") as Map<*, *>)["Authorization"].toString().startsWith("Bearer "))
    }

    @Test
    fun c25AudioPlayback() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val tone = java.net.URL("https://stream.radio.example/").readBytes()
        val audio = sentEarlier("", Upload(tone, "audio/mpeg", "mp3", "audio", "Тон.mp3"))
        openChat()
        waitFor("the audio row") { row(audio)?.viewWithText("Тон.mp3") != null }
        tapView(described("Воспроизвести", row(audio)!!))
        waitFor("playing") { chat.audioPlayerController.state().isPlaying }
        // Pulls recorded service intents until the audio service's; first throws if the sequence
        // ends, which happens once nextStartedService returns null.
        val service = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component?.className == ChatAudioForegroundService::class.java.name }
        // The notification names the track; its pause reaches the player, and the row shows play again.
        val running = Robolectric.buildService(ChatAudioForegroundService::class.java, service).create().startCommand(0, 1)
        val shown = shadowOf(running.get()).lastForegroundNotification
        assertEquals("Тон.mp3", shown.extras.getString(android.app.Notification.EXTRA_TITLE))
        // Replays the pause action's saved intent as the next start command, start id 2.
        running.withIntent(shadowOf(shown.actions.first { it.title == "Пауза" }.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(!chat.audioPlayerController.state().isPlaying)
        // Lets the row redraw its play button after the pause.
        settle(600)
        assertTrue(row(audio)!!.viewDescribed("Воспроизвести") != null)
        // The bar under the list plays it on and closes it.
        val bar = root.find { it is ChatAudioMiniPlayerView }!!
        bar.tap("▶")
        assertTrue(chat.audioPlayerController.state().isPlaying)
        bar.tap("×")
        // Closing the mini player clears the current track, not just playback.
        assertEquals(null, chat.audioPlayerController.state().track)
    }

    @Test
    fun c41Dictation() {
        openChat()
        // Dictation needs the RECORD_AUDIO permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The device's speech service: Robolectric's SpeechRecognizer stands in for it.
        val speech = android.content.ComponentName("ru.example.speech", "ru.example.speech.Recognizer")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            // Registers the service with the recognition interface's filter, so the package
            // manager reports a service for RecognitionService.SERVICE_INTERFACE.
            addServiceIfNotPresent(speech)
            addIntentFilterForService(speech, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        }
        tapView(described("Голосовой ввод"))
        // The recognizer the app created when the dictation button was tapped.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        assertTrue(root.viewDescribed("Остановить диктовку") != null)
        // A partial result is written into the field as it arrives.
        recognizer.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("привет из")) })
        assertEquals("привет из", root.fieldHinted("Сообщение")!!.text.toString())
        // The final result replaces the partial text rather than adding to it.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("привет из диктовки")) })
        assertEquals("привет из диктовки", root.fieldHinted("Сообщение")!!.text.toString())
        tapView(described("Отправить"))
        waitFor("the dictated message on the server") { mine().any { it.content == "привет из диктовки" } }
    }
}
