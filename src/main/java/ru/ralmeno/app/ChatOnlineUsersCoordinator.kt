/*
 * Controls the user list of the open room through ChatOnlineUsersPresenceBridge. start checks the
 * ids and resets through stop. It then registers the listener and begins a bridge session. If a
 * recent cached snapshot exists, it is delivered at once. Otherwise it emits a loading state and
 * sends one heartbeat request. Later lists come through the listener. A generation counter and the
 * current owner id are used to drop late results. stop cancels the request and ends the bridge
 * session for the stored owner.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Владелец lifecycle списка пользователей открытой активной комнаты.
 */
internal class ChatOnlineUsersCoordinator(
    private val scope: CoroutineScope,
    private val currentOwnerAppUserId: () -> Long,
    private val currentRoomId: () -> Long,
    private val onStateChanged: (State) -> Unit
) {
    /**
     * A state is either loading, a user list, or an error. The error holds display text produced
     * by errorText.
     */
    data class State(
        val loading: Boolean = false,
        val users: List<ChatLayerOnlineUser> = emptyList(),
        val truncated: Boolean = false,
        val onlineWindowSeconds: Int = 0,
        val error: String = ""
    )

    private var ownerAppUserId = 0L
    private var started = false
    private var generation = 0L
    private var initialLoadJob: Job? = null
    /**
     * Snapshots are dropped when the coordinator is not started or belong to another owner. With a
     * blank error, the state carries the users. Otherwise it carries only the error text and the
     * window seconds.
     */
    private val bridgeListener = ChatOnlineUsersPresenceBridge.Listener { snapshot ->
        if (started && snapshot.ownerAppUserId == ownerAppUserId) {
            onStateChanged(
                if (snapshot.error.isBlank()) {
                    State(
                        users = snapshot.users,
                        truncated = snapshot.truncated,
                        onlineWindowSeconds = snapshot.onlineWindowSeconds
                    )
                } else {
                    State(
                        onlineWindowSeconds = snapshot.onlineWindowSeconds,
                        error = errorText(snapshot.error)
                    )
                }
            )
        }
    }

    fun start() {
        val ownerId = currentOwnerAppUserId()
        val roomId = currentRoomId()
        // This check returns before stop(), so a session opened by an earlier start is left as it
        // was.
        if (ownerId <= 0L || roomId <= 0L) {
            onStateChanged(State(error = "Чат сейчас недоступен"))
            return
        }
        // stop ends the previous owner's bridge session and cancels any pending request before the
        // new owner is stored.
        stop()
        ownerAppUserId = ownerId
        started = true
        generation += 1L
        // The captured generation lets the coroutine detect a stop or restart that happened while
        // the request was running.
        val requestGeneration = generation
        ChatOnlineUsersPresenceBridge.addListener(bridgeListener)
        ChatOnlineUsersPresenceBridge.begin(ownerId)
        // A snapshot no older than 10_000 ms is passed through the same listener, and no network
        // request is made.
        val snapshotAt = ChatOnlineUsersPresenceBridge.latest(
            ownerId,
            REOPEN_CACHE_MAX_AGE_MS
        )
        if (snapshotAt != null) {
            bridgeListener.onSnapshot(snapshotAt)
            return
        }
        onStateChanged(State(loading = true))
        initialLoadJob = scope.launch {
            try {
                val snapshot = ChatPresenceApiClient.heartbeat(
                    ownerId,
                    roomId,
                    true
                )
                // A successful heartbeat emits nothing here. The list then arrives only through
                // bridgeListener.
                if (!isCurrent(ownerId, requestGeneration)) return@launch
                if (!snapshot.ok) onStateChanged(State(error = errorText(snapshot.error)))
                else if (snapshot.chatLayerUsers == null && snapshot.error.isNotBlank()) {
                    onStateChanged(State(error = errorText(snapshot.error)))
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so that cancel() from stop ends the coroutine and does
                // not show an error.
                if (throwable is CancellationException) throw throwable
                if (isCurrent(ownerId, requestGeneration)) {
                    onStateChanged(State(error = "Не удалось получить список пользователей"))
                }
            }
        }
    }

    fun stop() {
        val ownerId = ownerAppUserId
        started = false
        // Raising the generation makes isCurrent reject results from a request that finishes
        // before its cancellation takes effect.
        generation += 1L
        initialLoadJob?.cancel()
        initialLoadJob = null
        ChatOnlineUsersPresenceBridge.removeListener(bridgeListener)
        // end is called only when an owner was stored, so calling stop on an idle coordinator does
        // not touch the bridge.
        if (ownerId > 0L) ChatOnlineUsersPresenceBridge.end(ownerId)
        ownerAppUserId = 0L
    }

    /**
     * Отказ ответу старее текущего явного открытия списка.
     */
    private fun isCurrent(ownerId: Long, requestGeneration: Long): Boolean {
        // currentOwnerAppUserId() is checked again, so a result is dropped if the account changed
        // while the request was running.
        return started && ownerId > 0L && ownerAppUserId == ownerId &&
            currentOwnerAppUserId() == ownerId && generation == requestGeneration
    }

    /**
     * The code is trimmed before matching. Any unknown code, including an empty one, gives the
     * generic message.
     */
    private fun errorText(error: String): String = when (error.trim()) {
        "unsupported_chat_layer_users_contract" -> "Сервер чата нужно обновить"
        "invalid_chat_layer_users_contract" -> "Получен некорректный список пользователей"
        "snapshot_unavailable" -> "Список пользователей временно недоступен"
        "owner_changed" -> "Аккаунт чата изменился"
        "network_unavailable" -> "Нет подключения к серверу"
        else -> "Не удалось получить список пользователей"
    }

    private companion object {
        private const val REOPEN_CACHE_MAX_AGE_MS = 10_000L
    }
}
