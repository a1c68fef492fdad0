/*
 * Drives the app from its start screen under Robolectric, against the backend stubs, through
 * radio, equalizer, local music, the about text, update checks and the site switch. Each test
 * launches the app, opens a screen from the menu and then waits for a visible text or a player
 * state, because loading and playback finish asynchronously. The radio and local-music tests read
 * the media controller's item, position and play state. The local-music tests write tone MP3s
 * under filesDir, expose the folder through TestFolderProvider and answer the app's folder picker
 * with that tree. The update and site tests change shared state and restore it in a finally block,
 * so tests that run later see the seeded values.
 */
package ru.ralmeno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** M41–M46: radio, equalizer, local music, about, app update and the site switch, from the start screen. */
@RunWith(RobolectricTestRunner::class)
class RadioLocalMoreJobsTest : MoreMusicJobTest() {

    @Test
    fun m41RadioShowsWhatIsOnAirAndPlaysTheStream() {
        // The track uploaded here supplies the title and author that the radio screen is expected
        // to show as on air.
        uploaded(account("Эфирный автор"), "Сейчас в эфире")
        val app = launchApp()
        app.menu("Радио в эфире")
        waitFor("now playing") { app.shows("Сейчас в эфире") }
        assertTrue(app.shows("Эфирный автор"))
        app.screenRoot.tap("Слушать эфир")
        val c = app.controller!!
        // Both conditions are needed: the current item must be the radio's own MEDIA_ID, not some
        // other track, and playWhenReady must be true, because an item can be set before play is
        // requested.
        waitFor("the stream") { c.currentMediaItem?.mediaId == RadioLiveScreenController.MEDIA_ID && c.playWhenReady }
        // This is the stream URL the stubs serve, so any change to it in the stubs breaks this
        // assertion.
        assertEquals("https://stream.radio.example/", c.currentMediaItem!!.localConfiguration!!.uri.toString())
        app.screenRoot.tap("Пауза")
        // The pause is confirmed on both sides: the controller no longer wants to play, and the
        // button label has turned back to the listen label.
        waitFor("paused") { !c.playWhenReady && app.shows("Слушать эфир") }
    }

    @Test
    fun m41NowPlayingIsPolledWhileTheStreamIsOff() {
        uploaded(account(), "Первый в эфире")
        val app = launchApp()
        app.menu("Радио в эфире")
        waitFor("now playing") { app.shows("Первый в эфире") }
        uploaded(account(), "Следующий в эфире")
        // Advancing the main looper by 31 seconds runs every delayed task due in that span, so the
        // screen's poll interval must be under 31 s for the new title to appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        waitFor("the next poll") { app.shows("Следующий в эфире") }
    }

    @Test
    fun m41SessionBringsTheNextTitleAndAnEndedStreamStartsAgain() {
        uploaded(account(), "Играет сейчас")
        val app = launchApp()
        app.menu("Радио в эфире")
        waitFor("now playing") { app.shows("Играет сейчас") }
        app.screenRoot.tap("Слушать эфир")
        waitFor("the stream") { app.controller!!.playWhenReady }
        uploaded(account("Новый голос"), "Следом в эфире")
        // This is the same 31-second jump, but with the stream playing. Here the new title and
        // author are expected to arrive through the session's metadata.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        waitFor("the session's metadata") { app.shows("Следом в эфире") && app.shows("Новый голос") }
        // The stubs' stream is a short file, so by now it has ended: its button starts it again.
        assertEquals(androidx.media3.common.Player.STATE_ENDED, app.controller!!.playbackState)
        // After STATE_ENDED, tapping the listen button must start the stream again. The test waits
        // for isPlaying, not just playWhenReady, together with the pause label.
        app.screenRoot.tap("Слушать эфир")
        waitFor("playing again") { app.controller!!.isPlaying && app.shows("Пауза") }
    }

    @Test
    fun m42EqualizerPresetOnThePlayersSession() {
        val app = launchApp()
        app.menu("Эквалайзер")
        // The equalizer opens as a dialog, so its views are looked up under dialogRoot and not
        // under the screen root.
        waitFor("the sheet") { dialogRoot().viewWithText("Пресет:") != null }
        assertTrue(dialogRoot().viewWithText("Настройки применяются сразу") != null)
        dialogRoot().tap("Rock")
        assertTrue(dialogRoot().viewWithText("Пресет: Rock") != null)
        dialogRoot().viewWithText("Вкл.")!!.performClick()
        // The preferences file name and keys tie the test to where the app stores the equalizer.
        // The preset is saved lower-case ("rock") although its button reads "Rock". The defaults
        // "" and false make a missing value fail the test.
        val saved = app.getSharedPreferences("grind_media_equalizer", 0)
        assertEquals("rock", saved.getString("preset", ""))
        assertTrue(saved.getBoolean("enabled", false))
    }

