package ru.ralmeno.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import ru.ralmeno.stubs.Stubs
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the job tests share: one in-process stubs/ server for the whole JVM (the app's fixed hosts
 * reach it through surefire's hosts file and trust store), and waiting that lets the app's
 * coroutines finish while Robolectric keeps the main looper paused.
 */
object TestBackend {
    val stubs: Stubs by lazy { Stubs().start() }
    private val users = AtomicInteger()

    /** A fresh e-mail per call: the server outlives single tests, so no two tests share an account. */
    fun newEmail(name: String = "user"): String = "$name${users.incrementAndGet()}.${System.nanoTime()}@test.example"
}

/**
 * Runs the main looper until [condition] holds, while IO threads do their work. A condition that
 * cannot be read yet (no dialog shown so far) is not met yet.
 */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(condition).getOrDefault(false)) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for: $what")
        Thread.sleep(15)
    }
}

/** Every text the view tree shows, in drawing order. */
fun View.shownTexts(): List<String> {
    if (visibility != View.VISIBLE) return emptyList()
    val own = (this as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
    val children = (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).shownTexts() } }
    return listOfNotNull(own) + children.orEmpty()
}

/** The first shown view whose text contains [text]. */
fun View.viewWithText(text: String): TextView? {
    if (visibility != View.VISIBLE) return null
    if (this is TextView && this.text?.toString()?.contains(text) == true) return this
    val group = this as? ViewGroup ?: return null
    for (i in 0 until group.childCount) group.getChildAt(i).viewWithText(text)?.let { return it }
    return null
}

/**
 * Runs suspend app code off the main thread (the test runs on it, and the code may switch to
 * Dispatchers.Main), idling the main looper until it is done.
 */
fun <T> await(what: String, block: suspend () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching { kotlinx.coroutines.runBlocking { block() } } }.start()
    waitFor(what) { result != null }
    return result!!.getOrThrow()
}

/** The window of the dialog or sheet shown last. */
fun dialogRoot(): View = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

/** Taps the shown view whose text contains [text]; the clock moves past the double-tap guard first. */
fun View.tap(text: String) {
    val view = viewWithText(text) ?: throw AssertionError("no \"$text\" among ${shownTexts()}")
    tapView(view)
}

fun tapView(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
    // A label inside a row: the tap lands on the row that listens.
    var target: View = view
    while (!target.isClickable) target = target.parent as? View ?: throw AssertionError("not clickable: $view")
    check(target.performClick()) { "not clickable: $view" }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The shown view whose content description is [description] (icon buttons). */
fun View.viewDescribed(description: String): View? {
    if (visibility != View.VISIBLE) return null
    if (contentDescription?.toString() == description) return this
    val group = this as? ViewGroup ?: return null
    for (i in 0 until group.childCount) group.getChildAt(i).viewDescribed(description)?.let { return it }
    return null
}

/** Types into the shown field whose hint is [hint]. */
fun View.type(hint: String, value: String) {
    val field = fieldHinted(hint) ?: throw AssertionError("no field \"$hint\"")
    field.setText(value)
}

fun View.fieldHinted(hint: String): android.widget.EditText? {
    if (visibility != View.VISIBLE) return null
    if (this is android.widget.EditText && this.hint?.toString() == hint) return this
    val group = this as? ViewGroup ?: return null
    for (i in 0 until group.childCount) group.getChildAt(i).fieldHinted(hint)?.let { return it }
    return null
}

/** Answers the system file picker the activity opened last with [file]. */
fun answerPicker(activity: android.app.Activity, file: java.io.File) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was opened")
    shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A small real PNG, for covers and avatars. */
fun pngFile(dir: java.io.File, name: String = "picture.png"): java.io.File = java.io.File(dir, name).apply {
    outputStream().use { android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.MAGENTA) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}
