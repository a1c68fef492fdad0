package ru.ralmeno.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** M8–M18: browse and listen, from the launcher's screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest : AppJobTest() {
    private val server get() = TestBackend.stubs

    private fun clipboardText(activity: MainActivity) =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun m8NewFeedPagesOnScrollAndTop50IsOnePage() {
        val artist = MusicData.user()
        val titles = (1..25).map { "Лента $it·${artist.id}" }
        val seeded = titles.map { MusicData.track(artist, it) }
        server.music.favorites += MusicData.user().id to seeded[3].id
        server.music.favorites += MusicData.user().id to seeded[3].id
        val activity = launchApp()
        waitFor("the first page") { activity.list.viewWithText(titles[24]) != null }
        assertEquals(20, activity.tracks.size)
        assertNull(activity.list.viewWithText(titles[4]))
        activity.scroll.scrollTo(0, activity.list.height)
        waitFor("the next page") { activity.list.viewWithText(titles[0]) != null }
        activity.screenRoot.tap("Топ 50")
        waitFor("the chart") { activity.activeSection == "popular" && activity.tracks.isNotEmpty() && !activity.isLoadingTracks }
        assertTrue(activity.tracks.indexOfFirst { it.id == seeded[3].id } < activity.tracks.indexOfFirst { it.id == seeded[2].id })
        assertFalse(activity.hasMoreTracks)
    }

    @Test
    fun m8CachedPageIsReloadedWhenTheServerChangedIt() {
        val artist = MusicData.user()
        MusicData.track(artist, "Старая·${artist.id}")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText("Старая·${artist.id}") != null }
        activity.screenRoot.tap("Топ 50")
        MusicData.track(artist, "Свежая·${artist.id}")
        // Back to «Новые»: the cached page shows at once, then its page_version no longer matches.
        activity.screenRoot.tap("Новые")
        assertTrue(activity.list.viewWithText("Старая·${artist.id}") != null)
        waitFor("the fresh page") { activity.list.viewWithText("Свежая·${artist.id}") != null }
    }

    @Test
    fun m9GenreFilterNarrowsTheFeed() {
        val artist = MusicData.user()
        MusicData.track(artist, "Джазовая·${artist.id}", genre = "Джаз")
        MusicData.track(artist, "Роковая·${artist.id}", genre = "Рок")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText("Роковая·${artist.id}") != null }
        tapView(activity.genreButton)
        waitFor("genres") { dialogRoot().viewWithText("Эмбиент") != null }
        dialogRoot().tap("Джаз")
        dialogRoot().tap("Применить")
        waitFor("the filtered feed") { activity.list.viewWithText("Джазовая·${artist.id}") != null }
        assertNull(activity.list.viewWithText("Роковая·${artist.id}"))
        assertTrue(activity.tracks.all { it.genre == "Джаз" })
        assertEquals("Жанры · 1", activity.genreButton.text.toString())
    }

    @Test
    fun m10SearchFindsArtistsAndTracks() {
        val artist = MusicData.user("Искомый${System.nanoTime() % 100000}")
        MusicData.track(artist, "Песня·${artist.id}")
        val activity = launchApp()
        tapView(activity.screenRoot.viewDescribed("Поиск")!!)
        activity.screenRoot.type("Треки и артисты", artist.displayName)
        activity.screenRoot.tap("Найти")
        waitFor("results") { activity.list.viewWithText("Песня·${artist.id}") != null }
        assertTrue(activity.list.viewWithText("Результаты по запросу «${artist.displayName}»") != null)
        assertTrue(activity.list.viewWithText(artist.displayName) != null)
    }

    @Test
    fun m11AuthorsListShowsArtistsWithTheirTrackCounts() {
        val artist = MusicData.user("Автор${System.nanoTime() % 100000}")
        MusicData.track(artist, "Раз·${artist.id}")
        MusicData.track(artist, "Два·${artist.id}")
        val activity = launchApp()
        activity.menu("Авторы")
        waitFor("authors") { activity.list.viewWithText(artist.displayName) != null }
        val row = activity.list.viewWithText(artist.displayName)!!.parent as View
        assertTrue(row.shownTexts().contains("Треков: 2"))
    }

    @Test
    fun m12TapPlaysTheListInBothPlayers() {
        val artist = MusicData.user("Певец")
        val first = MusicData.track(artist, "Первая·${artist.id}")
        MusicData.track(artist, "Вторая·${artist.id}")
        val activity = launchApp()
        waitFor("rows") { activity.list.viewWithText("Вторая·${artist.id}") != null }
        tapView(activity.row("Первая·${artist.id}"))
        val player = activity.controller!!
        waitFor("playing") { player.isPlaying }
        assertEquals(first.id.toString(), player.currentMediaItem!!.mediaId)
        assertTrue(player.mediaItemCount >= 2)
        val ui = activity.playerUi!!
        assertEquals(listOf("Первая·${artist.id}", "Певец", "❚❚", "⏭"), ui.miniPlayer.shownTexts())
        waitFor("the stream was fetched") { first.plays > 0 }
        tapView(ui.miniPlayer)
        assertTrue(ui.fullPlayer.shownTexts().containsAll(listOf("Первая·${artist.id}", "Певец", "Полный текст", "Ссылка")))
        tapView(ui.fullPlay)
        waitFor("paused") { !player.isPlaying }
        assertEquals("▶", ui.miniPlay.text.toString())
    }

    @Test
    fun m13QueueGoesOnWithTheFeedsNextPage() {
        val artist = MusicData.user()
        val titles = (1..22).map { "Очередь $it·${artist.id}" }
        titles.forEach { MusicData.track(artist, it) }
        val activity = launchApp()
        waitFor("the first page") { activity.list.viewWithText(titles[21]) != null && activity.tracks.size == 20 }
        tapView(activity.row(titles[2]))
        val player = activity.controller!!
        listen("the next page to play", 30_000) { player.currentMediaItem?.mediaMetadata?.title == titles[1] }
        assertTrue(player.mediaItemCount > 20)
        assertTrue(activity.list.viewWithText(titles[0]) != null)
    }

    @Test
    fun m14FavoriteFromTheRowShowsInFavorites() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Любимая·${artist.id}")
        val listener = MusicData.user("Слушатель")
        val activity = launchApp()
        activity.signIn(listener)
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("В избранное")!!)
        waitFor("saved") { (listener.id to track.id) in server.music.favorites }
        assertTrue(activity.card(track.title).shownTexts().contains("1"))
        activity.screenRoot.tap("Избранное")
        waitFor("favorites") { activity.activeSection == "favorites" && activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("Убрать из избранного")!!)
        waitFor("removed") { activity.list.viewWithText(track.title) == null }
        assertFalse((listener.id to track.id) in server.music.favorites)
    }

    @Test
    fun m15HideTrackFromItsMenu() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Лишняя·${artist.id}")
        val listener = MusicData.user("Слушатель")
        val activity = launchApp()
        activity.signIn(listener)
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("Меню трека")!!)
        dialogRoot().tap("Скрыть трек")
        assertTrue(dialogRoot().viewWithText("Скрыть «${track.title}»?") != null)
        dialogRoot().tapExact("Скрыть")
        waitFor("hidden") { activity.list.viewWithText(track.title) == null }
        assertTrue((listener.id to track.id) in server.music.hidden)
        activity.menu("Скрытые")
        waitFor("the hidden list") { activity.activeSection == "hidden" && activity.list.viewWithText(track.title) != null }
    }

    @Test
    fun m16LyricsSheetShowsAndCopiesTheText() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Со словами·${artist.id}", lyrics = "Первая строка\nВторая строка")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("Меню трека")!!)
        dialogRoot().tap("Текст песни")
        waitFor("lyrics") { dialogRoot().viewWithText("Вторая строка") != null }
        assertTrue(dialogRoot().viewWithText(server.music.lyricsRightsNotice) != null)
        tapView(dialogRoot().viewDescribed("Текст песни (.txt)")!!)
        assertEquals("Первая строка\nВторая строка", clipboardText(activity))
    }

    @Test
    fun m17CopyLinkGivesTheTracksPublicAddress() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Ссылочная·${artist.id}")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("Меню трека")!!)
        dialogRoot().tap("Скопировать ссылку")
        assertEquals("https://media.example/track.php?n=${track.publicNumber}", clipboardText(activity))
    }

    @Test
    fun m18ContinueListeningResumesWhereItStopped() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Длинная·${artist.id}", seconds = 30)
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.row(track.title))
        val player = activity.controller!!
        waitFor("playing") { player.isPlaying }
        tapView(activity.playerUi!!.miniPlayer)
        val seek = activity.playerUi!!.fullProgress.seekBar
        seek.progress = 12
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        listen("recorded", 15_000) { ContinueListeningStore.load(activity).any { it.track.id == track.id } }
        player.pause()
        activity.menu("Продолжить")
        val resume = activity.row(track.title)
        assertTrue((resume.parent as View).shownTexts().any { it.startsWith("С 0:1") })
        player.stop()
        tapView(resume)
        waitFor("resumed") { player.isPlaying && player.currentPosition >= 12_000 }
    }
}
