/*
 * Drives the music side of the app end to end under Robolectric. Each test seeds tracks, albums,
 * users and favourites through MusicData and the stubs server, launches the main activity with
 * launchApp, and then acts on it through taps, scrolls and the media controller. Assertions read
 * both the screen (view texts and content descriptions) and the server's own state, such as its
 * favourites and hidden sets. That way a test checks that an action reached the backend and that
 * the screen followed it. Loading and playback finish on other threads, so waits go through
 * waitFor or the longer listen. Most seeded titles carry the artist's id or a clock value, so rows
 * seeded by other tests never match.
 */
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
    /**
     * The getter runs on each access, so the tests always reach whatever stubs server TestBackend
     * holds at that moment.
     */
    private val server get() = TestBackend.stubs

    /**
     * Returns the text of the first item of the system clipboard's primary clip, or null when
     * there is no clip. The lyrics and link tests read what a menu action copied here.
     */
    private fun clipboardText(activity: MainActivity) =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun m8NewFeedPagesOnScrollAndTop50IsOnePage() {
        // Seeds 25 tracks by one artist: enough for a first page of 20 plus 5 more that only the
        // next page brings.
        val artist = MusicData.user()
        val titles = (1..25).map { "Лента $it·${artist.id}" }
        val seeded = titles.map { MusicData.track(artist, it) }
        // Adds two favourite pairs, each keyed by the id of a MusicData.user() call. This gives
        // seeded[3] favourites that the other 24 seeded tracks lack, so the chart should put it
        // first.
        server.music.favorites += MusicData.user().id to seeded[3].id
        server.music.favorites += MusicData.user().id to seeded[3].id
        val activity = launchApp()
        // The feed lists the newest first. With a page of 20, titles[24] down to titles[5] fill
        // the first page, and titles[4], the 21st, waits for the next one.
        waitFor("the first page") { activity.list.viewWithText(titles[24]) != null }
        assertEquals(20, activity.tracks.size)
        assertNull(activity.list.viewWithText(titles[4]))
        // Scrolling to the list's full height reaches its end, which asks for the next page.
        // titles[0], the oldest seeded track, only arrives on that page.
        activity.scroll.scrollTo(0, activity.list.height)
        waitFor("the next page") { activity.list.viewWithText(titles[0]) != null }
        activity.screenRoot.tap("Топ 50")
        // The most favoured first; one page of at most 50, with no paging after it.
        waitFor("the chart") { activity.activeSection == "popular" && activity.tracks.firstOrNull()?.id == seeded[3].id }
        // The chart is one page of at most 50. hasMoreTracks being false means scrolling will not
        // ask for another page.
        assertTrue(activity.tracks.size <= 50)
        assertFalse(activity.hasMoreTracks)
    }

    @Test
    fun m8CachedPageIsReloadedWhenTheServerChangedIt() {
        val artist = MusicData.user()
        // «Свежая» is seeded only after leaving «Новые», so the page cached for «Новые» lacks it.
        MusicData.track(artist, "Старая·${artist.id}")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText("Старая·${artist.id}") != null }
        activity.screenRoot.tap("Топ 50")
        MusicData.track(artist, "Свежая·${artist.id}")
        // Back to «Новые»: the cached page shows at once, then its page_version no longer matches.
        activity.screenRoot.tap("Новые")
        // Checked without waiting: the cached page must already be on screen the moment the
        // section switches back, before the refetch brings «Свежая».
        assertTrue(activity.list.viewWithText("Старая·${artist.id}") != null)
        waitFor("the fresh page") { activity.list.viewWithText("Свежая·${artist.id}") != null }
    }

    @Test
    fun m8FavoritesSignedOutAskToSignIn() {
        val activity = launchApp()
        activity.screenRoot.tap("Избранное")
        // The wait also requires loading to have finished, so the empty track list is checked
        // after the sign-in refusal rather than before any request.
        waitFor("the login sheet") { activity.activeSection == "favorites" && !activity.isLoadingTracks && dialogRoot().viewWithText("ВОЙТИ") != null }
        assertTrue(activity.tracks.isEmpty())
    }

    @Test
    fun m9GenreFilterNarrowsTheFeed() {
        val artist = MusicData.user()
        // Two tracks in different genres. The filter should keep only the «Джаз» one.
        MusicData.track(artist, "Джазовая·${artist.id}", genre = "Джаз")
        MusicData.track(artist, "Роковая·${artist.id}", genre = "Рок")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText("Роковая·${artist.id}") != null }
        tapView(activity.genreButton)
        // «Эмбиент» is waited for only as a sign that the genre list has loaded in the dialog.
        waitFor("genres") { dialogRoot().viewWithText("Эмбиент") != null }
        dialogRoot().tap("Джаз")
        dialogRoot().tap("Применить")
        waitFor("the filtered feed") { activity.list.viewWithText("Джазовая·${artist.id}") != null }
        assertNull(activity.list.viewWithText("Роковая·${artist.id}"))
        assertTrue(activity.tracks.all { it.genre == "Джаз" })
        // The button label counts the chosen genres: one genre picked gives «Жанры · 1».
        assertEquals("Жанры · 1", activity.genreButton.text.toString())
    }

    @Test
    fun m10SearchFindsArtistsAndTracks() {
        // The nanoTime suffix modulo 100000 makes the artist's name unlikely to match one seeded
        // by another test, so the results belong to this artist.
        val artist = MusicData.user("Искомый${System.nanoTime() % 100000}")
        MusicData.track(artist, "Песня·${artist.id}")
        val activity = launchApp()
        tapView(activity.screenRoot.viewDescribed("Поиск")!!)
        // A one-letter query is refused by the app itself with the minimum-length notice, which
        // the next wait looks for in the list.
        activity.screenRoot.type("Треки и артисты", "ж")
        activity.screenRoot.tap("Найти")
        waitFor("the local refusal") { activity.list.viewWithText("Введите минимум 2 символа") != null }
        // The search field is opened again for the second query, by its «Поиск» content
        // description.
        tapView(activity.screenRoot.viewDescribed("Поиск")!!)
        activity.screenRoot.type("Треки и артисты", artist.displayName)
        activity.screenRoot.tap("Найти")
        waitFor("results") { activity.list.viewWithText("Песня·${artist.id}") != null }
        assertTrue(activity.list.viewWithText("Результаты по запросу «${artist.displayName}»") != null)
        assertTrue(activity.list.viewWithText(artist.displayName) != null)
    }

    @Test
    fun m11AuthorsListShowsArtistsWithTheirTrackCounts() {
        // The suffix keeps this author's name apart from authors seeded by other tests.
        val artist = MusicData.user("Автор${System.nanoTime() % 100000}")
        MusicData.track(artist, "Раз·${artist.id}")
        MusicData.track(artist, "Два·${artist.id}")
        val activity = launchApp()
        activity.menu("Авторы")
        waitFor("authors") { activity.list.viewWithText(artist.displayName) != null }
        // The row is taken to be the parent of the name's view. Its texts include the track count,
        // 2 for the two tracks seeded above.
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
        // Tapping a row plays the whole list from that row, so the controller's queue should hold
        // at least both seeded tracks.
        tapView(activity.row("Первая·${artist.id}"))
        // The media controller and playerUi are read with !! because the tap has just started
        // playback.
        val player = activity.controller!!
        waitFor("playing") { player.isPlaying }
        assertEquals(first.id.toString(), player.currentMediaItem!!.mediaId)
        assertTrue(player.mediaItemCount >= 2)
        val ui = activity.playerUi!!
        // While playing, the mini player shows title, artist, the pause glyph and the next glyph,
        // in that order.
        assertEquals(listOf("Первая·${artist.id}", "Певец", "❚❚", "⏭"), ui.miniPlayer.shownTexts())
        // plays counts stream fetches on the stubs server, so a value above 0 shows that the audio
        // came from it.
        waitFor("the stream was fetched") { first.plays > 0 }
        tapView(ui.miniPlayer)
        assertTrue(ui.fullPlayer.shownTexts().containsAll(listOf("Первая·${artist.id}", "Певец", "0:02" /* the 3 s tone lasts 2.96 s */, "Полный текст", "Ссылка")))
        // fullPlay toggles playback. After the pause, the mini player's button shows the play
        // glyph.
        tapView(ui.fullPlay)
        waitFor("paused") { !player.isPlaying }
        assertEquals("▶", ui.miniPlay.text.toString())
    }

    @Test
    fun m12FullPlayerStarAndAvatarActOnThePlayingTrack() {
        val artist = MusicData.user("Звезда")
        val track = MusicData.track(artist, "Хит·${artist.id}")
        val listener = MusicData.user("Слушатель")
        val activity = launchApp()
        // The listener is a different user from the artist, so the favourite is stored under the
        // listener's id.
        activity.signIn(listener)
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.row(track.title))
        waitFor("playing") { activity.controller!!.isPlaying }
        val ui = activity.playerUi!!
        tapView(ui.miniPlayer)
        // The star in the full player acts on the playing track. The server should then hold the
        // pair (listener, track).
        tapView(ui.fullFavorite)
        waitFor("saved") { (listener.id to track.id) in server.music.favorites }
        // The feed card for the same track switches to its remove label, so the row follows a
        // change made in the full player.
        waitFor("the row follows") { activity.card(track.title).viewDescribed("Убрать из избранного") != null }
        // The author avatar opens the artist's profile, whose header counts one track and no
        // albums.
        tapView(ui.fullAuthor.frame)
        waitFor("the artist page") { activity.activeSection == "profile" && activity.list.viewWithText("Треков: 1 · альбомов: 0") != null }
        assertTrue(activity.list.viewWithText("Звезда") != null)
    }

    @Test
    fun m12BubbleLeadsBackToThePlayingRow() {
        val artist = MusicData.user()
        // Twenty tracks exactly fill the first page.
        val titles = (1..20).map { "Пузырь $it·${artist.id}" }
        titles.forEach { MusicData.track(artist, it) }
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(titles[19]) != null && activity.tracks.size == 20 }
        // titles[19] is the newest seeded track, the top row. Playing it and then scrolling to the
        // list's end puts the playing row off screen, which is what brings up the bubble.
        tapView(activity.row(titles[19]))
        waitFor("playing") { activity.controller!!.isPlaying }
        val bubble = activity.playerUi!!.bubble
        // The bubble stays hidden while the playing row is in view.
        assertEquals(View.GONE, bubble.visibility)
        activity.scroll.scrollTo(0, activity.list.height)
        waitFor("the bubble") { bubble.visibility == View.VISIBLE }
        tapView(bubble)
        // Smooth scrolling moves as frames are drawn: draw the screen as the display would.
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(activity.screenRoot.width, activity.screenRoot.height, android.graphics.Bitmap.Config.ARGB_8888))
        // Each check draws the whole screen onto the bitmap canvas. The wait ends once the scroll
        // sits at or above the row's top and the bubble has gone again.
        listen("back at the row", 5_000) {
            activity.screenRoot.draw(frame)
            activity.scroll.scrollY <= activity.card(titles[19]).top && bubble.visibility == View.GONE
        }
    }

    @Test
    fun m13AlbumThatEndsGoesOnWithOtherTracks() {
        val me = MusicData.user()
        // A track by another user exists besides the album's only track, so the queue has
        // something to go on with once the album ends.
        MusicData.track(MusicData.user(), "Чужой·${me.id}")
        val only = MusicData.track(me, "Единственный·${me.id}")
        MusicData.album(me, "Мини·${me.id}", only)
        val activity = launchApp()
        activity.signIn(me)
        tapView(activity.accountButton)
        dialogRoot().tap("Моя страница")
        waitFor("my page") { activity.list.viewWithText("Мини·${me.id}") != null }
        tapView(activity.list.viewWithText("Мини·${me.id}")!!)
        waitFor("the album") { activity.list.viewWithText("▶ Слушать альбом") != null }
        activity.list.tap("▶ Слушать альбом")
        val player = activity.controller!!
        // Waits up to 30 s for the queue to gain a second item and for that second item (index 1)
        // to be the one playing.
        listen("the next track after the album", 30_000) { player.mediaItemCount > 1 && player.currentMediaItemIndex == 1 && player.isPlaying }
        // The second item must not be the album's track repeated.
        assertTrue(player.currentMediaItem!!.mediaId != only.id.toString())
    }

    @Test
    fun m13QueueGoesOnWithTheFeedsNextPage() {
        val artist = MusicData.user()
        // 22 tracks: a full first page of 20 and 2 left for the second page.
        val titles = (1..22).map { "Очередь $it·${artist.id}" }
        titles.forEach { MusicData.track(artist, it) }
        val activity = launchApp()
        waitFor("the first page") { activity.list.viewWithText(titles[21]) != null && activity.tracks.size == 20 }
        // With titles[21] down to titles[2] on the first page, titles[2] is its last row. The next
        // track, titles[1], exists only on the second page, so the queue has to fetch that page.
        tapView(activity.row(titles[2]))
        val player = activity.controller!!
        listen("the next page to play", 30_000) { player.currentMediaItem?.mediaMetadata?.title == titles[1] }
        // More than 20 items means the next page's tracks were appended to the queue. The list on
        // screen received the same page.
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
        // Taps the heart on the feed card, found by its content description.
        tapView(activity.card(track.title).viewDescribed("В избранное")!!)
        waitFor("the row") { activity.card(track.title).viewDescribed("Убрать из избранного") != null }
        // The card's count shows 1, the listener's new favourite.
        assertTrue(activity.card(track.title).shownTexts().contains("1"))
        assertTrue((listener.id to track.id) in server.music.favorites)
        activity.screenRoot.tap("Избранное")
        waitFor("favorites") { activity.activeSection == "favorites" && activity.list.viewWithText(track.title) != null }
        // Removing the favourite from within «Избранное» should take the row off that list and the
        // pair off the server.
        tapView(activity.card(track.title).viewDescribed("Убрать из избранного")!!)
        waitFor("removed") { activity.list.viewWithText(track.title) == null }
        assertFalse((listener.id to track.id) in server.music.favorites)
        // That was the only favourite: the section says it is empty now.
        assertTrue(activity.list.viewWithText("В избранном пока пусто") != null)
    }

    @Test
    fun m14SessionRevokedElsewhereAsksToSignInAgain() {
        val track = MusicData.track(MusicData.user(), "Любимая·${System.nanoTime()}")
        val listener = MusicData.user("Слушатель")
        val activity = launchApp()
        activity.signIn(listener)
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        // Revokes the listener's sessions on the server under its router lock. The app still holds
        // its token, so the favourite tap below is the first call to meet the refusal.
        synchronized(server.router.lock) { server.accounts.revokeAll(listener) }
        tapView(activity.card(track.title).viewDescribed("В избранное")!!)
        waitFor("signed out") { activity.authUser == null && dialogRoot().viewWithText("ВОЙТИ") != null }
        // The stored token is empty after the refusal, and the heart stays enabled so it can be
        // tapped again after signing in.
        assertTrue(ApiClient.currentAuthToken().isEmpty())
        assertTrue(activity.card(track.title).viewDescribed("В избранное")!!.isEnabled)
    }

    @Test
    fun m15HideTrackFromItsMenu() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Лишняя·${artist.id}")
        val listener = MusicData.user("Слушатель")
        val activity = launchApp()
        activity.signIn(listener)
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        // Opens the track's menu, found by its content description.
        tapView(activity.card(track.title).viewDescribed("Меню трека")!!)
        dialogRoot().tap("Скрыть трек")
        assertTrue(dialogRoot().viewWithText("Скрыть «${track.title}»?") != null)
        // The dialog's question also begins with «Скрыть», so the confirm button is matched by its
        // exact text.
        dialogRoot().tapExact("Скрыть")
        waitFor("hidden") { activity.list.viewWithText(track.title) == null }
        // The server records the pair (listener, track) as hidden.
        assertTrue((listener.id to track.id) in server.music.hidden)
        activity.menu("Скрытые")
        waitFor("the hidden list") { activity.activeSection == "hidden" && activity.list.viewWithText(track.title) != null }
    }

    @Test
    fun m16LyricsSheetShowsAndCopiesTheText() {
        val artist = MusicData.user()
        // Two lines of lyrics with a line break, so the copy check below covers multi-line text.
        val track = MusicData.track(artist, "Со словами·${artist.id}", lyrics = "Первая строка\nВторая строка")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.card(track.title).viewDescribed("Меню трека")!!)
        dialogRoot().tap("Текст песни")
        waitFor("lyrics") { dialogRoot().viewWithText("Вторая строка") != null }
        // The sheet also shows the notice text the stubs server holds as lyricsRightsNotice.
        assertTrue(dialogRoot().viewWithText(server.music.lyricsRightsNotice) != null)
        // The copy button puts the whole text on the clipboard, line break included.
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
        // The copied link is built from the track's publicNumber.
        assertEquals("https://media.example/track.php?n=${track.publicNumber}", clipboardText(activity))
    }

    @Test
    fun m18ContinueListeningResumesWhereItStopped() {
        val artist = MusicData.user()
        // A 30-second track, so a seek to 12 s lands inside it.
        val track = MusicData.track(artist, "Длинная·${artist.id}", seconds = 30)
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.row(track.title))
        val player = activity.controller!!
        waitFor("playing") { player.isPlaying }
        tapView(activity.playerUi!!.miniPlayer)
        val seek = activity.playerUi!!.fullProgress.seekBar
        // Setting progress alone does not seek. Calling the listener's onStopTrackingTouch, as a
        // lifted finger would, does, and the time label then reads 0:12.
        seek.progress = 12
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals("0:12", activity.playerUi!!.fullProgress.currentTime.text.toString())
        // Polls for up to 15 s until the stored continue-listening list contains this track.
        listen("recorded", 15_000) { ContinueListeningStore.load(activity).any { it.track.id == track.id } }
        player.pause()
        activity.menu("Продолжить")
        val resume = activity.row(track.title)
        // The resume row says where it will start. «С 0:1» matches any position from 0:10 to 0:19,
        // since playback past 12 s may have moved it on.
        assertTrue((resume.parent as View).shownTexts().any { it.startsWith("С 0:1") })
        // The player is stopped, so the resume tap has to restart playback and seek rather than
        // carry on from where the player was.
        player.stop()
        tapView(resume)
        // A position of 12 000 ms or more shows that playback resumed from the recorded place
        // rather than from the start.
        waitFor("resumed") { player.isPlaying && player.currentPosition >= 12_000 }
    }

    @Test
    fun m18LongQueueComesBackAtTheSameTrackAfterARestart() {
        val artist = MusicData.user()
        val track = MusicData.track(artist, "Очередная·${artist.id}")
        val activity = launchApp()
        waitFor("the feed") { activity.list.viewWithText(track.title) != null }
        tapView(activity.row(track.title))
        val player = activity.controller!!
        waitFor("playing") { player.isPlaying }
        // 120 items with the 81st playing: the service keeps a window of 100 around it.
        val item = player.currentMediaItem!!
        // The playing item is cloned 120 times with ids q0 to q119, and playback starts at index
        // 80 from position 0.
        player.setMediaItems((0 until 120).map { item.buildUpon().setMediaId("q$it").build() }, 80, 0L)
        player.pause()
        waitFor("the queue in the service") { player.mediaItemCount == 120 && !player.isPlaying }
        // A second launch connects to the service again. Its restored current item must be q80,
        // the one that was playing.
        val restarted = launchApp()
        waitFor("restored") { restarted.controller?.currentMediaItem != null }
        assertEquals("q80", restarted.controller!!.currentMediaItem!!.mediaId)
    }
}
