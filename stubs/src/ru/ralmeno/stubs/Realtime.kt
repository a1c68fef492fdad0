// A replacement of the app's backend for local runs and tests (stubs/): the chat's realtime socket
// at wss://realtime.example/ws. It takes the credential realtime_token.php issued (bearer ws token,
// room auth headers), the subscribe, ping and typing frames of ChatRealtimeClient, relays typing, and
// sends the events the app handles when the HTTP API changes state.
package ru.ralmeno.stubs

import java.time.Duration
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.util.ajax.JSON
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler

class Realtime(private val chat: Chat) {
    /** One open socket: its grant, the rooms it subscribed to, and whether it also takes global notifications (public: Jetty calls it). */
    inner class Peer(val grant: WsGrant) : Session.Listener.AutoDemanding {
        var session: Session? = null
        val rooms = HashSet<Long>()
        var global = false

        override fun onWebSocketOpen(session: Session) = synchronized(lock) {
            this.session = session
            val first = !connected(grant.userId)
            peers += this
            if (first) presence(grant.userId)
        }

        override fun onWebSocketText(message: String) = synchronized(lock) { receive(this, message) }

        override fun onWebSocketClose(statusCode: Int, reason: String?) = synchronized(lock) {
            if (peers.remove(this) && !connected(grant.userId)) presence(grant.userId)
        }
    }

    private val peers = ArrayList<Peer>()
    private val lock get() = chat.stubs.router.lock

    /** The upgrade handler in front of the router: /ws on the realtime host becomes a socket, the rest goes on. */
    fun upgrade(server: Server, context: ContextHandler): WebSocketUpgradeHandler = WebSocketUpgradeHandler.from(server, context) { container ->
        container.idleTimeout = Duration.ofMinutes(2)
        container.addMapping("/ws") { request, response, callback ->
            val onHost = chat.stubs.roles[Request.getServerName(request).lowercase()] == "realtime"
            val grant = synchronized(lock) { grant(request) }
            if (onHost && grant != null) Peer(grant) else null.also { Response.writeError(request, response, callback, if (onHost) 401 else 404) }
        }
    }

    private fun grant(request: ServerUpgradeRequest): WsGrant? {
        val grant = chat.grants[request.headers.get("Authorization").orEmpty().removePrefix("Bearer ").trim()] ?: return null
        val query = parseForm(request.httpURI.query.orEmpty())
        return grant.takeIf {
            it.expires > System.currentTimeMillis() / 1000 && query["user_id"] == it.userId.toString() &&
                request.headers.get("X-Grind-Room-Auth-Token") == it.roomToken
        }
    }

    private fun receive(peer: Peer, text: String) {
        val frame = runCatching { JSON().fromJSON(text) as Map<*, *> }.getOrNull() ?: return
        val user = chat.accounts.users[peer.grant.userId] ?: return
        val roomId = (frame["room_id"] as? Number)?.toLong() ?: 0L
        when (frame["type"]) {
            "subscribe" -> {
                if (frame["scope"] == "global_notifications") peer.global = true
                val asked = (frame["rooms"] as? Array<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() } + roomId
                // Only the rooms the credential was issued for.
                peer.rooms += asked.filter { it in peer.grant.rooms }
            }
            "typing" -> {
                val room = chat.rooms[roomId]?.takeIf { roomId in peer.rooms } ?: return
                emit(room, "typing", user.id) {
                    mapOf(
                        "room_id" to roomId, "room_chat_id" to ((frame["room_chat_id"] as? Number)?.toLong() ?: 0L),
                        "user_id" to user.id, "sender_id" to user.id, "username" to user.displayName, "sender_name" to user.displayName,
                        "is_typing" to (frame["is_typing"] == true),
                    )
                }
            }
            // "ping" frames only keep the socket alive; the open socket already counts as presence.
        }
    }

    fun connected(userId: Long) = peers.any { it.grant.userId == userId }

    /** Whether a socket of [userId] takes [roomId]'s events and the global notifications: both its subscribe frames arrived. */
    fun subscribed(userId: Long, roomId: Long) = synchronized(lock) { peers.any { it.grant.userId == userId && it.global && roomId in it.rooms } }

    private fun send(peer: Peer, event: String, fields: Map<String, Any?>) {
        peer.session?.sendText(JSON().toJSON(linkedMapOf<String, Any?>("type" to event, "event" to event) + fields), Callback.NOOP)
    }

    /**
     * Sends [event] to every socket subscribed to [room] except [sender]'s; message_new also goes to
     * the global-notification sockets of everyone who sees the room. [fields] is built per recipient.
     */
    fun emit(room: Room, event: String, sender: Long, fields: (User) -> Map<String, Any?>) {
        for (peer in peers) {
            val viewer = chat.accounts.users[peer.grant.userId] ?: continue
            if (viewer.id == sender || !chat.canSee(viewer, room)) continue
            if (room.id in peer.rooms || event == "message_new" && peer.global) send(peer, event, fields(viewer))
        }
    }

    /** room_update to everyone who sees [room] (its members, for a direct room just removed). */
    fun roomUpdate(room: Room) {
        for (peer in peers) {
            val viewer = chat.accounts.users[peer.grant.userId] ?: continue
            if (chat.canSee(viewer, room)) send(peer, "room_update", mapOf("room_id" to room.id))
        }
    }

    /** user_presence to everyone else when [userId] comes online or goes offline. */
    fun presence(userId: Long) {
        val user = chat.accounts.users[userId] ?: return
        val fields = mapOf(
            "user_id" to userId, "status" to if (chat.isOnline(userId)) "online" else "offline", "username" to user.displayName,
            "avatar_url" to chat.avatar(userId), "is_chat_admin" to user.isChatAdmin,
        )
        peers.filter { it.grant.userId != userId }.forEach { send(it, "user_presence", fields) }
    }
}
