/*
 * Receives OkHttp WebSocket callbacks for the global chat notifier and posts each one to
 * ChatGlobalMessageNotifier.mainHandler, so shared notifier state is only touched there. Every
 * posted block first checks three things: the listener's generation still equals socketGeneration,
 * the callback's socket is the notifier's current socket, and the foreground runtime for
 * ownerAppUserId and runtimeGeneration is still current. A successful open resets the reconnect
 * counter, marks health up, subscribes and schedules credential rollover. A close or failure
 * clears the socket, marks health down and schedules a reconnect with the same identifiers.
 */
package ru.ralmeno.app

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Listener of the global chat notifier socket. Every callback is handled on the main thread
 * and ignored once the socket, its generation or the foreground runtime is no longer current.
 */
internal class OpenSocketListener(
    private val generation: Int,
    private val ownerAppUserId: Long,
    private val runtimeGeneration: Long,
    private val credential: ChatRealtimeCredential,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        ChatGlobalMessageNotifier.mainHandler.post {
            if (
                generation != ChatGlobalMessageNotifier.socketGeneration ||
                ChatGlobalMessageNotifier.socket !== webSocket ||
                !ChatGlobalMessageNotifier.isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)
            ) {
                // Only the open callback retires a stale socket; the other callbacks just drop
                // their work and return.
                ChatGlobalMessageNotifier.retireSocket(webSocket, "stale_global_chat_notifier")
                return@post
            }
            // Resetting the counter after a good open lets any later reconnect count its attempts
            // from zero again.
            ChatGlobalMessageNotifier.reconnectAttempts = 0
            ChatGlobalMessageNotifier.updateSocketHealth(true)
            ChatGlobalMessageNotifier.sendUserSubscribe(webSocket, credential)
            ChatGlobalMessageNotifier.scheduleCredentialRollover(ownerAppUserId, credential, generation, runtimeGeneration)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Both parses run on the socket's callback thread before posting, so only the results
        // cross to the main thread; a null result is skipped.
        val realtimeEvent = ChatRealtimeClient.parseEvent(text)
        val event = ChatGlobalMessageNotifier.parseEvent(text)
        ChatGlobalMessageNotifier.mainHandler.post {
            if (
                generation != ChatGlobalMessageNotifier.socketGeneration ||
                ChatGlobalMessageNotifier.socket !== webSocket ||
                !ChatGlobalMessageNotifier.isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)
            ) return@post
            event?.let { ChatGlobalMessageNotifier.handleIncomingEvent(it) }
            // Each listener runs inside runCatching, so one throwing listener does not stop the
            // others.
            realtimeEvent?.let { parsedEvent ->
                ChatGlobalMessageNotifier.realtimeEventListeners.forEach { listener ->
                    runCatching { listener.onRealtimeEvent(parsedEvent) }
                }
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ChatGlobalMessageNotifier.mainHandler.post {
            if (
                generation != ChatGlobalMessageNotifier.socketGeneration ||
                ChatGlobalMessageNotifier.socket !== webSocket ||
                !ChatGlobalMessageNotifier.isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)
            ) return@post
            // Once socket is null, further callbacks from this socket fail the identity check and
            // are ignored.
            ChatGlobalMessageNotifier.socket = null
            ChatGlobalMessageNotifier.updateSocketHealth(false)
            ChatGlobalMessageNotifier.scheduleReconnect(
                ownerAppUserId,
                generation,
                runtimeGeneration,
            )
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // This is logged on the callback thread before the currency check, so failures of stale
        // sockets are logged too.
        Log.w("ChatGlobalMessageNotifier", "Global chat notifier socket failed", t)
        ChatGlobalMessageNotifier.mainHandler.post {
            if (
                generation != ChatGlobalMessageNotifier.socketGeneration ||
                ChatGlobalMessageNotifier.socket !== webSocket ||
                !ChatGlobalMessageNotifier.isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)
            ) return@post
            ChatGlobalMessageNotifier.socket = null
            ChatGlobalMessageNotifier.updateSocketHealth(false)
            ChatGlobalMessageNotifier.scheduleReconnect(
                ownerAppUserId,
                generation,
                runtimeGeneration,
            )
        }
    }
}
