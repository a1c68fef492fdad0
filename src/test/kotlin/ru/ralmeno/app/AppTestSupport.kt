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

/** Runs the main looper until [condition] holds, while IO threads do their work. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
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
