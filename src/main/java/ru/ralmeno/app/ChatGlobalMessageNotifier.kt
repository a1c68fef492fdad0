package ru.ralmeno.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app-wide chat runtime of the signed-in owner. While the app is in the foreground and no chat
 * is open, it keeps a user-level realtime socket (the open chat's socket carries the same events,
 * so this one yields to it); it plays the incoming-message sound, keeps the unread summary in the
 * directory cache fresh, and runs the pre-sync of other chats' caches while the chat screen is
 * shown. Socket state is touched on the main thread only.
 */
internal object ChatGlobalMessageNotifier {
    private const val TAG = "ChatGlobalMessageNotifier"
    private const val UNREAD_REFRESH_DEBOUNCE_MS = 750L
    private val NOTIFIER_EVENTS = setOf(
        "message_new",
        "message_delete",
        "message_deleted",
        "read",
        "read_status",
        "read_receipt",
        "room_update"
    )

    /** What this runtime reacts to; the full event still goes to the realtime listeners. */
    data class Event(
        val type: String,
        val roomId: Long,
        val roomChatId: Long,
        val messageId: Long,
        val messageIds: List<Long>,
        val userId: Long
    )

    fun interface UnreadListener {
        fun onUnreadSummaryChanged(ownerAppUserId: Long, totalUnread: Int)
    }

    val mainHandler = Handler(Looper.getMainLooper())
    var socket: WebSocket? = null
    var socketGeneration = 0
    var reconnectAttempts = 0

    /** Listeners of every realtime event, whichever socket carries it. */
    val realtimeEventListeners: List<ChatRealtimeClient.Listener>
        get() = ChatRealtimeClient.globalListeners.snapshot()

    private var appContext: Context? = null
    private var enabled = false
    private var runtimeOwnerAppUserId = 0L
    private var runtimeGeneration = 0L
    private var runtimeScope: CoroutineScope? = null
    private var socketChatUserId = 0L
    private var socketHealthy = false
    // Owner and chat user of the open chat's socket while it is up; the global socket stays down.
    private var visibleTransportOwnerAppUserId = 0L
    private var visibleChatUserId = 0L
    private var soundPlayer: ChatMessageSoundPlayer? = null
    private var credentialJob: Job? = null
    private var reconnectRunnable: Runnable? = null
    private var rolloverRunnable: Runnable? = null
    private var unreadPollRunnable: Runnable? = null
    private var unreadRefreshRunnable: Runnable? = null
    private var unreadJob: Job? = null
    private var unreadRefreshAgain = false
    private val preSyncRuntime = ChatActiveSectionPreSyncRuntime()
    private val unreadListeners = ChatWeakListenerRegistry<UnreadListener>()
    private val foregroundListener = ChatForegroundState.Listener { onMain { evaluate() } }
    private var foregroundListenerInstalled = false

    /**
     * Starts, restarts for another owner, or stops the runtime to match the current session. The
     * app calls it after sign-in and on start; the push service calls it on every push.
     */
    fun refreshAuthState(context: Context) {
        val app = context.applicationContext
        onMain {
            appContext = app
            enabled = true
            if (!foregroundListenerInstalled) {
                foregroundListenerInstalled = true
                ChatForegroundState.addListener(foregroundListener, emitCurrent = false)
            }
            evaluate()
        }
    }

    /** Tears everything down; only refreshAuthState starts it again. */
    fun stop() {
        onMain {
            enabled = false
            stopRuntime()
        }
    }

    fun addUnreadListener(listener: UnreadListener) = unreadListeners.add(listener)

    fun removeUnreadListener(listener: UnreadListener) = unreadListeners.remove(listener)

    fun isForegroundRuntimeCurrent(ownerAppUserId: Long, runtimeGeneration: Long): Boolean =
        enabled &&
            ownerAppUserId > 0L &&
            ownerAppUserId == runtimeOwnerAppUserId &&
            runtimeGeneration == this.runtimeGeneration &&
            ChatForegroundState.appInForeground &&
            currentOwnerAppUserId() == ownerAppUserId

    fun retireSocket(webSocket: WebSocket, reason: String) {
        if (socket === webSocket) socket = null
        val closed = runCatching { webSocket.close(1000, reason) }.getOrDefault(false)
        if (!closed) runCatching { webSocket.cancel() }
    }

    fun updateSocketHealth(healthy: Boolean) {
        val recovered = healthy && !socketHealthy
        socketHealthy = healthy
        // Events may have been missed while the socket was down.
        if (recovered) requestUnreadRefresh("global_socket_open")
        scheduleUnreadPoll()
    }

