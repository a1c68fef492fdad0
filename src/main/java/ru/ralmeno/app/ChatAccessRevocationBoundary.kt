package ru.ralmeno.app

import android.os.Handler
import android.os.Looper

/**
 * The one place every chat API client reports what the server said about access. Only a
 * terminal error (auth_required) revokes; a later successful reply clears the revocation, but
 * only when its request started after the last revoking report.
 */
internal object ChatAccessRevocationBoundary {
    fun interface Listener {
        fun onChatAccessRevoked(ownerAppUserId: Long, message: String)
    }

    private val state = ChatAccessRevocationState()
    private val listeners = ChatWeakListenerRegistry<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun capture(ownerAppUserId: Long): ChatAccessRevocationProbe = state.capture(ownerAppUserId)

    fun markAuthorized(probe: ChatAccessRevocationProbe?) {
        if (probe != null) state.markAuthorized(probe)
    }

    fun report(ownerAppUserId: Long, error: String) {
        if (!ChatAccessRevocationPolicy.isTerminal(error)) return
        // Listeners hear only the move into revoked, not every repeated report.
        if (!state.reportRevoked(ownerAppUserId)) return
        val message = ChatAccessRevocationPolicy.userMessage()
        mainHandler.post {
            listeners.snapshot().forEach { listener -> listener.onChatAccessRevoked(ownerAppUserId, message) }
        }
    }

    fun addListener(listener: Listener) = listeners.add(listener)

    fun removeListener(listener: Listener) = listeners.remove(listener)
}
