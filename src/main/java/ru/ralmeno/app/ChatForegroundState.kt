/*
 * Tracks whether the app is in the foreground, whether the chat layer is visible and which room
 * and chat it shows, and pushes a Snapshot of these to weakly registered listeners. Lifecycle code
 * calls the mark methods: resumes set state at once and cancel any pending background post. Pauses
 * post a delayed main-looper task that clears appInForeground only if foregroundGeneration is
 * unchanged when it runs. Fields are written under stateLock and are volatile where public, so
 * single reads stay current while snapshot() reads all four together.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.ranges.coerceAtLeast

object ChatForegroundState {
    fun interface Listener {
        fun onForegroundSnapshotChanged(snapshot: Snapshot)
    }

    data class Snapshot(
        val appInForeground: Boolean,
        val chatLayerVisible: Boolean,
        val activeRoomId: Long,
        val activeRoomChatId: Long,
    )

    /**
     * Grace period between a pause and going to background; a resume within 500 ms, such as
     * switching from the main layer to the chat layer, cancels the post so appInForeground never
     * drops to false.
     */
    private const val BACKGROUND_DELAY_MS = 500L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val stateLock = Any()
    private val listeners = ChatWeakListenerRegistry<Listener>()

    @Volatile
    var appInForeground: Boolean = false
        private set

    @Volatile
    var chatLayerVisible: Boolean = false
        private set

    /**
     * Bumped by every resume and every background scheduling and guarded by stateLock; a delayed
     * task captures its value and does nothing if it has moved on.
     */
    private var foregroundGeneration: Int = 0

    @Volatile
    var activeRoomId: Long = 0L
        private set

    @Volatile
    var activeRoomChatId: Long = 0L
        private set

    /**
     * Tag shared by all delayed background posts so removeCallbacksAndMessages cancels only those
     * and no other handler work.
     */
    private val BACKGROUND_TOKEN = Any()

    fun addListener(listener: Listener, emitCurrent: Boolean = true) {
        listeners.add(listener)
        if (emitCurrent) {
            // Delivers the current state right away; runCatching keeps a throwing listener from
            // breaking registration.
            runCatching { listener.onForegroundSnapshotChanged(snapshot()) }
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun markMainLayerResumed() {
        // Cancelled before the state change so an earlier pause cannot background the app after
        // this resume.
        mainHandler.removeCallbacksAndMessages(BACKGROUND_TOKEN)
        synchronized(stateLock) {
            foregroundGeneration += 1
            appInForeground = true
            // The main layer showing means the chat layer is not, so the room target is cleared
            // too.
            chatLayerVisible = false
            activeRoomId = 0L
            activeRoomChatId = 0L
        }
        notifyListeners()
    }

    fun markMainLayerPaused() {
        scheduleBackgroundIfNoLayerResumes()
    }

    fun markChatLayerResumed(roomId: Long = 0L, roomChatId: Long = 0L) {
        mainHandler.removeCallbacksAndMessages(BACKGROUND_TOKEN)
        synchronized(stateLock) {
            foregroundGeneration += 1
            appInForeground = true
            chatLayerVisible = true
            // Negative ids clamp to 0, the value meaning no active room, e.g. -5 becomes 0.
            activeRoomId = roomId.coerceAtLeast(0L)
            activeRoomChatId = roomChatId.coerceAtLeast(0L)
        }
        notifyListeners()
    }

    /**
     * Visibility clears and listeners hear it at once, but appInForeground stays true until the
     * delayed check runs.
     */
    fun markChatLayerPaused() {
        synchronized(stateLock) {
            chatLayerVisible = false
            activeRoomId = 0L
            activeRoomChatId = 0L
        }
        notifyListeners()
        scheduleBackgroundIfNoLayerResumes()
    }

    fun markChatLayerDestroyed() {
        synchronized(stateLock) {
            chatLayerVisible = false
            activeRoomId = 0L
            activeRoomChatId = 0L
        }
        notifyListeners()
        scheduleBackgroundIfNoLayerResumes()
    }

    fun updateActiveChatTarget(roomId: Long, roomChatId: Long) {
        synchronized(stateLock) {
            // With the chat layer hidden the target is cleared instead of set; return@synchronized
            // leaves only the lock block, so listeners are still notified below.
            if (!chatLayerVisible) {
                activeRoomId = 0L
                activeRoomChatId = 0L
                return@synchronized
            }
            activeRoomId = roomId.coerceAtLeast(0L)
            activeRoomChatId = roomChatId.coerceAtLeast(0L)
        }
        notifyListeners()
    }

    fun snapshot(): Snapshot =
        synchronized(stateLock) {
            Snapshot(
                appInForeground = appInForeground,
                chatLayerVisible = chatLayerVisible,
                activeRoomId = activeRoomId,
                activeRoomChatId = activeRoomChatId,
            )
        }

    fun shouldSuppressChatNotification(roomId: Long, roomChatId: Long): Boolean =
        ChatNotificationSuppressionPolicy.shouldSuppress(
            snapshot = snapshot(),
            incomingRoomId = roomId,
            incomingRoomChatId = roomChatId,
        )

    private fun notifyListeners() {
        // Taken once so every listener receives the same values even if state changes during
        // delivery.
        val current = snapshot()
        listeners.snapshot().forEach { listener ->
            runCatching { listener.onForegroundSnapshotChanged(current) }
        }
    }

    private fun scheduleBackgroundIfNoLayerResumes() {
        // Replaces any earlier pending post so only the latest pause can background the app.
        mainHandler.removeCallbacksAndMessages(BACKGROUND_TOKEN)
        val generation =
            synchronized(stateLock) {
                foregroundGeneration += 1
                foregroundGeneration
            }
        mainHandler.postAtTime(
            {
                val changed =
                    synchronized(stateLock) {
                        // Leaves the whole posted lambda without notifying when a resume or a
                        // newer schedule bumped the generation after this post.
                        if (generation != foregroundGeneration) return@postAtTime
                        val previous = appInForeground
                        appInForeground = false
                        // Listeners hear only a real foreground-to-background transition, not a
                        // repeat.
                        previous
                    }
                if (changed) {
                    notifyListeners()
                }
            },
            BACKGROUND_TOKEN,
            SystemClock.uptimeMillis() + BACKGROUND_DELAY_MS,
        )
    }
}