    fun sendUserSubscribe(webSocket: WebSocket, credential: ChatRealtimeCredential) {
        socketChatUserId = credential.userId
        val payload = runCatching {
            ChatRealtimeHandshake.addCredentialFields(
                JSONObject().apply {
                    put("type", "subscribe")
                    put("user_id", credential.userId)
                    put("rooms", JSONArray())
                    put("client", "android")
                    put("scope", "global_notifications")
                    put("ts", System.currentTimeMillis())
                },
                credential
            )
        }.getOrNull() ?: return
        runCatching { webSocket.send(payload.toString()) }
            .onFailure { Log.w(TAG, "Global subscribe send failed", it) }
    }

    /** Reopens the socket with a fresh credential shortly before the current one expires. */
    fun scheduleCredentialRollover(
        ownerAppUserId: Long,
        credential: ChatRealtimeCredential,
        generation: Int,
        runtimeGeneration: Long
    ) {
        rolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            rolloverRunnable = null
            if (generation != socketGeneration || !isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)) {
                return@Runnable
            }
            connectSocket(forceRefresh = true)
        }
        rolloverRunnable = runnable
        mainHandler.postDelayed(runnable, credential.nextRefreshDelayMs())
    }

    /** Same backoff as the open chat's socket: 1.5 s growing to 21 s. */
    fun scheduleReconnect(ownerAppUserId: Long, generation: Int, runtimeGeneration: Long) {
        if (generation != socketGeneration || !isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)) return
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        rolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        rolloverRunnable = null
        val delays = ChatRealtimeClient.RECONNECT_DELAYS_MS
        val delayMs = delays[reconnectAttempts.coerceIn(0, delays.lastIndex)]
        reconnectAttempts += 1
        val runnable = Runnable {
            reconnectRunnable = null
            if (generation != socketGeneration || !isForegroundRuntimeCurrent(ownerAppUserId, runtimeGeneration)) {
                return@Runnable
            }
            connectSocket(forceRefresh = false)
        }
        reconnectRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /** Runs on the socket's reader thread, so it only parses. */
    fun parseEvent(text: String): Event? = try {
        val root = JSONObject(text)
        val type = root.optString("event").ifBlank { root.optString("type") }.trim()
        if (type !in NOTIFIER_EVENTS) {
            null
        } else {
            val payload = root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
            fun long(key: String, fallbackKey: String = key): Long =
                payload.optLong(key, root.optLong(key, payload.optLong(fallbackKey, root.optLong(fallbackKey, 0L))))
            val ids = (payload.optJSONArray("message_ids") ?: root.optJSONArray("message_ids"))
                ?.let { array -> List(array.length()) { index -> array.optLong(index, 0L) } }
                .orEmpty()
                .filter { it > 0L }
                .distinct()
                .take(20)
            Event(
                type = type,
                roomId = long("room_id"),
                roomChatId = long("room_chat_id"),
                messageId = long("message_id", "id"),
                messageIds = ids,
                userId = long("sender_id", "user_id")
            )
        }
    } catch (error: Exception) {
        null
    }

    fun handleIncomingEvent(event: Event) {
        val owner = runtimeOwnerAppUserId
        if (owner <= 0L || event.roomId <= 0L) return
        when (event.type) {
            "message_new" -> {
                if (event.userId > 0L && event.userId == socketChatUserId) return
                playIncomingSound(owner, event.roomId, event.roomChatId)
                requestUnreadRefresh("realtime_message_new")
                requestActiveSectionPreSyncForMessageNew(event.roomId, event.roomChatId, event.messageId)
            }
            "message_delete", "message_deleted" -> {
                (event.messageIds + event.messageId).filter { it > 0L }.distinct().forEach { messageId ->
                    preSyncRuntime.requestMessageDelete(event.roomId, event.roomChatId, messageId)
                }
                requestUnreadRefresh("realtime_message_delete")
            }
            // Only the owner's own reads (from another device) change the unread counts.
            "read", "read_status", "read_receipt" -> {
                if (event.userId > 0L && event.userId == socketChatUserId) requestUnreadRefresh("realtime_read")
            }
            "room_update" -> requestUnreadRefresh("realtime_room_update")
        }
    }

    /** The open chat's socket hands every event here first; incoming messages ring. */
    fun playIfIncomingRealtime(event: ChatRealtimeClient.Event) {
        if (event.type != "message_new") return
        val owner = runtimeOwnerAppUserId.takeIf { it > 0L } ?: currentOwnerAppUserId()
        if (owner <= 0L) return
        val ownChatUserId = visibleChatUserId.takeIf { it > 0L } ?: socketChatUserId
        if (event.userId > 0L && event.userId == ownChatUserId) return
        playIncomingSound(owner, event.roomId, event.roomChatId)
    }

    fun onVisibleChatRealtimeOpened(ownerAppUserId: Long, chatUserId: Long) {
        onMain {
            if (!ChatSingleRealtimeSessionHandoverPolicy.canActivateVisibleTransport(
                    currentOwnerAppUserId = currentOwnerAppUserId(),
                    requestedOwnerAppUserId = ownerAppUserId,
                    chatUserId = chatUserId,
                    appInForeground = ChatForegroundState.appInForeground
                )
            ) {
                return@onMain
            }
            visibleTransportOwnerAppUserId = ownerAppUserId
            visibleChatUserId = chatUserId
            closeSocket("visible_chat_socket_open")
        }
    }

    fun onVisibleChatRealtimeClosed(ownerAppUserId: Long) {
        onMain {
            if (!ChatSingleRealtimeSessionHandoverPolicy.shouldReleaseVisibleTransport(
                    activeVisibleOwnerAppUserId = visibleTransportOwnerAppUserId,
                    closingOwnerAppUserId = ownerAppUserId
                )
            ) {
                return@onMain
            }
            visibleTransportOwnerAppUserId = 0L
            visibleChatUserId = 0L
            if (ChatSingleRealtimeSessionHandoverPolicy.shouldResumeGlobalTransport(
                    currentOwnerAppUserId = currentOwnerAppUserId(),
                    releasedOwnerAppUserId = ownerAppUserId,
                    runtimeRunning = enabled && runtimeOwnerAppUserId == ownerAppUserId,
                    appInForeground = ChatForegroundState.appInForeground
                )
            ) {
                reconnectAttempts = 0
                connectSocket(forceRefresh = false)
            }
        }
    }

    /**
     * Re-reads the rooms and their chats into the directory cache. Requests within a short
     * window are merged into one, and one arriving during a refresh runs after it.
     */
    fun requestUnreadRefresh(reason: String) {
        onMain {
            if (!enabled || appContext == null || currentOwnerAppUserId() <= 0L) return@onMain
            if (unreadJob?.isActive == true) {
                unreadRefreshAgain = true
                return@onMain
            }
            if (unreadRefreshRunnable != null) return@onMain
            Log.d(TAG, "Unread refresh requested: $reason")
            val runnable = Runnable {
                unreadRefreshRunnable = null
                runUnreadRefresh()
            }
            unreadRefreshRunnable = runnable
            mainHandler.postDelayed(runnable, UNREAD_REFRESH_DEBOUNCE_MS)
        }
    }

    fun requestActiveSectionPreSyncForMessageNew(roomId: Long, roomChatId: Long, messageId: Long) {
        preSyncRuntime.requestMessageNew(roomId, roomChatId, messageId)
    }

    /** The chat about to open waits until a pre-sync of its own cache has settled. */
    suspend fun awaitActiveSectionPreSyncForOpen(
        appUserId: Long,
        target: ChatLocalCacheTarget
    ): ChatActiveSectionPreSyncAwaitResult = preSyncRuntime.awaitTargetQuiescence(appUserId, target)

    fun setRoomChatNotificationModeLocal(
        context: Context,
        appUserId: Long,
        roomId: Long,
        roomChatId: Long,
        mode: ChatNativeApiClient.NotificationMode
    ) {
        if (appUserId <= 0L || appUserId != currentOwnerAppUserId()) return
        ChatRoomMuteStateStore(context.applicationContext).setMode(appUserId, roomId, roomChatId, mode)
    }

    private fun evaluate() {
        val app = appContext
        val owner = currentOwnerAppUserId()
        if (!enabled || app == null || owner <= 0L || !ApiClient.hasToken()) {
            stopRuntime()
            return
        }
        if (runtimeOwnerAppUserId != owner) {
            stopRuntime()
            runtimeOwnerAppUserId = owner
            runtimeGeneration += 1L
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            runtimeScope = scope
            soundPlayer = ChatMessageSoundPlayer(app)
            preSyncRuntime.start(app, scope, owner)
            requestUnreadRefresh("runtime_start")
        }
        if (ChatForegroundState.appInForeground) {
            if (socket == null && credentialJob?.isActive != true && reconnectRunnable == null &&
                visibleTransportOwnerAppUserId != owner
            ) {
                reconnectAttempts = 0
                connectSocket(forceRefresh = false)
            }
            scheduleUnreadPoll()
        } else {
            // Pushes take over in the background.
            closeSocket("app_background")
            unreadPollRunnable?.let { mainHandler.removeCallbacks(it) }
            unreadPollRunnable = null
        }
    }

    private fun stopRuntime() {
        closeSocket("global_runtime_stopped")
        runtimeGeneration += 1L
        runtimeOwnerAppUserId = 0L
        socketChatUserId = 0L
        visibleTransportOwnerAppUserId = 0L
        visibleChatUserId = 0L
        unreadPollRunnable?.let { mainHandler.removeCallbacks(it) }
        unreadPollRunnable = null
        unreadRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
        unreadRefreshRunnable = null
        unreadRefreshAgain = false
        unreadJob = null
        runtimeScope?.cancel()
        runtimeScope = null
        preSyncRuntime.stop()
        soundPlayer?.release()
        soundPlayer = null
    }

    private fun connectSocket(forceRefresh: Boolean) {
        val owner = runtimeOwnerAppUserId
        val scope = runtimeScope ?: return
        val runtimeGen = runtimeGeneration
        closeSocket("global_socket_replaced")
        if (!isForegroundRuntimeCurrent(owner, runtimeGen) || visibleTransportOwnerAppUserId == owner) return
        val generation = socketGeneration
        credentialJob = scope.launch {
            val result = try {
                ChatRealtimeCredentialManager.load(owner, forceRefresh)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                ChatRealtimeCredentialLoadResult(ok = false, error = error.javaClass.simpleName)
            }
            if (generation != socketGeneration || !isForegroundRuntimeCurrent(owner, runtimeGen) ||
                visibleTransportOwnerAppUserId == owner
            ) {
                return@launch
            }
            val credential = result.credential
            val request = credential
                ?.takeIf { result.ok }
                ?.let { ChatRealtimeHandshake.buildRequest(ChatRealtimeClient.GATEWAY_URL, it) }
            if (credential == null || request == null) {
                scheduleReconnect(owner, generation, runtimeGen)
                return@launch
            }
            socket = ChatRealtimeHttpClient.instance.newWebSocket(
                request,
                OpenSocketListener(generation, owner, runtimeGen, credential)
            )
        }
    }

    // A new generation makes every callback of the old socket stale.
    private fun closeSocket(reason: String) {
        socketGeneration += 1
        credentialJob?.cancel()
        credentialJob = null
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        rolloverRunnable?.let { mainHandler.removeCallbacks(it) }
        rolloverRunnable = null
        socket?.let { retireSocket(it, reason) }
        socket = null
        socketHealthy = false
    }

    private fun scheduleUnreadPoll() {
        unreadPollRunnable?.let { mainHandler.removeCallbacks(it) }
        unreadPollRunnable = null
        val owner = runtimeOwnerAppUserId
        if (!enabled || owner <= 0L || !ChatForegroundState.appInForeground) return
        // The open chat's socket is as good as ours for keeping counts current.
        val healthy = socketHealthy || visibleTransportOwnerAppUserId == owner
        val runnable = Runnable {
            unreadPollRunnable = null
            requestUnreadRefresh("unread_poll")
            scheduleUnreadPoll()
        }
        unreadPollRunnable = runnable
        mainHandler.postDelayed(runnable, ChatPollingCadencePolicy.unreadPollDelayMs(healthy, owner))
    }

    private fun runUnreadRefresh() {
        val app = appContext ?: return
        val owner = currentOwnerAppUserId()
        val scope = runtimeScope ?: return
        if (owner <= 0L || owner != runtimeOwnerAppUserId) return
        unreadRefreshAgain = false
        unreadJob = scope.launch {
            try {
                val rooms = ChatNativeApiClient.rooms()
                if (!rooms.ok) return@launch
                val roomChatsByRoom = HashMap<Long, List<ChatNativeApiClient.RoomChat>>()
                for (room in rooms.rooms) {
                    if (room.roomType.equals("direct", ignoreCase = true)) continue
                    val chats = ChatNativeApiClient.roomChats(room.id)
                    // A summary with a chat list missing would delete that room's cached chats.
                    if (!chats.ok) return@launch
                    roomChatsByRoom[room.id] = chats.chats
                }
                val stored = ChatDirectoryRepository.get(app).applyUnreadSummary(owner, rooms.rooms, roomChatsByRoom)
                if (!stored || owner != runtimeOwnerAppUserId) return@launch
                val totalUnread = rooms.rooms.sumOf { it.unreadCount.coerceAtLeast(0) }
                unreadListeners.snapshot().forEach { listener ->
                    runCatching { listener.onUnreadSummaryChanged(owner, totalUnread) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Unread refresh failed", error)
            } finally {
                if (unreadJob === coroutineContext[Job]) unreadJob = null
                if (unreadRefreshAgain) {
                    unreadRefreshAgain = false
                    requestUnreadRefresh("coalesced")
                }
            }
        }
    }

    private fun playIncomingSound(ownerAppUserId: Long, roomId: Long, roomChatId: Long) {
        val app = appContext ?: return
        val player = soundPlayer ?: return
        if (!ChatGlobalSoundPolicy.isGlobalSoundEnabled(app, ownerAppUserId)) return
        if (ChatRoomMuteStateStore(app).isMuted(ownerAppUserId, roomId, roomChatId)) return
        player.play()
    }

    private fun currentOwnerAppUserId(): Long = ApiClient.cachedUser()?.id?.takeIf { it > 0L } ?: 0L

    private inline fun onMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }
}
