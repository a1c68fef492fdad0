/*
 * Keeps one realtime WebSocket per room config alive on the main thread: connect and reconnectNow
 * load a credential in a coroutine, open the socket, then subscribe and send periodic "ping"
 * activity frames. Frames are parsed on the OkHttp thread and delivered on mainHandler to the
 * constructor listener, the per-instance extra listeners and the companion's global registry.
 * Every socket and timer callback captures socketGeneration and checks it against the current
 * value, so bumping the counter in connect, reconnectNow, close or release turns earlier queued
 * work into no-ops. Closed or failed sockets go into a backoff reconnect, and an open socket is
 * reopened with a forced credential refresh when the credential's refresh delay elapses.
 * connectionState, its timestamp and the reconnect and heartbeat deadlines feed the health checks
 * that let a repeated connect keep a live session.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket callbacks arrive on OkHttp threads and touch state only inside runnables posted to
 * mainHandler. The isTransportAllowed predicate is consulted before almost every step, and an
 * exception from it counts as not allowed.
 */
class ChatRealtimeClient(
    private val listener: Listener,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val isTransportAllowed: () -> Boolean = { true }
) {


    companion object {
        const val GATEWAY_URL = "wss://realtime.example/ws"
        const val TAG = "ChatRealtimeClient"

        /**
         * Shared by every instance: each event delivered by any client also goes to these
         * listeners, after that client's own listeners.
         */
        internal val globalListeners = ChatWeakListenerRegistry<Listener>()

        /**
         * Indexed by reconnectAttempts capped at MAX_RECONNECT_ATTEMPT_FOR_DELAY: the first retry
         * waits 1.5 s, the second 3 s, and the sixth and every later one 21 s.
         */
        val RECONNECT_DELAYS_MS = longArrayOf(1_500L, 3_000L, 5_000L, 8_000L, 13_000L, 21_000L)

        // Upper bound for the reconnect attempt used to pick a delay.
        const val MAX_RECONNECT_ATTEMPT_FOR_DELAY = 5
        /**
         * WAITING_RECONNECT stays healthy this long past its deadline; a deadline at 10 000 ms
         * counts as healthy until 12 500 ms.
         */
        const val RECONNECT_DEADLINE_GRACE_MS = 2_500L
        /**
         * Interval between heartbeat pings, and also how far each ping moves the heartbeat
         * deadline forward.
         */
        const val ACTIVITY_HEARTBEAT_MS = 20_000L
        /**
         * An OPEN socket whose last ping set the deadline to 40 000 ms counts as healthy until 45
         * 000 ms.
         */
        const val HEARTBEAT_DEADLINE_GRACE_MS = 5_000L

        // How long a CONNECTING state still counts as a healthy session.
        const val CONNECTING_STALE_MS = 15_000L

        // Event types that are parsed and delivered to listeners.
        val RELEVANT_EVENTS = setOf(
            "message_new",
            "message_edit",
            "message_edited",
            "message_update",
            "message_updated",
            "message_delete",
            "message_deleted",
            "reaction",
            "reaction_changed",
            "room_update",
            "typing",
            "read",
            "read_status",
            "read_receipt",
            "message_status",
            "message_statuses",
            "media_displayed",
            "user_presence",
            "poll_update",
            "poll_updated"
        )

        /**
         * Numbers are truncated with toLong, and numeric strings are trimmed and parsed; anything
         * else becomes 0 and is skipped, as are negatives. Duplicates keep their first position,
         * so [3, "3", " 7 ", -1, "x"] yields [3, 7]. A missing or non-array key yields an empty
         * list.
         */
        private fun optLongList(payload: JSONObject, key: String): List<Long> {
            val array = payload.optJSONArray(key) ?: return emptyList()
            // Keeps at most 20 distinct positive ids.
            val ids = ArrayList<Long>(array.length())
            val seen = HashSet<Long>()
            for (i in 0 until array.length()) {
                val value = when (val raw = array.opt(i)) {
                    is Number -> raw.toLong()
                    is String -> raw.trim().toLongOrNull() ?: 0L
                    else -> 0L
                }
                if (value > 0L && seen.add(value)) {
                    ids += value
                    if (ids.size >= 20) break
                }
            }
            return ids
        }

        /**
         * The type comes from "event", falling back to "type" when blank. Each field is looked up
         * first in the payload object and then on the root, with 0, "" or an empty list when
         * neither has it.
         */
        internal fun parseEvent(text: String): Event? {
            // Called from the OkHttp listener thread; a malformed frame is
            // logged and dropped instead of throwing.
            return try {
            val root = JSONObject(text)
            val type = root.optString("event").ifBlank {
                root.optString("type")
            }.trim()
            // Unknown types, including a blank one, return null, so onMessage drops them before
            // anything is posted to the main thread.
            if (!RELEVANT_EVENTS.contains(type)) return null

            // Falls back to the root itself when there is neither "payload" nor "data", so flat
            // frames are read the same way.
            val payload = root.optJSONObject("payload")
                ?: root.optJSONObject("data")
                ?: root

            val rawStatus = payload.optString("status", root.optString("status", ""))
                .trim()
            // An explicit status string wins. Otherwise an online flag that is true in the
            // payload, or in the root when the payload lacks it, gives "online". A false online
            // flag present in either object gives "offline", and no flag gives "".
            val status = when {
                rawStatus.isNotEmpty() -> rawStatus
                payload.optBoolean("online", root.optBoolean("online", false)) -> "online"
                payload.has("online") && !payload.optBoolean("online", true) -> "offline"
                root.has("online") && !root.optBoolean("online", true) -> "offline"
                else -> ""
            }
            val avatarUrl = payload.optString(
                "avatar_url",
                root.optString("avatar_url", "")
            ).trim()
            // Tries payload is_chat_admin, then payload is_admin, then root is_chat_admin.
            val isChatAdmin = payload.optBoolean(
                "is_chat_admin",
                payload.optBoolean(
                    "is_admin",
                    root.optBoolean("is_chat_admin", false)
                )
            )
            // The poll object is taken from the payload first, then from the root.
            val poll = ChatNativeApiClient.parsePoll(
                payload.optJSONObject("poll")
                    ?: root.optJSONObject("poll")
            )
            // Order: payload poll_id, root poll_id, the parsed poll's id, then 0.
            val pollId = payload.optLong(
                "poll_id",
                root.optLong("poll_id", poll?.id ?: 0L)
            )
            // Order: payload text, content, message, then root text and root content, trimmed.
            val eventText = payload.optString(
                "text",
                payload.optString(
                    "content",
                    payload.optString("message", root.optString("text", root.optString("content", "")))
                )
            ).trim()

            // messageId tries payload message_id, payload id, root message_id, root id and then
            // the poll's message id. userId and username each try the sender key before the user
            // key, payload before root.
            Event(
                type = type,
                roomId = payload.optLong("room_id", root.optLong("room_id", 0L)),
                roomChatId = payload.optLong(
                    "room_chat_id",
                    root.optLong("room_chat_id", 0L)
                ),
                messageId = payload.optLong(
                    "message_id",
                    payload.optLong("id", root.optLong("message_id", root.optLong("id", poll?.messageId ?: 0L)))
                ),
                messageIds = optLongList(payload, "message_ids").ifEmpty {
                    // The root list is read only when the payload list comes out empty after
                    // filtering.
                    optLongList(root, "message_ids")
                },
                userId = payload.optLong(
                    "sender_id",
                    payload.optLong("user_id", root.optLong("sender_id", root.optLong("user_id", 0L)))
                ),
                targetUserId = payload.optLong(
                    "target_user_id",
                    root.optLong("target_user_id", 0L)
                ),
                replyToUserId = payload.optLong(
                    "reply_to_user_id",
                    root.optLong("reply_to_user_id", 0L)
                ),
                mentionUserIds = optLongList(payload, "mention_user_ids").ifEmpty {
                    // Same payload-then-root fallback as message_ids.
                    optLongList(root, "mention_user_ids")
                },
                username = payload.optString(
                    "username",
                    payload.optString("sender_name", root.optString("username", root.optString("sender_name", "")))
                ).trim(),
                isTyping = payload.optBoolean("is_typing", root.optBoolean("is_typing", false)),
                status = status,
                avatarUrl = avatarUrl,
                isChatAdmin = isChatAdmin,
                poll = poll,
                pollId = pollId,
                text = eventText
            )
        } catch (t: Throwable) {
            // Any failure, including non-JSON text, is logged and yields null. The frame is
            // dropped and the socket stays open.
            Log.w(TAG, "Realtime event parse failed", t)
            null
        }
        }

        fun addGlobalListener(listener: Listener) {
            globalListeners.add(listener)
        }

        fun removeGlobalListener(listener: Listener) {
            globalListeners.remove(listener)
        }
    }

    // Compared with == in connect and in every stale-callback check, so the credential takes part
    // in deciding whether a config is still the active one.
    data class Config(
        val roomId: Long,
        val roomChatId: Long,
        val credential: ChatRealtimeCredential
    ) {
        /**
         * These getters read through to the credential, so a refreshed credential changes them
         * without a new room.
         */
        val ownerAppUserId: Long get() = credential.ownerAppUserId
        val userId: Long get() = credential.userId
        val token: String get() = credential.token
    }

    // Every field except type, roomId and roomChatId has a default; parseEvent fills each one
    // explicitly with 0, "" or an empty list when it is absent.
    data class Event(
        val type: String,
        val roomId: Long,
        val roomChatId: Long,
        val messageId: Long = 0L,
        val messageIds: List<Long> = emptyList(),
        val userId: Long = 0L,
        val targetUserId: Long = 0L,
        val replyToUserId: Long = 0L,
        val mentionUserIds: List<Long> = emptyList(),
        val username: String = "",
        val isTyping: Boolean = false,
        val status: String = "",
        val avatarUrl: String = "",
        val isChatAdmin: Boolean = false,
        val poll: ChatNativeApiClient.Poll? = null,
        val pollId: Long = 0L,
        val text: String = ""
    )

    // Every change goes through markConnectionState, which also timestamps it for the CONNECTING
    // staleness check.
    private enum class ConnectionState {
        CLOSED,
        CONNECTING,
        OPEN,
        WAITING_RECONNECT
    }

    // Snapshot taken before the send. failure names the first unmet precondition,
    // "socket_rejected", or the class of a thrown exception.
    data class TypingSendResult(
        val accepted: Boolean,
        val transportAllowed: Boolean,
        val configPresent: Boolean,
        val configUsable: Boolean,
        val socketPresent: Boolean,
        val connectionState: String,
        val openHealthy: Boolean,
        val failure: String = ""
    )

    // Invoked on mainHandler's thread.
    fun interface Listener {
        fun onRealtimeEvent(event: Event)
    }

    private val client = ChatRealtimeHttpClient.instance
    // Main.immediate with a SupervisorJob so a failed credential job does not cancel the scope;
    // only release cancels it.
    private val credentialScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var webSocket: WebSocket? = null
    private var activeConfig: Config? = null
    // Set by close and release and cleared by connect and reconnectNow; while true, reconnects,
    // opens and credential results are ignored.
    private var manuallyClosed = false
    // Counts consecutive scheduled reconnects for the delay table; reset when a socket opens and
    // on connect or reconnectNow.
    private var reconnectAttempts = 0
    // Holds the one pending delayed reopen, either a backoff reconnect or a credential-boundary
    // refresh; scheduling either removes the other.
    private var reconnectRunnable: Runnable? = null
    // Elapsed-realtime time at which reconnectRunnable should fire, or 0 when none is pending;
    // used by isManagedSessionHealthy.
    private var reconnectDeadlineAtMs = 0L
    // Captured by every socket callback and scheduled runnable; incrementing it makes everything
    // queued earlier return without effect.
    private var socketGeneration = 0
    private var credentialRefreshJob: Job? = null
    // Reopens an OPEN socket when its credential needs a refresh; cleared on every socket
    // teardown.
    private var credentialRolloverRunnable: Runnable? = null
    private var activityHeartbeatRunnable: Runnable? = null
    // Deadline for the next ping; stays fixed when the heartbeat chain stops, so the open-health
    // check goes false after the grace.
    private var activityHeartbeatDeadlineAtMs = 0L
    private var connectionState = ConnectionState.CLOSED
    private var connectionStateChangedAtMs = SystemClock.elapsedRealtime()

    // Copy-on-write, so dispatch on the main thread can iterate while other threads add or remove
    // listeners.
    private val extraListeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        extraListeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        extraListeners.remove(listener)
    }

    fun connect(config: Config) {
        // A repeated connect for the same config keeps a healthy session.
        if (!isUsable(config) || !transportAllowed()) {
            close()
            return
        }
        // Keeps an OPEN, CONNECTING or WAITING_RECONNECT session for an equal config instead of
        // restarting it.
        if (activeConfig == config && isManagedSessionHealthy()) return
        // A pending reconnect for the old config must not fire after the switch.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        reconnectDeadlineAtMs = 0L
        // Invalidates callbacks queued for the previous socket.
        socketGeneration += 1
        // Runs after the generation bump so the old socket's close or failure callbacks are
        // discarded instead of scheduling a reconnect.
        closeSocketOnly()

        activeConfig = config
        manuallyClosed = false
        reconnectAttempts = 0
        markConnectionState(ConnectionState.CONNECTING)
        // Refreshes only when the credential itself says it needs to.
        openSocketWithFreshCredential(
            config = config,
            generation = socketGeneration,
            forceRefresh = config.credential.needsRefresh()
        )
    }

    // Also true while connecting or waiting for a reconnect; isTransportHealthyFor requires an
    // open socket.
    fun isConfiguredFor(roomId: Long, roomChatId: Long): Boolean {
        val config = activeConfig ?: return false
        return !manuallyClosed &&
            transportAllowed() &&
            config.roomId == roomId &&
            config.roomChatId == roomChatId &&
            isManagedSessionHealthy()
    }

    /**
     * Restarts the socket for the active config. When [roomId] is positive the
     * active config must match it, and also [roomChatId] when that is not negative.
     */
    fun reconnectNow(
        roomId: Long = 0L,
        roomChatId: Long = -1L,
        forceCredentialRefresh: Boolean = false
    ): Boolean {
        // Returns false without touching state when there is no config, it is unusable, the
        // transport is disallowed or the room filter fails. With config room 5 and chat 9,
        // reconnectNow(5) succeeds, while reconnectNow(5, 0) returns false.
        val config = activeConfig ?: return false
        if (!isUsable(config) || !transportAllowed()) return false
        if (roomId > 0L &&
            (config.roomId != roomId ||
                (roomChatId >= 0L && config.roomChatId != roomChatId))) {
            return false
        }
        // Same reset as connect, but it keeps the active config and can force a credential
        // refresh.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        reconnectDeadlineAtMs = 0L
        socketGeneration += 1
        closeSocketOnly()
        manuallyClosed = false
        reconnectAttempts = 0
        markConnectionState(ConnectionState.CONNECTING)
        openSocketWithFreshCredential(
            config = config,
            generation = socketGeneration,
            forceRefresh = forceCredentialRefresh || config.credential.needsRefresh()
        )
        return true
    }

    /** True only before the generation-bound heartbeat watchdog has expired. */
    fun isTransportHealthyFor(roomId: Long, roomChatId: Long): Boolean {
        val config = activeConfig ?: return false
        return !manuallyClosed &&
            transportAllowed() &&
            config.roomId == roomId &&
            config.roomChatId == roomChatId &&
            isOpenTransportHealthy()
    }

    // The preconditions are checked in the order transport, config, usability and socket, and the
    // first one that fails is the reported reason. The connection state is not checked, so a frame
    // can be handed to a socket that is still connecting.
    fun sendTyping(isTyping: Boolean, username: String = ""): TypingSendResult {
        val allowed = transportAllowed()
        val config = activeConfig
        val usable = config?.let(::isUsable) ?: false
        val socket = webSocket
        val state = connectionState.name
        // Reported with the result; it does not gate the send.
        val openHealthy = isOpenTransportHealthy()
        if (!allowed) {
            return typingSendResult(
                allowed,
                config,
                usable,
                socket,
                state,
                openHealthy,
                false,
                "transport_not_allowed"
            )
        }
        if (config == null) {
            return typingSendResult(
                allowed,
                config,
                usable,
                socket,
                state,
                openHealthy,
                false,
                "config_missing"
            )
        }
        if (!usable) {
            return typingSendResult(
                allowed,
                config,
                usable,
                socket,
                state,
                openHealthy,
                false,
                "config_unusable"
            )
        }
        if (socket == null) {
            return typingSendResult(
                allowed,
                config,
                usable,
                socket,
                state,
                openHealthy,
                false,
                "socket_missing"
            )
        }
        // The ids and the token are repeated under several key names. room_chat_id is sent only
        // when positive.
        val payload = JSONObject().apply {
            put("type", "typing")
            put("event", "typing")
            put("room_id", config.roomId)
            if (config.roomChatId > 0L) put("room_chat_id", config.roomChatId)
            put("user_id", config.userId)
            put("sender_id", config.userId)
            put("user_token", config.token)
            put("token", config.token)
            put("auth_token", config.token)
            put("username", username.trim())
            put("sender_name", username.trim())
            put("client", "android")
            put("is_typing", isTyping)
            put("ts", System.currentTimeMillis())
        }
        // send returning false is reported as socket_rejected. A thrown exception is reported by
        // its simple class name, or "send_exception" when that name is blank, as for anonymous
        // classes.
        return runCatching { socket.send(payload.toString()) }
            .fold(
            onSuccess = { accepted ->
                typingSendResult(
                    allowed,
                    config,
                    usable,
                    socket,
                    state,
                    openHealthy,
                    accepted,
                    failure = if (accepted) "" else "socket_rejected"
                )
            },
            onFailure = { throwable ->
                Log.w(TAG, "Realtime typing send failed", throwable)
                typingSendResult(
                    allowed,
                    config,
                    usable,
                    socket,
                    state,
                    openHealthy,
                    false,
                    throwable.javaClass.simpleName.ifBlank { "send_exception" }
                )
            }
        )
    }

    // Turns the config and socket into presence flags, so the result never exposes the token.
    private fun typingSendResult(
        allowed: Boolean,
        config: Config?,
        usable: Boolean,
        socket: WebSocket?,
        state: String,
        openHealthy: Boolean,
        accepted: Boolean,
        failure: String = ""
    ): TypingSendResult {
        return TypingSendResult(
            accepted = accepted,
            transportAllowed = allowed,
            configPresent = config != null,
            configUsable = usable,
            socketPresent = socket != null,
            connectionState = state,
            openHealthy = openHealthy,
            failure = failure
        )
    }

    // Leaves the instance reusable through connect; because activeConfig becomes null,
    // reconnectNow returns false until then.
    fun close() {
        manuallyClosed = true
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        reconnectDeadlineAtMs = 0L
        // Invalidates an in-flight credential load whose result is posted even if cancelling its
        // job does not stop it first.
        credentialRefreshRequestToken += 1L
        credentialRefreshJob?.cancel()
        credentialRefreshJob = null
        credentialRolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        credentialRolloverRunnable = null
        activityHeartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        activityHeartbeatRunnable = null
        activityHeartbeatDeadlineAtMs = 0L
        activeConfig = null
        socketGeneration += 1
        // Cancels the socket without a close handshake, since forceCancel defaults to true.
        closeSocketOnly()
        reconnectAttempts = 0
        markConnectionState(ConnectionState.CLOSED)
    }

    /**
     * Permanent teardown: like [close], but also cancels the socket without a
     * close handshake and cancels the credential scope.
     */
    fun release() {
        manuallyClosed = true
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        reconnectDeadlineAtMs = 0L
        credentialRefreshRequestToken += 1L
        credentialRefreshJob?.cancel()
        credentialRefreshJob = null
        credentialRolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        credentialRolloverRunnable = null
        activityHeartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        activityHeartbeatRunnable = null
        activityHeartbeatDeadlineAtMs = 0L
        activeConfig = null
        // Advance so queued socket callbacks are ignored.
        socketGeneration += 1
        // Called directly because closeSocketOnly, which normally announces the close, is not used
        // here.
        announceSharedTransportClosed()
        val socket = webSocket
        webSocket = null
        runCatching { socket?.cancel() }
        reconnectAttempts = 0
        markConnectionState(ConnectionState.CLOSED)
        credentialScope.cancel()
    }

    // Exceptions from building the request or creating the socket go into the backoff instead of
    // reaching the main-thread caller.
    private fun openSocketSafely(config: Config, generation: Int) {
        try {
            openSocket(config, generation)
        } catch (error: Exception) {
            Log.w(TAG, "Realtime socket did not start", error)
            scheduleReconnectIfNeeded(generation)
        }
    }

    // Opening depends on ChatRealtimeHandshake.buildRequest; a null request is logged and retried
    // through the backoff.
    private fun openSocket(config: Config, generation: Int) {
        val request = ChatRealtimeHandshake.buildRequest(
            GATEWAY_URL,
            config.credential,
            config.roomId,
            config.roomChatId
        )
            .let { handshakeRequest ->
                if (handshakeRequest == null) {
                    Log.w(TAG, "Realtime handshake request build returned null; scheduling reconnect")
                    scheduleReconnectIfNeeded(generation)
                    // This return inside the inline let leaves openSocket itself, so no socket is
                    // created.
                    return
                }
                handshakeRequest
            }

        // Assigned before any callback can run on the main thread, so each callback can compare
        // its own socket with the current one to detect replacement.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                mainHandler.post {
                    // A socket that opens after being superseded, closed or disallowed is closed
                    // with code 1000 and otherwise ignored.
                    if (
                        generation != socketGeneration ||
                        manuallyClosed ||
                        !transportAllowed() ||
                        activeConfig != config ||
                        this@ChatRealtimeClient.webSocket != webSocket
                    ) {
                        runCatching { webSocket.close(1000, "stale_chat_realtime_socket") }
                        return@post
                    }
                    // Resets the backoff so the next failure waits 1.5 s again.
                    reconnectAttempts = 0
                    markConnectionState(ConnectionState.OPEN)
                    ChatTransportEvidence.reportChatServiceSuccess("realtime_open")
                    // Subscribe first, then an immediate ping; the heartbeat sends the next ping
                    // ACTIVITY_HEARTBEAT_MS later.
                    sendSubscribe(webSocket, config)
                    sendActivityState(webSocket, config, "ping")
                    announceSharedTransportOpen(config)
                    startActivityHeartbeat(generation)
                    // Arms the reopen for when the current credential reaches its refresh delay.
                    scheduleCredentialRollover(config, generation)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Parsed on the OkHttp thread, so frames of other types never reach the main
                // thread.
                val event = parseEvent(text) ?: return
                mainHandler.post {
                    if (
                        generation != socketGeneration ||
                        !transportAllowed() ||
                        this@ChatRealtimeClient.webSocket != webSocket
                    ) {
                        return@post
                    }
                    ChatGlobalMessageNotifier.playIfIncomingRealtime(event)
                    // The constructor listener is called first and outside runCatching; each extra
                    // and global listener call is wrapped, so one failing listener does not stop
                    // the rest.
                    listener.onRealtimeEvent(event)
                    extraListeners.forEach { l ->
                        runCatching { l.onRealtimeEvent(event) }
                    }
                    globalListeners.snapshot().forEach { l ->
                        runCatching { l.onRealtimeEvent(event) }
                    }
                }
            }

            // Only closes of the current socket trigger a reconnect; sockets this class closes
            // itself are already replaced or nulled and fail the identity check.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mainHandler.post {
                    if (
                        generation != socketGeneration ||
                        manuallyClosed ||
                        !transportAllowed() ||
                        this@ChatRealtimeClient.webSocket != webSocket
                    ) {
                        return@post
                    }
                    announceSharedTransportClosed()
                    scheduleReconnectIfNeeded(generation)
                }
            }

            // Logged on the OkHttp thread before the staleness check, so failures of superseded
            // sockets are logged too.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Realtime socket failed", t)
                mainHandler.post {
                    if (
                        generation != socketGeneration ||
                        manuallyClosed ||
                        !transportAllowed() ||
                        this@ChatRealtimeClient.webSocket != webSocket
                    ) {
                        return@post
                    }
                    // Announces the close before the backoff so the notifier knows the transport
                    // is down while waiting.
                    announceSharedTransportClosed()
                    scheduleReconnectIfNeeded(generation)
                }
            }
        })
    }

    // Incremented for every credential load and by close and release; a load result is applied
    // only while it still equals the token captured at launch.
    private var credentialRefreshRequestToken = 0L

    private fun openSocketWithFreshCredential(
        config: Config,
        generation: Int,
        forceRefresh: Boolean
    ) {
        // Same staleness guard as the socket callbacks, so a superseded config starts no load.
        if (generation != socketGeneration || manuallyClosed || !transportAllowed() || activeConfig != config) {
            return
        }
        // Only one credential load runs at a time; the newer request replaces the older job.
        credentialRefreshJob?.cancel()
        credentialRefreshRequestToken += 1L
        val requestToken = credentialRefreshRequestToken
        // The lambdas give the launcher read and write access to credentialRefreshJob and a view
        // of manuallyClosed.
        launchIdentityTrackedMainJob(
            credentialScope,
            mainHandler,
            { credentialRefreshJob },
            { credentialRefreshJob = it },
            { manuallyClosed }
        ) {
            // Runs inside the launched job; the result is applied only after being posted back to
            // mainHandler.
            val result = ChatRealtimeCredentialManager.load(config.ownerAppUserId, forceRefresh)
            mainHandler.post {
                // A newer request, a newer generation, a close, a disallowed transport or a
                // changed config all discard this result.
                if (
                    requestToken != credentialRefreshRequestToken ||
                    generation != socketGeneration ||
                    manuallyClosed ||
                    !transportAllowed() ||
                    activeConfig != config
                ) {
                    return@post
                }
                val credential = result.credential
                if (result.ok && credential != null) {
                    // From here callbacks compare against freshConfig, so a later connect with the
                    // pre-refresh config will not equal the active one unless the credential
                    // compares equal.
                    val freshConfig = config.copy(credential = credential)
                    activeConfig = freshConfig
                    // A credential that cannot open a socket yet is retried at
                    // its refresh boundary.
                    if (credential.canOpenSocket()) {
                        // Cancels any socket still attached before opening the new one.
                        closeSocketOnly()
                        markConnectionState(ConnectionState.CONNECTING)
                        openSocketSafely(freshConfig, generation)
                    } else {
                        scheduleCredentialRefreshAtBoundary(freshConfig, generation)
                    }
                } else {
                    // A failed load or a missing credential goes into the same backoff as a socket
                    // failure.
                    scheduleReconnectIfNeeded(generation)
                }
            }
        }
    }

    // Uses the reconnectRunnable slot and WAITING_RECONNECT, so the health check treats it like a
    // backoff. It does not advance reconnectAttempts.
    private fun scheduleCredentialRefreshAtBoundary(config: Config, generation: Int) {
        if (generation != socketGeneration || manuallyClosed || !transportAllowed() || activeConfig != config) return
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        val delayMs = config.credential.nextRefreshDelayMs()
        // Rechecks staleness when it fires, since close or a newer connect may have happened
        // during the delay.
        val runnable = Runnable reconnect@{
            reconnectRunnable = null
            reconnectDeadlineAtMs = 0L
            if (generation != socketGeneration || manuallyClosed || !transportAllowed() || activeConfig != config) {
                return@reconnect
            }
            markConnectionState(ConnectionState.CONNECTING)
            // Forces a refresh because the credential was not yet able to open a socket.
            openSocketWithFreshCredential(config, generation = generation, forceRefresh = true)
        }
        reconnectRunnable = runnable
        reconnectDeadlineAtMs = SystemClock.elapsedRealtime() + delayMs
        markConnectionState(ConnectionState.WAITING_RECONNECT)
        mainHandler.postDelayed(runnable, delayMs)
    }

    // Not part of the health checks. closeSocketOnly and scheduleReconnectIfNeeded remove it, so
    // it only fires for a socket that is still up.
    private fun scheduleCredentialRollover(config: Config, generation: Int) {
        credentialRolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        val delayMs = config.credential.nextRefreshDelayMs()
        val runnable = Runnable rollover@{
            credentialRolloverRunnable = null
            if (generation != socketGeneration || manuallyClosed || !transportAllowed() || activeConfig != config) {
                return@rollover
            }
            // Tears down the working socket before reopening with the refreshed credential; the
            // new load bumps the request token.
            closeSocketOnly()
            markConnectionState(ConnectionState.CONNECTING)
            openSocketWithFreshCredential(config, generation, forceRefresh = true)
        }
        credentialRolloverRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    // A superseded generation, a manual close or a disallowed transport schedules nothing, and
    // neither does a missing or unusable config.
    private fun scheduleReconnectIfNeeded(generation: Int) {
        try {
            if (generation != socketGeneration || manuallyClosed || !transportAllowed()) return
            // The socket is down, so a pending credential rollover for it is dropped.
            credentialRolloverRunnable?.let { mainHandler.removeCallbacks(it) }
            credentialRolloverRunnable = null
            val config = activeConfig ?: return
            if (!isUsable(config)) return

            reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
            // The delay is picked before incrementing: attempts 0 gives 1500 ms, 3 gives 8000 ms,
            // and 9 is capped to 5 and gives 21 000 ms. coerceIn also keeps the index inside the
            // table.
            val fallbackIndex = reconnectAttempts.coerceAtMost(MAX_RECONNECT_ATTEMPT_FOR_DELAY)
            val delayMs = RECONNECT_DELAYS_MS[fallbackIndex.coerceIn(0, RECONNECT_DELAYS_MS.lastIndex)]
            reconnectAttempts += 1

            val runnable = Runnable reconnect@{
                reconnectRunnable = null
                reconnectDeadlineAtMs = 0L
                // The same staleness checks are repeated when the runnable fires, including that
                // the config is still the captured one.
                if (manuallyClosed || !transportAllowed() || generation != socketGeneration || activeConfig != config) return@reconnect

                // Cancels any socket left over from a failed start before reopening.
                closeSocketOnly()
                markConnectionState(ConnectionState.CONNECTING)
                openSocketWithFreshCredential(
                    config = config,
                    generation = generation,
                    forceRefresh = config.credential.needsRefresh()
                )
            }
            reconnectRunnable = runnable
            reconnectDeadlineAtMs = SystemClock.elapsedRealtime() + delayMs
            markConnectionState(ConnectionState.WAITING_RECONNECT)
            mainHandler.postDelayed(runnable, delayMs)
        } catch (t: Exception) {
            Log.w(TAG, "Realtime reconnect scheduling failed", t)
        }
    }

    internal fun setWebSocketForTest(socket: WebSocket?) {
        webSocket = socket
    }

    // Clears only socket-bound work, namely rollover and heartbeat, and leaves reconnectRunnable
    // and the credential job alone. Every call in this class uses forceCancel = true; with false
    // it tries a code-1000 close and cancels if close returns false or throws. Callers that reopen
    // mark CONNECTING again after it sets CLOSED.
    internal fun closeSocketOnly(forceCancel: Boolean = true) {
        announceSharedTransportClosed()
        credentialRolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        credentialRolloverRunnable = null
        activityHeartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        activityHeartbeatRunnable = null
        activityHeartbeatDeadlineAtMs = 0L
        val socket = webSocket
        webSocket = null
        socket?.let {
            val closedGracefully = !forceCancel && runCatching {
                it.close(1000, "chat_realtime_reset")
            }.getOrDefault(false)
            if (!closedGracefully) runCatching { it.cancel() }
        }
        markConnectionState(ConnectionState.CLOSED)
    }

    // Owner app user id last announced as having an open shared transport.
    private var sharedTransportOwnerAppUserId = 0L

    // Announces once per owner id; closeSocketOnly resets the id, so each reopen after a teardown
    // announces again.
    private fun announceSharedTransportOpen(config: Config) {
        if (sharedTransportOwnerAppUserId == config.ownerAppUserId) return
        sharedTransportOwnerAppUserId = config.ownerAppUserId
        ChatGlobalMessageNotifier.onVisibleChatRealtimeOpened(
            config.ownerAppUserId,
            config.userId
        )
    }

    // Does nothing when no open was announced, so every teardown path can call it without sending
    // a duplicate close.
    private fun announceSharedTransportClosed() {
        val ownerAppUserId = sharedTransportOwnerAppUserId
        if (ownerAppUserId <= 0L) return
        sharedTransportOwnerAppUserId = 0L
        ChatGlobalMessageNotifier.onVisibleChatRealtimeClosed(ownerAppUserId)
    }

    // Used for the initial and heartbeat pings; the visibility flags are always true, and a send
    // failure is only logged.
    private fun sendActivityState(socket: WebSocket, config: Config, type: String) {
        val payload = JSONObject().apply {
            put("type", type)
            put("user_id", config.userId)
            put("user_token", config.token)
            put("token", config.token)
            put("auth_token", config.token)
            put("room_id", config.roomId)
            if (config.roomChatId > 0L) put("room_chat_id", config.roomChatId)
            put("visible", true)
            put("focused", true)
            put("client_active", true)
            put("client", "android")
            put("ts", System.currentTimeMillis())
        }
        runCatching { socket.send(payload.toString()) }
            .onFailure { Log.w(TAG, "Realtime activity send failed", it) }
    }

    /**
     * Sends an application-level "ping" every [ACTIVITY_HEARTBEAT_MS] while this
     * socket generation stays current, and moves the heartbeat deadline forward.
     */
    private fun startActivityHeartbeat(generation: Int) {
        activityHeartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                // Any failed check ends the chain without rescheduling. The deadline then stays
                // fixed, so isOpenTransportHealthy turns false once the grace is over.
                if (generation != socketGeneration || manuallyClosed || !transportAllowed()) return
                val config = activeConfig ?: return
                val socket = webSocket ?: return
                if (!isUsable(config)) return
                sendActivityState(socket, config, "ping")
                // Re-stores itself so close and closeSocketOnly can remove the pending post.
                activityHeartbeatRunnable = this
                activityHeartbeatDeadlineAtMs =
                    SystemClock.elapsedRealtime() + ACTIVITY_HEARTBEAT_MS
                mainHandler.postDelayed(this, ACTIVITY_HEARTBEAT_MS)
            }
        }
        activityHeartbeatRunnable = runnable
        // With the ping from onOpen at t=0, the first heartbeat runs at 20 000 ms and health holds
        // until 25 000 ms unless it runs.
        activityHeartbeatDeadlineAtMs = SystemClock.elapsedRealtime() + ACTIVITY_HEARTBEAT_MS
        mainHandler.postDelayed(runnable, ACTIVITY_HEARTBEAT_MS)
    }

    // Sends two frames, a room subscribe and a global_notifications subscribe, each passed through
    // ChatRealtimeHandshake.addCredentialFields with the credential. A failure of either is logged
    // without affecting the other.
    private fun sendSubscribe(socket: WebSocket, config: Config) {
        val payload = ChatRealtimeHandshake.addCredentialFields(
            JSONObject().apply {
                put("type", "subscribe")
                put("room_id", config.roomId)
                put("rooms", JSONArray().put(config.roomId))
                put("user_id", config.userId)
                if (config.roomChatId > 0L) put("room_chat_id", config.roomChatId)
            },
            config.credential
        )
        runCatching { socket.send(payload.toString()) }
            .onFailure { Log.w(TAG, "Realtime subscribe send failed", it) }

        val globalPayload = ChatRealtimeHandshake.addCredentialFields(
            JSONObject().apply {
                put("type", "subscribe")
                put("user_id", config.userId)
                // A non-positive room id produces an empty rooms array instead of [0].
                put("rooms", if (config.roomId > 0L) JSONArray().put(config.roomId) else JSONArray())
                put("client", "android")
                put("scope", "global_notifications")
                put("ts", System.currentTimeMillis())
            },
            config.credential
        )
        runCatching { socket.send(globalPayload.toString()) }
            .onFailure { Log.w(TAG, "Realtime global subscribe send failed", it) }
    }

    /**
     * Healthy when OPEN with a live heartbeat, CONNECTING with a socket or an
     * active credential job for at most [CONNECTING_STALE_MS], or waiting for a
     * reconnect that is not overdue.
     */
    private fun isManagedSessionHealthy(): Boolean {
        val now = SystemClock.elapsedRealtime()
        return when (connectionState) {
            ConnectionState.OPEN -> isOpenTransportHealthy(now)

            // When a socket or a live credential job exists, CONNECTING entered at 0 ms is healthy
            // through 15 000 ms and stale at 15 001 ms, so a repeated connect will restart it.
            ConnectionState.CONNECTING ->
                when {
                    // Neither a socket nor an active credential job: stalled.
                    webSocket == null && credentialRefreshJob?.isActive != true -> false

                    else ->
                        now - connectionStateChangedAtMs <= CONNECTING_STALE_MS
                }

            // Healthy only while a reconnect is actually queued and is at most
            // RECONNECT_DEADLINE_GRACE_MS overdue.
            ConnectionState.WAITING_RECONNECT ->
                reconnectRunnable != null &&
                    reconnectDeadlineAtMs > 0L &&
                    now <= reconnectDeadlineAtMs + RECONNECT_DEADLINE_GRACE_MS

            ConnectionState.CLOSED -> false
        }
    }

    // Needs the OPEN state, a socket, a heartbeat runnable and an unexpired heartbeat deadline.
    // The default now lets isManagedSessionHealthy pass its own timestamp.
    private fun isOpenTransportHealthy(
        now: Long = SystemClock.elapsedRealtime()
    ): Boolean {
        return connectionState == ConnectionState.OPEN &&
            webSocket != null &&
            activityHeartbeatRunnable != null &&
            activityHeartbeatDeadlineAtMs > 0L &&
            now <=
                activityHeartbeatDeadlineAtMs + HEARTBEAT_DEADLINE_GRACE_MS
    }

    // The timestamp drives the CONNECTING staleness window.
    private fun markConnectionState(state: ConnectionState) {
        connectionState = state
        connectionStateChangedAtMs = SystemClock.elapsedRealtime()
    }

    // A throwing predicate is treated as not allowed.
    private fun transportAllowed(): Boolean = runCatching { isTransportAllowed() }.getOrDefault(false)

    // roomChatId is not checked, so 0 is accepted and then left out of the outgoing frames.
    private fun isUsable(config: Config): Boolean {
        return config.ownerAppUserId > 0L &&
            config.userId > 0L &&
            config.roomId > 0L &&
            config.token.isNotBlank() &&
            config.credential.hasValidShape()
    }
}
