/*
 * Drives the app under Robolectric against the in-process stub server to check playlists and the
 * contest end to end. Tests seed server state with account, uploaded and playlistOf under the
 * router's lock, sign in through the account sheet, and open screens from the top bar's menu. Each
 * step waits with waitFor until the screen catches up, then asserts both on the shown texts and on
 * the server's own collections, whose objects the tests hold directly. All tests share one contest
 * object, so a test that flips its finished or votingEnabled flag sets it back in a finally block,
 * and later tests still see an open contest.
 */
package ru.ralmeno.app

import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** M30–M40: playlists and the contest, from the launcher's screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class PlaylistContestJobsTest : MoreMusicJobTest() {

    @Test
    fun m30ListsOnlyMyPlaylists() {
        val me = account()
        val other = account()
        // The playlist holds another user's track, so «Треков: 1» counts tracks of any owner,
        // while the other user's own playlist must stay hidden.
        playlistOf(me, "Дорога", uploaded(other, "Песня в пути"))
        playlistOf(other, "Чужой плейлист")
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Дорога") }
        assertTrue(app.shows("Треков: 1"))
        assertFalse(app.shows("Чужой плейлист"))
    }

    @Test
    fun m30RevokedSessionLeadsToTheLoginSheet() {
        val me = account()
        val app = signedInApp(me)
        // Every session of the user is dropped on the server after sign-in, so the next authorised
        // request, opening playlists, is refused.
        synchronized(server.router.lock) { server.accounts.revokeAll(me) }
        app.menu("Плейлисты")
        // The refusal must end with the login sheet showing, with the signed-in user and the
        // stored token both cleared.
        waitFor("the login sheet") { org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing && dialogRoot().viewWithText("ВОЙТИ") != null }
        assertEquals(null, app.authUser)
        assertTrue(ApiClient.currentAuthToken().isEmpty())
    }

    @Test
    fun m31OpenPlaylistAndPlayIt() {
        val me = account()
        val first = uploaded(me, "Первая в плейлисте")
        val second = uploaded(me, "Вторая в плейлисте")
        // The playlist lists the second upload first, so playback starting on it shows that the
        // queue follows the playlist order, not the upload order.
        playlistOf(me, "Вечер", second, first)
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Вечер") }
        app.screenRoot.tap("Вечер")
        waitFor("its tracks") { app.shows("Первая в плейлисте") }
        app.screenRoot.tap("▶ Слушать плейлист")
        // Media ids are track ids as strings.
        waitFor("playback") { app.controller?.currentMediaItem?.mediaId == second.id.toString() }
        assertEquals(2, app.controller!!.mediaItemCount)
        assertEquals("Вечер", app.currentPlaybackPlaylist?.title)
    }

    @Test
    fun m31PlaylistStopsAtItsEndWithoutRadioWarmUp() {
        val me = account()
        // Another account's public track is in the feed, so a radio continuation would have
        // something to add; the queue must still hold only the one track.
        uploaded(account(), "Трек из ленты для радио")
        val only = uploaded(me, "Единственный")
        playlistOf(me, "Короткий", only)
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Короткий") }
        app.screenRoot.tap("Короткий")
        waitFor("its tracks") { app.shows("Единственный") }
        app.screenRoot.tap("▶ Слушать плейлист")
        val c = app.controller!!
        waitFor("playing") { c.isPlaying }
        // Ten one-second idles of the main looper run well past the 3 s tone that uploaded stores.
        repeat(10) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }
        // At the end the player must have stopped and gone back to position 0, not moved on.
        waitFor("stopped at the start") { !c.playWhenReady && c.currentPosition == 0L }
        assertEquals(1, c.mediaItemCount)
    }

    @Test
    fun m32AddTrackFromFeedToPlaylist() {
        val me = account()
        val track = uploaded(account(), "Трек для плейлиста")
        val playlist = playlistOf(me, "Копилка")
        val app = signedInApp(me)
        waitFor("the feed") { app.shows("Трек для плейлиста") }
        // rowMenu climbs from the title to the nearest ancestor holding «⋮» and taps it.
        app.screenRoot.rowMenu("Трек для плейлиста")
        dialogRoot().tap("Добавить в плейлист")
        // Each playlist is listed with its track count; «Копилка» is empty, so it shows «· 0».
        waitFor("the playlists") { dialogRoot().viewWithText("Копилка · 0") != null }
        dialogRoot().tap("Копилка")
        dialogRoot().tap("ДОБАВИТЬ")
        waitFor("added") { app.shows("Добавлено в плейлист") }
        // playlist is the server's stored object, so the added track shows up in its trackIds.
        assertEquals(listOf(track.id), playlist.trackIds)
    }

    @Test
    fun m33CreatePlaylistWithTheTrack() {
        val me = account()
        val track = uploaded(account(), "Трек в новый плейлист")
        val app = signedInApp(me)
        waitFor("the feed") { app.shows("Трек в новый плейлист") }
        app.screenRoot.rowMenu("Трек в новый плейлист")
        dialogRoot().tap("Добавить в плейлист")
        waitFor("the sheet") { dialogRoot().viewWithText("Плейлистов пока нет") != null }
        // With no playlists yet, typing a name and sending IME_ACTION_DONE from the field creates
        // the playlist and adds the track in one step.
        dialogRoot().fieldHinted("Новый плейлист: название")!!.apply { setText("Свежий") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("created") { app.shows("Плейлист создан, трек добавлен") }
        // single also checks that exactly one playlist of this user exists.
        val created = music.playlists.values.single { it.userId == me.id }
        assertEquals("Свежий", created.title)
        assertEquals(listOf(track.id), created.trackIds)
    }

    @Test
    fun m34RenamePlaylist() {
        val me = account()
        val playlist = playlistOf(me, "Старое имя")
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Старое имя") }
        app.screenRoot.rowMenu("Старое имя")
        dialogRoot().tap("Переименовать")
        dialogRoot().type("Название", "Новое имя")
        dialogRoot().tap("Сохранить")
        waitFor("renamed") { app.shows("Новое имя") }
        assertEquals("Новое имя", playlist.title)
    }

    @Test
    fun m35DeletePlaylist() {
        val me = account()
        val playlist = playlistOf(me, "Лишний")
        playlistOf(me, "Нужный")
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Лишний") }
        app.screenRoot.rowMenu("Лишний")
        dialogRoot().tap("Удалить плейлист")
        // exactText is needed because «Удалить плейлист» also contains «Удалить» and a match on
        // part of the text could tap it.
        tapView(dialogRoot().exactText("Удалить")!!)
        waitFor("deleted") { !app.shows("Лишний") }
        assertTrue(app.shows("Нужный"))
        assertFalse(playlist.id in music.playlists)
    }

    @Test
    fun m36RemoveTrackFromPlaylist() {
        val me = account()
        val stays = uploaded(me, "Остаётся")
        val goes = uploaded(me, "Уходит")
        val playlist = playlistOf(me, "Чистка", stays, goes)
        val app = signedInApp(me)
        app.menu("Плейлисты")
        waitFor("the list") { app.shows("Чистка") }
        app.screenRoot.tap("Чистка")
        waitFor("its tracks") { app.shows("Уходит") }
        app.screenRoot.rowMenu("Уходит")
        dialogRoot().tap("Убрать из плейлиста")
        waitFor("removed") { !app.shows("Уходит") }
        // The header count drops from 2 to 1.
        assertTrue(app.shows("Треков: 1"))
        assertEquals(listOf(stays.id), playlist.trackIds)
    }

    /**
     * The stub server's single contest; the !! fails the test at once if there is none.
     */
    private val contest get() = music.contest!!

    @Test
    fun m37ViewContestAnonymousThenResults() {
        // A non-zero contestId makes uploaded store a non-public entry with lyrics.
        uploaded(account("Автор Раз"), "Ранний трек", contest.id)
        val late = uploaded(account("Автор Два"), "Поздний трек", contest.id)
        val app = signedInApp()
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("Поздний трек") }
        assertTrue(app.shows("Голосование открыто"))
        // No place has been picked yet by this user.
        assertTrue(app.shows("Выбрано: 0 из 3"))
        // While the contest runs, authors are hidden.
        assertFalse(app.shows("Автор Раз"))
        val titles = app.screenRoot.shownTexts()
        // Row texts end with the title, so endsWith finds them; the earlier entry must be listed
        // above the later one.
        assertTrue(titles.indexOfFirst { it.endsWith("Ранний трек") } < titles.indexOfFirst { it.endsWith("Поздний трек") })
        synchronized(server.router.lock) {
            // Two votes of rank 1 for the later track; the results then show «очков: 6 · голосов:
            // 2», so each such vote counts 3 points.
            listOf(account("Голосующий"), account()).forEach { music.votes += ru.ralmeno.stubs.Vote(it.id, late.id, 1) }
            contest.finished = true
        }
        // The finally block reopens the shared contest even when an assertion fails, so later
        // tests see it running.
        try {
            app.menu("Мясорубка")
            waitFor("the results") { app.shows("Конкурс завершён") }
            assertTrue(app.shows("очков: 6 · голосов: 2"))
            // Once finished, the authors are named.
            assertTrue(app.shows("Автор Раз"))
            app.screenRoot.tap("Кто голосовал")
            assertTrue(dialogRoot().viewWithText("Голосующий") != null)
            // The winner line joins place, public number, title and author.
            assertTrue(dialogRoot().viewWithText("1 место · #${late.publicNumber} Поздний трек — Автор Два") != null)
        } finally {
            contest.finished = false
        }
    }

    @Test
    fun m37EntryPlaysAnonymouslyWhileTheContestRuns() {
        uploaded(account("Тайный автор"), "Анонимный трек", contest.id)
        val app = signedInApp()
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("Анонимный трек") }
        app.screenRoot.tap("Анонимный трек")
        val c = app.controller!!
        waitFor("playing") { c.currentMediaItem?.mediaMetadata?.title == "Анонимный трек" }
        // The player's metadata carries a fixed artist instead of the author's name.
        assertEquals(PlaybackService.ANONYMOUS_CONTEST_ARTIST, c.currentMediaItem!!.mediaMetadata.artist)
        assertFalse(app.shows("Тайный автор"))
        // The full player's avatar leads nowhere while the author is hidden.
        tapView(app.playerUi!!.miniPlayer)
        // Tapping the avatar must not open an artist page: the active section stays «contest».
        tapView(app.playerUi!!.fullAuthor.frame)
        assertEquals("contest", app.activeSection)
    }

    @Test
    fun m38VoteAndTakeTheVoteBack() {
        val entry = uploaded(account(), "Трек за голос", contest.id)
        val me = account()
        val app = signedInApp(me)
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("Трек за голос") }
        // Passing «2 место» as the menu makes rowMenu tap that place button on the entry's card
        // instead of «⋮».
        app.screenRoot.rowMenu("Трек за голос", "2 место")
        waitFor("the vote") { app.shows("Выбрано: 1 из 3") }
        assertEquals(2, music.votes.single { it.voterId == me.id }.rank)
        // Tapping the same place again takes the vote back, and the counter returns to 0.
        app.screenRoot.rowMenu("Трек за голос", "2 место")
        waitFor("taken back") { app.shows("Выбрано: 0 из 3") }
        assertTrue(music.votes.none { it.voterId == me.id && it.trackId == entry.id })
    }

    @Test
    fun m38VoteAfterVotingClosedIsRefusedAsSuch() {
        uploaded(account(), "Поздний голос", contest.id)
        val me = account()
        val app = signedInApp(me)
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("Поздний голос") }
        // Voting is closed after the screen loaded, so the place buttons are still shown and the
        // refusal has to come from the server.
        contest.votingEnabled = false
        try {
            app.screenRoot.rowMenu("Поздний голос", "1 место")
            waitFor("the refusal") { app.shows("Голосование закрыто") }
            assertTrue(music.votes.none { it.voterId == me.id })
        } finally {
            contest.votingEnabled = true
        }
    }

    @Test
    fun m39RateWithStarsAndSortByMyRatings() {
        uploaded(account(), "Без оценки", contest.id)
        val rated = uploaded(account(), "С оценкой", contest.id)
        val me = account()
        val app = signedInApp(me)
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("С оценкой") }
        var card: android.view.View = app.screenRoot.viewWithText("С оценкой")!!
        // Climbs from the title to the card that holds the «Оценка» label.
        while (card.exactText("Оценка") == null) card = card.parent as android.view.View
        // Taps child 4 of the row holding the label; the test expects that tap to store a rating
        // of 4.
        tapView((card.exactText("Оценка")!!.parent as android.view.ViewGroup).getChildAt(4))
        // Ratings are keyed by the (user id, track id) pair.
        waitFor("the rating") { music.ratings[me.id to rated.id] == 4 }
        app.screenRoot.tap("★ Мои оценки")
        // After sorting by my ratings, the first row starting with «#» must be the rated entry.
        assertTrue(app.screenRoot.shownTexts().first { it.startsWith("#") }.endsWith("С оценкой"))
    }

    @Test
    fun m40SubmitTrackToContest() {
        val me = account()
        val app = signedInApp(me)
        app.menu("Мясорубка")
        waitFor("the contest") { app.shows("Участвовать") }
        app.screenRoot.tap("Участвовать")
        dialogRoot().type("Название трека", "Мой конкурсный")
        dialogRoot().type("Текст песни", "Первая строка и вторая строка")
        dialogRoot().tap("Выбрать MP3")
        // answerPicker hands the file back as the system picker would.
        answerPicker(app, java.io.File(app.cacheDir, "song.mp3").apply { writeBytes(ru.ralmeno.stubs.Mp3.tone(3)) })
        dialogRoot().tap("Выбрать обложку")
        answerPicker(app, pngFile(app.cacheDir))
        dialogRoot().tap("Загрузить")
        // The own entry is marked «ваш трек».
        waitFor("the entry") { app.shows("Мой конкурсный") && app.shows("ваш трек") }
        val entry = music.tracks.values.single { it.userId == me.id }
        assertEquals(contest.id, entry.contestId)
        assertEquals("Первая строка и вторая строка", entry.lyrics)
    }
}
