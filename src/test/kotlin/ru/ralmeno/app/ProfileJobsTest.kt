/*
 * Tests artist pages, my page, albums, editing and deleting own tracks, uploads and extra artist
 * profiles, driving the app against the shared stub server. Data is seeded through MusicData, and
 * artist profiles directly, under the router's lock; most titles carry the owner's id, so each
 * title is unique among the accounts the tests create. myPage signs in and opens the user's own
 * page, waiting until it has loaded; trackMenu opens a track card's menu and taps one action;
 * openAlbum opens an album and waits for its contents. Assertions check both the shown list and
 * the server's stored objects, which the tests hold directly. firstOf finds a field that has no
 * text or hint to search by.
 */
package ru.ralmeno.app

import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralmeno.stubs.User

/** M19–M29: artist pages, my page, albums, own tracks, uploads and artist profiles, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AppJobTest() {
    private val server get() = TestBackend.stubs

    /** Signs [user] in and opens «Моя страница» from the account sheet. */
    private fun myPage(user: User): MainActivity {
        val activity = launchApp()
        activity.signIn(user)
        tapView(activity.accountButton)
        dialogRoot().tap("Моя страница")
        // The wait ends only on a loaded profile section with «Создать альбом», a row shown only
        // on one's own page (m19 checks that another artist's page has none).
        waitFor("my page") { activity.activeSection == "profile" && activity.loadingBar.visibility != android.view.View.VISIBLE && activity.list.viewWithText("Создать альбом") != null }
        return activity
    }

    /**
     * card climbs from the title to the view that holds «Меню трека»; the action is then tapped in
     * the dialog that opens.
     */
    private fun trackMenu(activity: MainActivity, title: String, action: String) {
        tapView(activity.card(title).viewDescribed("Меню трека")!!)
        dialogRoot().tap(action)
    }

    private fun openAlbum(activity: MainActivity, title: String) {
        tapView(activity.list.viewWithText(title)!!)
        // && binds before ||, so the wait ends either on the album section with its play button,
        // or as soon as the empty-album text is shown.
        waitFor("the album") { activity.activeSection == "profile_album" && activity.list.viewWithText("▶ Слушать альбом") != null || activity.list.viewWithText("В альбоме пока нет треков") != null }
    }

    @Test
    fun m19ArtistPageFromTheTrackMenu() {
        val artist = MusicData.user("Исполнитель")
        // No one signs in here: the artist page is reached from the public feed.
        val single = MusicData.track(artist, "Сингл·${artist.id}")
        MusicData.album(artist, "Пластинка·${artist.id}", MusicData.track(artist, "В альбоме·${artist.id}"))
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(single.title) != null }
        trackMenu(activity, single.title, "Страница артиста")
        waitFor("the page") { activity.list.viewWithText("Пластинка·${artist.id}") != null }
        val texts = activity.list.shownTexts()
        // One single and one album are counted, and the album's track is not listed among the
        // page's loose tracks.
        assertTrue(texts.containsAll(listOf("Исполнитель", "Треков: 1 · альбомов: 1", single.title)))
        assertFalse(texts.contains("В альбоме·${artist.id}"))
        // Someone else's page offers no «Создать альбом».
        assertNull(activity.list.viewWithText("Создать альбом"))
    }

    @Test
    fun m19CachedArtistPageIsReloadedWhenTheServerChangedIt() {
        val artist = MusicData.user("Исполнитель")
        val single = MusicData.track(artist, "Сингл·${artist.id}")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(single.title) != null }
        trackMenu(activity, single.title, "Страница артиста")
        waitFor("the page") { activity.activeSection == "profile" && activity.list.viewWithText("Треков: 1 · альбомов: 0") != null }
        activity.screenRoot.tap("Новые")
        waitFor("the feed") { activity.activeSection == "new" && activity.list.viewWithText(single.title) != null }
        // The new track is stored after the first visit; reopening the page must show it rather
        // than the cached copy.
        MusicData.track(artist, "Новинка·${artist.id}")
        trackMenu(activity, single.title, "Страница артиста")
        waitFor("the fresh page") { activity.list.viewWithText("Новинка·${artist.id}") != null }
    }

    @Test
    fun m20MyPageShowsOwnTracksAlsoPrivateOnes() {
        val me = MusicData.user("Я сам")
        // The track is made private after it is stored, yet the owner's page still lists it.
        val hidden = MusicData.track(me, "Черновик·${me.id}").apply { isPublic = false }
        val activity = myPage(me)
        assertTrue(activity.list.shownTexts().containsAll(listOf("Я сам", hidden.title, "Загрузить трек", "Артисты")))
        // Opened again after a change on the server: the cached page is checked and replaced.
        activity.screenRoot.tap("Новые")
        // Stored on the server while another section is shown, as if from another device.
        MusicData.track(me, "С другого устройства·${me.id}")
        tapView(activity.accountButton)
        dialogRoot().tap("Моя страница")
        waitFor("the fresh page") { activity.list.viewWithText("С другого устройства·${me.id}") != null }
    }

    @Test
    fun m21AlbumOpensAndPlaysAsTheQueueSource() {
        val me = MusicData.user()
        val inside = MusicData.track(me, "Внутри·${me.id}")
        MusicData.album(me, "Сборник·${me.id}", inside)
        val activity = myPage(me)
        openAlbum(activity, "Сборник·${me.id}")
        assertTrue(activity.list.shownTexts().containsAll(listOf("Сборник·${me.id}", inside.title)))
        activity.list.tap("▶ Слушать альбом")
        waitFor("playing") { activity.controller!!.isPlaying }
        // The queue starts on the album's only track.
        assertEquals(inside.id.toString(), activity.controller!!.currentMediaItem!!.mediaId)
        // Switches to another section so that returning through the player's source line is what
        // brings the album back.
        activity.screenRoot.tap("Новые")
        tapView(activity.playerUi!!.miniPlayer)
        // The full player's source line leads back to the album the queue came from.
        tapView(activity.playerUi!!.fullSource.apply { assertEquals("Альбом: Сборник·${me.id}", text.toString()) })
        waitFor("the album again") { activity.activeSection == "profile_album" && activity.list.viewWithText(inside.title) != null }
    }

    @Test
    fun m21CachedAlbumIsReloadedWhenTheServerChangedIt() {
        val me = MusicData.user()
        val album = MusicData.album(me, "Растущий·${me.id}", MusicData.track(me, "Первый·${me.id}"))
        val activity = myPage(me)
        openAlbum(activity, album.title)
        // «‹ » is the album screen's back control.
        activity.list.tap("‹ ")
        waitFor("my page") { activity.activeSection == "profile" && activity.list.viewWithText(album.title) != null }
        // Setting albumId moves the newly stored track into the album on the server.
        MusicData.track(me, "Второй·${me.id}").albumId = album.id
        tapView(activity.list.viewWithText(album.title)!!)
        waitFor("the fresh album") { activity.list.viewWithText("Второй·${me.id}") != null }
    }

    @Test
    fun m22CreateAlbumWithCover() {
        val me = MusicData.user()
        val activity = myPage(me)
        activity.list.tap("Создать альбом")
        dialogRoot().type("Название альбома", "Первенец")
        dialogRoot().tap("Обложка (необязательно)")
        answerPicker(activity, pngFile(activity.cacheDir))
        assertTrue(dialogRoot().viewWithText("Обложка выбрана") != null)
        // tapExact, since «Создать альбом» on the page behind also contains «Создать».
        dialogRoot().tapExact("Создать")
        waitFor("created") { server.music.albums.values.any { it.userId == me.id } }
        val album = server.music.albums.values.single { it.userId == me.id }
        assertEquals("Первенец", album.title)
        // The album's cover names a file the server holds; the assertion needs it to exist.
        assertTrue(server.files.get(album.cover) != null)
        waitFor("the strip") { activity.list.viewWithText("Первенец") != null }
    }

    @Test
    fun m23EditAlbumTitleVisibilityAndCover() {
        val me = MusicData.user()
        val album = MusicData.album(me, "Черновое·${me.id}", MusicData.track(me, "Трек·${me.id}"))
        val activity = myPage(me)
        openAlbum(activity, album.title)
        activity.list.tap("⋯")
        dialogRoot().tap("Редактировать альбом")
        val root = dialogRoot()
        // The sheet's only way to find its fields is by type: the first EditText is the title and
        // the first Switch the visibility, unchecked meaning private.
        root.firstOf(EditText::class.java).setText("Чистовое·${me.id}")
        root.firstOf(Switch::class.java).isChecked = false
        root.tap("СМЕНИТЬ ОБЛОЖКУ")
        answerPicker(activity, pngFile(activity.cacheDir))
        assertTrue(root.viewWithText("Обложка выбрана") != null)
        root.tapExact("Сохранить")
        // A private album shows «Скрытый альбом» in its header.
        waitFor("the header") { activity.list.viewWithText("Скрытый альбом") != null && activity.list.viewWithText("Чистовое·${me.id}") != null }
        assertEquals("Чистовое·${me.id}", album.title)
        assertFalse(album.isPublic)
        assertTrue(server.files.get(album.cover) != null)
        // Back on my page, the strip shows the album as saved.
        activity.list.tap("‹ ")
        waitFor("my page") { activity.activeSection == "profile" && activity.list.viewWithText("Чистовое·${me.id}") != null }
    }

    @Test
    fun m24DeleteAlbumKeepsItsTracks() {
        val me = MusicData.user()
        val track = MusicData.track(me, "Остаётся·${me.id}")
        val album = MusicData.album(me, "Удаляемый·${me.id}", track)
        val activity = myPage(me)
        openAlbum(activity, album.title)
        activity.list.tap("⋯")
        dialogRoot().tap("Удалить альбом")
        dialogRoot().tapExact("Удалить")
        waitFor("deleted") { album.id !in server.music.albums }
        // Deleting the album keeps the track and sets its albumId to 0, meaning no album.
        assertEquals(0L, track.albumId)
        waitFor("my page") { activity.activeSection == "profile" && activity.list.viewWithText(track.title) != null }
        assertNull(activity.list.viewWithText(album.title))
        // Going back after the deletion must not bring the deleted album back into view.
        @Suppress("DEPRECATION") activity.onBackPressed()
        waitFor("back") { activity.loadingBar.visibility != android.view.View.VISIBLE }
        assertNull(activity.list.viewWithText(album.title))
    }

    @Test
    fun m25MoveTrackIntoAlbumAndBack() {
        val me = MusicData.user()
        val track = MusicData.track(me, "Кочующий·${me.id}")
        val album = MusicData.album(me, "Дом·${me.id}")
        val activity = myPage(me)
        trackMenu(activity, track.title, "Перенести в альбом")
        dialogRoot().tap(album.title)
        dialogRoot().tapExact("Перенести")
        waitFor("moved") { track.albumId == album.id }
        // The moved track leaves my page's track list, and the album strip shows «Треков: 1».
        waitFor("the page") { activity.list.viewWithText(track.title) == null && activity.list.viewWithText("Треков: 1") != null }
        openAlbum(activity, album.title)
        trackMenu(activity, track.title, "Убрать из альбома")
        dialogRoot().tapExact("Убрать")
        waitFor("moved back") { track.albumId == 0L }
        waitFor("the album") { activity.list.viewWithText("В альбоме пока нет треков") != null }
    }

    @Test
    fun m26UploadTrackWithGenreArtistMp3AndCover() {
        val me = MusicData.user("Загрузчик")
        // An extra artist profile of the user, stored directly so the upload sheet can offer it.
        val alias = synchronized(server.router.lock) {
            ru.ralmeno.stubs.ArtistProfile(server.music.nextId("profile"), me.id, "Альтер·${me.id}").also { server.music.profiles[it.id] = it }
        }
        val activity = launchApp()
        activity.signIn(me)
        tapView(activity.accountButton)
        dialogRoot().tap("Загрузить трек")
        val sheet = dialogRoot()
        sheet.type("Название трека", "Дебют·${me.id}")
        sheet.tap("Жанр: выбрать")
        // Waits for the genre list to load before tapping one of its entries.
        waitFor("genres") { dialogRoot().viewWithText("Эмбиент") != null }
        dialogRoot().tap("Джаз")
        sheet.tap("Выбрать MP3")
        answerPicker(activity, MusicData.mp3File(activity.cacheDir))
        sheet.tap("Обложка (необязательно)")
        answerPicker(activity, pngFile(activity.cacheDir))
        // The artist button names the main profile until another is picked.
        sheet.tap("Артист: Загрузчик (основной профиль)")
        dialogRoot().tap(alias.name)
        sheet.tap("Опубликовать")
        // The upload gets a longer timeout of 30 s.
        waitFor("my page", 30_000) { activity.activeSection == "profile" && activity.list.viewWithText("Дебют·${me.id}") != null }
        val track = server.music.tracks.values.single { it.userId == me.id }
        assertEquals("Дебют·${me.id}", track.title)
        assertEquals("Джаз", track.genre)
        // The track is stored under the picked profile, not the main one.
        assertEquals(alias.id, track.profileId)
        assertTrue(server.files.get(track.cover) != null)
    }

    @Test
    fun m26FileThatIsNoMp3IsRefusedAndTheSheetStays() {
        val me = MusicData.user()
        val activity = myPage(me)
        activity.list.tap("Загрузить трек")
        val sheet = dialogRoot()
        sheet.type("Название трека", "Не песня")
        sheet.tap("Жанр: выбрать")
        waitFor("genres") { dialogRoot().viewWithText("Эмбиент") != null }
        dialogRoot().tap("Джаз")
        sheet.tap("Выбрать MP3")
        // A PNG named song.mp3: the name alone must not pass as an MP3.
        answerPicker(activity, pngFile(activity.cacheDir, "song.mp3"))
        sheet.tap("Опубликовать")
        waitFor("the refusal") { activity.screenRoot.viewWithText("Нужен MP3 файл") != null }
        // After the refusal the sheet stays open with its button enabled for another try, and the
        // server stores nothing.
        assertTrue(sheet.isAttachedToWindow)
        assertTrue(sheet.viewWithText("Опубликовать")!!.isEnabled)
        assertTrue(server.music.tracks.values.none { it.userId == me.id })
    }

    @Test
    fun m27EditOwnTrack() {
        val me = MusicData.user()
        val track = MusicData.track(me, "Было·${me.id}")
        val activity = myPage(me)
        trackMenu(activity, track.title, "Редактировать")
        dialogRoot().type("Название трека", "Стало·${me.id}")
        dialogRoot().type("Соавтор (необязательно)", "Друг")
        val sheet = dialogRoot()
        // The genre button shows the current genre, «Рок», the default in MusicData.track.
        sheet.tap("Жанр: Рок")
        waitFor("genres") { dialogRoot().viewWithText("Эмбиент") != null }
        dialogRoot().tap("Эмбиент")
        sheet.tapExact("Сохранить")
        waitFor("the page") { activity.list.viewWithText("Стало·${me.id}") != null }
        assertEquals("Стало·${me.id}", track.title)
        assertEquals("Друг", track.coauthor)
        assertEquals("Эмбиент", track.genre)
    }

    @Test
    fun m28DeleteOwnTrack() {
        val me = MusicData.user()
        val track = MusicData.track(me, "Прощай·${me.id}")
        val activity = myPage(me)
        trackMenu(activity, track.title, "Удалить трек")
        dialogRoot().tapExact("Удалить")
        waitFor("deleted") { track.id !in server.music.tracks }
        waitFor("the page") { activity.list.viewWithText(track.title) == null }
    }

    @Test
    fun m29ExtraArtistProfileIsCreatedShownAndDeleted() {
        val me = MusicData.user("Владелец")
        val activity = myPage(me)
        activity.list.tap("Артисты")
        // A user with no extra profiles sees the empty text first.
        waitFor("the manager") { dialogRoot().viewWithText("Пока нет дополнительных артистов") != null }
        dialogRoot().tap("Новый артист")
        dialogRoot().tap("Выбрать аватар")
        answerPicker(activity, pngFile(activity.cacheDir))
        dialogRoot().type("Имя артиста", "Псевдоним·${me.id}")
        dialogRoot().tapExact("Сохранить")
        waitFor("created") { server.music.profiles.values.any { it.userId == me.id } }
        val profile = server.music.profiles.values.single { it.userId == me.id }
        assertEquals("Псевдоним·${me.id}", profile.name)
        assertTrue(server.files.get(profile.avatar) != null)
        // My page now offers the profile as a tab beside the main one.
        waitFor("the tabs") { activity.list.viewWithText("Псевдоним·${me.id}") != null && activity.list.viewWithText("Артисты · 1") != null }
        // The tab label carries the number of extra profiles.
        activity.list.tap("Артисты · 1")
        waitFor("listed") { dialogRoot().viewWithText("Псевдоним·${me.id}") != null }
        val manager = dialogRoot()
        manager.tap("Псевдоним·${me.id}")
        dialogRoot().type("Имя артиста", "Другое имя·${me.id}")
        dialogRoot().tapExact("Сохранить")
        // The open manager updates the name in place.
        waitFor("renamed") { manager.viewWithText("Другое имя·${me.id}") != null }
        assertEquals("Другое имя·${me.id}", profile.name)
        // «✕» removes the profile after the confirmation that follows.
        tapView(manager.viewWithText("✕")!!)
        dialogRoot().tapExact("Удалить")
        waitFor("deleted") { profile.id !in server.music.profiles && manager.viewWithText("Пока нет дополнительных артистов") != null }
    }

    @Test
    fun m29PublicPageShowsTheOwnersArtistProfiles() {
        val owner = MusicData.user("Хозяин")
        val alias = synchronized(server.router.lock) {
            ru.ralmeno.stubs.ArtistProfile(server.music.nextId("profile"), owner.id, "Маска·${owner.id}").also { server.music.profiles[it.id] = it }
        }
        MusicData.track(owner, "Основной·${owner.id}")
        // The second track is filed under the alias profile.
        MusicData.track(owner, "Под маской·${owner.id}").profileId = alias.id
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText("Основной·${owner.id}") != null }
        trackMenu(activity, "Основной·${owner.id}", "Страница артиста")
        waitFor("the tabs") { activity.list.viewWithText(alias.name) != null }
        tapView(activity.list.viewWithText(alias.name)!!)
        // The alias tab switches the page to that profile and lists only its tracks.
        waitFor("the alias page") { activity.activeProfileArtistProfileId == alias.id && activity.list.viewWithText("Под маской·${owner.id}") != null }
        // The alias page names the account's main profile.
        assertTrue(activity.list.viewWithText("Профиль: Хозяин") != null)
    }
}

/** The first view of type [type] in the tree (the album sheet's fields have no hint or text to find them by). */
fun <T : android.view.View> android.view.View.firstOf(type: Class<T>): T {
    // Searches depth first in child order, the view itself included, and returns the first match.
    fun find(v: android.view.View): T? = if (type.isInstance(v)) type.cast(v)
    else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Fails the test when no view of that type is found.
    return find(this) ?: throw AssertionError("no ${type.simpleName}")
}
