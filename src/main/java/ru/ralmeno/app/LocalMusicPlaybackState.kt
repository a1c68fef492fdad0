/*
 * Process-wide record of the current local track URI and whether it is playing, shared with
 * registered listeners. Changes reach observers on the main thread, and a new observer immediately
 * receives the current state on the caller's thread.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object LocalMusicPlaybackState {
    data class State(
        val uri: String?,
        val isPlaying: Boolean,
    )

    private val main = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<(State) -> Unit>()

    @Volatile
    private var state: State = State(uri = null, isPlaying = false)

    fun current(): State = state

    fun publish(uri: String?, isPlaying: Boolean) {
        // With no URI, playing is forced to false, and a publish equal to the current state
        // notifies no one.
        val next = State(uri = uri, isPlaying = uri != null && isPlaying)
        if (next == state) return
        state = next
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyObservers(next)
        } else {
            // A post from another thread delivers the snapshot taken here, which may already be
            // older than current().
            main.post { notifyObservers(next) }
        }
    }

    /**
     * remove matches by lambda identity, so callers must keep the instance they passed here.
     */
    fun observe(observer: (State) -> Unit) {
        observers += observer
        observer(state)
    }

    fun remove(observer: (State) -> Unit) {
        observers -= observer
    }

    /**
     * Удаляет всех наблюдателей; текущее [state] при этом не сбрасывается.
     */
    fun clearObservers() {
        observers.clear()
    }

    private fun notifyObservers(next: State) {
        // runCatching stops one throwing observer from blocking the rest, and its exception is
        // dropped. The copy-on-write set lets an observer remove itself during delivery.
        observers.forEach { observer ->
            runCatching { observer(next) }
        }
    }
}