    @Test
    fun m43LocalMusicFromThePickedFolder() {
        val app = launchApp()
        val dir = File(app.filesDir, "Музыка").apply { mkdirs() }
        File(dir, "Ночной город.mp3").writeBytes(ru.ralmeno.stubs.Mp3.tone(2))
        File(dir, "Альбом").mkdirs()
        File(dir, "Альбом/Утро.mp3").writeBytes(ru.ralmeno.stubs.Mp3.tone(2))
        // The text file must be left out of the scan, as checked below. The nested folder checks
        // that the scan descends into subfolders.
        File(dir, "обложка.txt").writeText("не трек")
        val tree = TestFolderProvider.install(dir)
        app.menu("Моя музыка")
        // Opening the menu entry must start the system tree picker for a result. That intent is
        // then answered with the tree URI, as if the user had picked the folder.
        val picker = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("the scan") { app.shows("Утро") && app.shows("Ночной город") }
        assertFalse(app.shows("обложка"))
        app.screenRoot.tap("Утро")
        val c = app.controller!!
        // The local_uri extra is URI-encoded, so it is decoded before the path check. In encoded
        // form the Cyrillic path would not match.
        waitFor("local playback") { c.currentMediaItem?.mediaMetadata?.extras?.getString("local_uri")?.let(Uri::decode)?.endsWith("Альбом/Утро.mp3") == true }
        assertTrue(c.playWhenReady)
    }

