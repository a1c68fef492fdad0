package ru.ralmeno.app

import ru.ralmeno.stubs.Mp3
import ru.ralmeno.stubs.User

/** What the playlist, contest, radio, local-music and settings job tests (M30–M46) share. */
abstract class MoreMusicJobTest : AppJobTest() {
    protected val server get() = TestBackend.stubs
    protected val music get() = server.music

    protected fun account(name: String = "Слушатель"): User =
        server.accounts.create(TestBackend.newEmail(), "password123", name)

    /** The app started and signed in as [user] through the account sheet. */
    protected fun signedInApp(user: User = account()): MainActivity = launchApp().also { it.signIn(user) }

    /** A track another device uploaded: [contestId] 0 is a public one, else a contest entry. */
    protected fun uploaded(owner: User, title: String, contestId: Long = 0L): ru.ralmeno.stubs.Track = synchronized(server.router.lock) {
        ru.ralmeno.stubs.Track(music.nextId("track"), owner.id, server.files.put(Mp3.tone(3), "audio/mpeg"), 3, contestId).also {
            it.title = title
            it.genre = "Рок"
            it.lyrics = if (contestId != 0L) "Текст конкурсной песни" else ""
            it.isPublic = contestId == 0L
            music.tracks[it.id] = it
        }
    }

    protected fun playlistOf(owner: User, title: String, vararg tracks: ru.ralmeno.stubs.Track) = synchronized(server.router.lock) {
        ru.ralmeno.stubs.Playlist(music.nextId("playlist"), owner.id, title).also { p ->
            tracks.forEach { p.trackIds += it.id }
            music.playlists[p.id] = p
        }
    }

    /** Opens the top bar's menu and taps the entry titled [entry]. */
    protected fun MainActivity.menu(entry: String) {
        tapView(screenRoot.viewDescribed("Меню")!!)
        overlay!!.tap(entry)
    }

    protected fun MainActivity.shows(text: String) = screenRoot.viewWithText(text) != null
}

/** The shown text view whose whole text is [text] (where another label only contains it). */
fun android.view.View.exactText(text: String): android.widget.TextView? {
    if (visibility != android.view.View.VISIBLE) return null
    if (this is android.widget.TextView && this.text?.toString() == text) return this
    val group = this as? android.view.ViewGroup ?: return null
    for (i in 0 until group.childCount) group.getChildAt(i).exactText(text)?.let { return it }
    return null
}

/** Taps the «⋮» of the row that shows [title]. */
fun android.view.View.rowMenu(title: String, menu: String = "⋮") {
    var row: android.view.View = viewWithText(title) ?: throw AssertionError("no row \"$title\" among ${shownTexts()}")
    while (row.exactText(menu) == null) row = row.parent as android.view.View
    tapView(row.exactText(menu)!!)
}

/**
 * A folder the test made, answering the document-tree Uris of DocumentsContract as a storage
 * provider would. Robolectric has no DocumentsUI, and its ContentResolver calls the pre-O query
 * that DocumentsProvider refuses, so this is a plain provider for the tree, document and children Uris.
 */
class TestFolderProvider : android.content.ContentProvider() {
    companion object {
        private const val AUTHORITY = "ru.ralmeno.app.test.documents"
        private lateinit var root: java.io.File

        /** Registers the provider over [dir]; returns the tree Uri a folder picker would hand back. */
        fun install(dir: java.io.File): android.net.Uri {
            root = dir
            org.robolectric.Robolectric.buildContentProvider(TestFolderProvider::class.java).create(AUTHORITY)
            return android.provider.DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".")
        }
    }

    private fun file(uri: android.net.Uri) = java.io.File(root, android.provider.DocumentsContract.getDocumentId(uri)).normalize()

    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor {
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.sortedBy { it.name } else listOf(file(uri))
        return android.database.MatrixCursor(projection).apply {
            files.forEach { f ->
                newRow().add(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID, f.relativeTo(root).path.ifEmpty { "." })
                    .add(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME, f.name)
                    .add(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                        if (f.isDirectory) android.provider.DocumentsContract.Document.MIME_TYPE_DIR else "audio/mpeg")
                    .add(android.provider.DocumentsContract.Document.COLUMN_SIZE, f.length())
                    .add(android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED, f.lastModified())
            }
        }
    }

    override fun openFile(uri: android.net.Uri, mode: String) =
        android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri) = "audio/mpeg"
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
}
