/*
 * Keeps the latest online-users snapshot for a single requested owner and sends each snapshot to
 * registered listeners on the main thread. begin and end set which owner is requested. publish
 * caches error-free snapshots for that owner and notifies the listeners. Realtime "user_presence"
 * events change the cached user list and publish it again. latest returns the cache only when the
 * owner matches, it has no error and it is no older than the given age.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object ChatOnlineUsersPresenceBridge {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ChatWeakListenerRegistry<Listener>()

    /**
     * Volatile, so a read on any thread sees the most recent write.
     */
    @Volatile
    private var requestedOwnerAppUserId: Long = 0L

    @Volatile
    private var latestSnapshot: Snapshot? = null

    @Volatile
    private var latestSnapshotAtMs: Long = 0L

    data class Snapshot(
        val ownerAppUserId: Long,
        val users: List<ChatLayerOnlineUser>,
        val truncated: Boolean,
        val onlineWindowSeconds: Int,
        val error: String = ""
    )

    fun interface Listener {
        fun onSnapshot(snapshot: Snapshot)
    }

    fun begin(ownerAppUserId: Long) {
        // Negative ids become 0, which means no owner is requested.
        requestedOwnerAppUserId = ownerAppUserId.coerceAtLeast(0L)
    }

    fun end(ownerAppUserId: Long) {
        // The owner is cleared only if it matches, so ending an older owner does not undo a newer
        // begin.
        if (ownerAppUserId > 0L && requestedOwnerAppUserId == ownerAppUserId) requestedOwnerAppUserId = 0L
    }

    fun shouldInclude(ownerAppUserId: Long): Boolean =
        ownerAppUserId > 0L && requestedOwnerAppUserId == ownerAppUserId

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun latest(ownerAppUserId: Long, maxAgeMs: Long): Snapshot? {
        val snapshot = latestSnapshot ?: return null
        if (snapshot.ownerAppUserId != ownerAppUserId || snapshot.error.isNotBlank()) return null
        val age = SystemClock.elapsedRealtime() - latestSnapshotAtMs
        // The age must fall between 0 and maxAgeMs, and a negative maxAgeMs counts as 0. For
        // example, with maxAgeMs 5000, a snapshot 6000ms old returns null.
        if (age !in 0L..maxAgeMs.coerceAtLeast(0L)) return null
        return snapshot
    }

    private val globalPresenceListener = ChatRealtimeClient.Listener { event ->
        if (event.type != "user_presence") return@Listener
        onUserPresence(event)
    }

    /**
     * The presence listener is registered when this object is first initialized. It is declared
     * above this block, so it is already set when registered.
     */
    init {
        ChatRealtimeClient.addGlobalListener(globalPresenceListener)
    }

    fun publish(snapshot: Snapshot) {
        // Calls from other threads are posted to the main thread, so cache writes and listener
        // calls happen there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { publish(snapshot) }
            return
        }
        if (!shouldInclude(snapshot.ownerAppUserId)) return
        // Error snapshots still reach the listeners but never replace the cache.
        if (snapshot.error.isBlank()) {
            latestSnapshot = snapshot
            latestSnapshotAtMs = SystemClock.elapsedRealtime()
        }
        // runCatching stops one failing listener from keeping the rest from being notified.
        listeners.snapshot().forEach { listener ->
            runCatching { listener.onSnapshot(snapshot) }
        }
    }

    fun onUserPresence(event: ChatRealtimeClient.Event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyUserPresence(event)
        } else {
            mainHandler.post { applyUserPresence(event) }
        }
    }

    private fun applyUserPresence(event: ChatRealtimeClient.Event) {
        val ownerId = requestedOwnerAppUserId
        val userId = event.userId
        if (ownerId <= 0L || userId <= 0L) return
        // With no cache yet, it starts from an empty, non-truncated snapshot with a 180-second
        // window.
        val current = latestSnapshot ?: Snapshot(ownerId, emptyList(), false, 180)
        // A cached snapshot for a different owner is left unchanged.
        if (current.ownerAppUserId != ownerId) return

        val nextUsers = current.users.toMutableList()
        val isOnline = event.status.equals("online", ignoreCase = true)
        val isOffline = event.status.equals("offline", ignoreCase = true)

        if (isOnline) {
            val existingIndex = nextUsers.indexOfFirst { it.userId == userId }
            val existing = nextUsers.getOrNull(existingIndex)
            // Blank event fields fall back to the existing entry, or to a placeholder name
            // containing the id. The admin flag stays true if either side has it.
            val updated = ChatLayerOnlineUser(
                userId = userId,
                username = event.username.ifBlank { existing?.username ?: "Пользователь $userId" },
                avatarUrl = event.avatarUrl.ifBlank { existing?.avatarUrl.orEmpty() },
                isChatAdmin = event.isChatAdmin || existing?.isChatAdmin == true
            )
            if (existingIndex >= 0) {
                nextUsers[existingIndex] = updated
            } else {
                // Newly online users are placed at the front of the list.
                nextUsers.add(0, updated)
            }
        } else if (isOffline) {
            nextUsers.removeAll { it.userId == userId }
        } else {
            // Any status other than online or offline changes nothing and publishes nothing.
            return
        }

        val updatedSnapshot = current.copy(users = nextUsers)
        publish(updatedSnapshot)
    }
}
