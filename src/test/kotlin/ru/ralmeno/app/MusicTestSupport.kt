package ru.ralmeno.app

import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf
import ru.ralmeno.stubs.Mp3
import java.time.Duration
import ru.ralmeno.stubs.User

/** What the music job tests share: data the server holds, and the taps that sign in and open menus. */
object MusicData {
    private val server get() = TestBackend.stubs

    fun user(name: String = "Артист"): User = server.accounts.create(TestBackend.newEmail(), "password123", name)

    /** A public track of [owner], as if uploaded earlier (a 3 s tone the server can stream). */
    fun track(owner: User, title: String, genre: String = "Рок", lyrics: String = "", seconds: Int = 3): ru.ralmeno.stubs.Track {
        val music = server.music
        synchronized(server.router.lock) {
            val t = ru.ralmeno.stubs.Track(music.nextId("track"), owner.id, server.files.put(Mp3.tone(seconds), "audio/mpeg"), seconds)
            t.title = title
            t.genre = genre
            t.lyrics = lyrics
            music.tracks[t.id] = t
            return t
        }
    }

    /** An album of [owner] holding [tracks], as if made earlier. */
    fun album(owner: User, title: String, vararg tracks: ru.ralmeno.stubs.Track, isPublic: Boolean = true): ru.ralmeno.stubs.Album {
        val music = server.music
        synchronized(server.router.lock) {
            val a = ru.ralmeno.stubs.Album(music.nextId("album"), owner.id, 0L, title, isPublic)
            music.albums[a.id] = a
            tracks.forEach { it.albumId = a.id }
            return a
        }
    }

    /** An MP3 file on the device, as the system picker hands it over. */
    fun mp3File(dir: java.io.File, name: String = "song.mp3") = java.io.File(dir, name).apply { writeBytes(Mp3.tone(4)) }
}

fun MainActivity.signIn(user: User, password: String = "password123") {
    tapView(accountButton)
    dialogRoot().type("Email", user.email)
    dialogRoot().type("Пароль", password)
    dialogRoot().tap("ВОЙТИ")
    waitFor("login") { authUser?.id == user.id }
}

/** The main menu's entry [title]. */
fun MainActivity.menu(title: String) {
    tapView(screenRoot.viewDescribed("Меню")!!)
    overlay!!.tap(title)
}

/** The shown row of the track titled [title]. */
fun MainActivity.row(title: String) = list.viewWithText(title) ?: throw AssertionError("no row \"$title\" among ${list.shownTexts()}")

/** The card of the row titled [title]: the row view that holds its ★ and «⋮». */
fun MainActivity.card(title: String): View {
    var view: View = row(title)
    while (view.viewDescribed("Меню трека") == null) view = view.parent as View
    return view
}

/** Lets playback run in real time (the player's clock is the main looper's) until [condition] holds. */
fun listen(what: String, timeoutMs: Long, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for: $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }
}

/** Taps the shown view whose whole text is [text] (a button whose label is also part of a title). */
fun View.tapExact(text: String) {
    fun find(v: View): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is android.widget.TextView && v.text.toString() == text) return v
        val group = v as? android.view.ViewGroup ?: return null
        return (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    tapView(find(this) ?: throw AssertionError("no \"$text\" among ${shownTexts()}"))
}