    @Test
    fun m43OwnTitleAndTheSavedFolderOnReopening() {
        val app = launchApp()
        val dir = File(app.filesDir, "Папка").apply { mkdirs() }
        File(dir, "track01.mp3").writeBytes(ru.ralmeno.stubs.Mp3.tone(2))
        val tree = TestFolderProvider.install(dir)
        app.menu("Моя музыка")
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The list shows the file name without ".mp3", so "track01" is the row text before a title
        // of the user's own is set.
        waitFor("the scan") { app.shows("track01") }
        app.screenRoot.rowMenu("track01")
        dialogRoot().tap("Изменить название и исполнителя")
        dialogRoot().type("Название", "Летний вечер")
        dialogRoot().type("Исполнитель", "Я сам")
        dialogRoot().tap("Сохранить")
        waitFor("the own title") { app.shows("Летний вечер") }
        app.screenRoot.tap("‹ Назад")
        app.menu("Моя музыка")
        // On reopening, the app uses the saved folder, so the next started activity must not be
        // another tree-picker request.
        assertFalse(shadowOf(app).nextStartedActivityForResult.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
        app.screenRoot.tap("⟳")
        // After the rescan, the edited title and artist must still show. This means they are kept
        // apart from the files and applied again after scanning.
        waitFor("the rescan") { app.shows("Летний вечер") && app.shows("Я сам") }
    }

    @Test
    fun m43LocalPlaylistNarrowsTheList() {
        val app = launchApp()
        val dir = File(app.filesDir, "Сборник").apply { mkdirs() }
        listOf("Дождь", "Ветер").forEach { File(dir, "$it.mp3").writeBytes(ru.ralmeno.stubs.Mp3.tone(2)) }
        val tree = TestFolderProvider.install(dir)
        app.menu("Моя музыка")
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("the scan") { app.shows("Дождь") && app.shows("Ветер") }
        app.screenRoot.rowMenu("Дождь")
        dialogRoot().tap("Добавить в плейлист")
        dialogRoot().tap("Новый плейлист с этим треком")
        dialogRoot().type("Название плейлиста", "Непогода")
        dialogRoot().tap("Сохранить")
        app.screenRoot.tap("Плейлисты")
        dialogRoot().tap("Непогода")
        // Choosing the playlist narrows the list to its one track: the other file disappears while
        // the added one stays.
        waitFor("the playlist only") { !app.shows("Ветер") }
        assertTrue(app.shows("Дождь"))
    }

    @Test
    fun m43PausedLocalTrackResumesWhereItStopped() {
        val app = launchApp()
        val dir = File(app.filesDir, "Длинные").apply { mkdirs() }
        // An 8-second tone at 44100 Hz with 1152 samples per frame is 306 frames. That is long
        // enough to play past a second, pause, and still have audio left.
        File(dir, "Долгий.mp3").writeBytes(ru.ralmeno.stubs.Mp3.tone(8))
        val tree = TestFolderProvider.install(dir)
        app.menu("Моя музыка")
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("the scan") { app.shows("Долгий") }
        app.screenRoot.tap("Долгий")
        val c = app.controller!!
        waitFor("playing") { c.isPlaying }
        // The clock moves in steps and the player's thread catches up at its own pace, so the
        // controller's position can lag behind it by seconds here: wait for the position, not the time.
        waitFor("a second played") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); c.currentPosition > 1500 }
        // Where it stopped is the controller's position at the pause (the app keeps it then); read
        // later, the session's report of where the player thread stopped can be that lag ahead.
        var stoppedAt = 0L
        // The listener records the position at the moment isPlaying turns false, which is the
        // pause. A read taken later could run ahead because of the player-thread lag.
        c.addListener(object : androidx.media3.common.Player.Listener { override fun onIsPlayingChanged(playing: Boolean) { if (!playing) stoppedAt = c.currentPosition } })
        tapView(app.playerUi!!.miniPlay)
        waitFor("paused") { !c.isPlaying }
        // More than 1000 ms proves the pause came after real playback, so a restart from zero
        // would be told apart from a resume.
        assertTrue(stoppedAt > 1000)
        app.screenRoot.tap("Долгий")
        // The resumed position may be up to 500 ms short of the pause point to allow for lag. For
        // example, stoppedAt 1800 needs a position above 1300, while a restart from the start
        // would sit near 0.
        waitFor("resumed") { c.playWhenReady && c.currentPosition > stoppedAt - 500 }
    }

    @Test
    fun m44AboutShowsTheServersText() {
        val app = launchApp()
        app.menu("О нас")
        // The about text comes from the server and is shown in a dialog.
        waitFor("the text") { dialogRoot().viewWithText("Музыка и радио от независимых авторов") != null }
        assertTrue(dialogRoot().viewWithText("владеет правами на музыку") != null)
    }

    @Test
    fun m45CheckFromSettingsFindsTheLatestInstalled() {
        val app = launchApp()
        app.menu("Настройки")
        dialogRoot().tap("Проверить обновления")
        // With the stubs' seeded update data, a manual check from settings reports that the
        // installed version is the latest.
        waitFor("the answer") { app.shows("Установлена последняя версия") }
    }

    @Test
    fun m45NewerVersionIsOfferedOnStart() {
        val seeded = music.appUpdate
        // Adding to the seeded map overrides only these keys. Version code 2 is newer than the
        // installed one, so an offer appears at launch. The finally block puts the seeded map back
        // for other tests.
        music.appUpdate = seeded + mapOf("latest_version_code" to 2, "latest_version_name" to "2.0", "apk_url" to "https://media.example/app.apk")
        try {
            val app = launchApp()
            waitFor("the check on start") { dialogRoot().viewWithText("Доступно обновление 2.0") != null }
            assertTrue(dialogRoot().viewWithText("Позже") != null)
            dialogRoot().tap("ОБНОВИТЬ")
            // The update button starts an activity whose data is apk_url.
            assertEquals("https://media.example/app.apk", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            music.appUpdate = seeded
        }
    }

    @Test
    fun m45RequiredVersionCannotBePutOff() {
        val seeded = music.appUpdate
        // A min_supported_version_code of 2 marks the running version as outdated. The dialog then
        // has no "later" button and cannot be cancelled.
        music.appUpdate = seeded + mapOf("latest_version_code" to 3, "latest_version_name" to "3.0", "min_supported_version_code" to 2)
        try {
            launchApp()
            waitFor("the check on start") { dialogRoot().viewWithText("Эта версия приложения устарела") != null }
            assertTrue(dialogRoot().viewWithText("Позже") == null)
            // isCancelable false means the back key or a tap outside cannot dismiss the dialog.
            assertFalse(shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).isCancelable)
        } finally {
            music.appUpdate = seeded
        }
    }

    @Test
    fun m46SwitchToTheOtherSite() {
        uploaded(account(), "Трек на двух сайтах")
        val me = account()
        val app = signedInApp(me)
        try {
            tapView(app.screenRoot.exactText("DREAM")!!)
            // isNotEmpty is needed because all{} is true on an empty list. Every streamUrl
            // starting with the alt host shows the feed came from the other site.
            waitFor("the other site's feed") { app.tracks.isNotEmpty() && app.tracks.all { it.streamUrl.startsWith("https://alt.media.example/") } }
            assertEquals(SiteMode.DREAM, SiteModeManager.currentMode)
            assertTrue(app.shows("RADIO ALT"))
            // One account for both sites: the session goes on.
            waitFor("the session checked") { app.authUser?.id == me.id }
            // The token the client still holds resolves to the same user on the stubs server, so
            // the account carried over to the other site.
            assertEquals(me.id, server.accounts.userFor(ApiClient.currentAuthToken())?.id)
            tapView(app.screenRoot.viewDescribed("Меню")!!)
            assertTrue(app.overlay!!.viewWithText("Ивенты ALT") != null)
        } finally {
            // SiteModeManager is shared state, so it is reset to GRIND in finally to keep DREAM
            // from leaking into later tests.
            SiteModeManager.setSiteMode(SiteMode.GRIND)
        }
    }
}
