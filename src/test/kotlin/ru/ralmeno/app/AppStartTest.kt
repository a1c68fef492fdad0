package ru.ralmeno.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (README): the stubs/ server comes up, Android's launcher entry starts the app,
 * and the first screen's texts are printed and drawn to target/screen-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartTest : AppJobTest() {
    @Test
    fun launcherOpensTheFirstScreen() {
        val activity = launchApp()
        val root = activity.window.decorView
        waitFor("the first feed page") { root.viewWithText("Треков пока нет") != null || activity.tracks.isNotEmpty() }
        val texts = root.shownTexts()
        println("SCREEN: " + texts.joinToString(" | "))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(texts.contains("Новые"))
    }
}

/**
 * Starts the app the way the launcher does: the activity named by the manifest's MAIN/LAUNCHER
 * entry, with PlaybackService bound (Robolectric does not bind an app's own services by itself).
 */
private var runningPlayback: org.robolectric.android.controller.ServiceController<PlaybackService>? = null

/** Base of the tests that launch the app: the playback service ends with the test that started it. */
abstract class AppJobTest {
    // media3 keeps sessions in a process-wide registry, so each test's session must give up its id.
    @org.junit.After
    fun stopPlayback() {
        runCatching { runningPlayback?.destroy() }
        runningPlayback = null
    }

    /**
     * Each test is a fresh process on a real device. Robolectric gives each test a new Application
     * and data folder but keeps the classes loaded, so the few singletons that keep the first
     * Application (and its deleted databases) are let go, as process death would.
     */
    @org.junit.Before
    fun freshProcess() {
        runCatching { ChatGlobalMessageNotifier.stop() }
        listOf(ChatDirectoryRepository::class.java, ChatContactsRepository::class.java, ChatOutgoingTextWriteAheadCoordinator::class.java)
            .forEach { holder -> holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
    }
}

fun launchApp(): MainActivity {
    TestBackend.stubs
    val app = RuntimeEnvironment.getApplication()
    // A second start in one test: the first session must give up its id first.
    runningPlayback?.destroy()
    val service = Robolectric.buildService(PlaybackService::class.java).create().also { runningPlayback = it }.get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PlaybackService::class.java),
        service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    )
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
}
