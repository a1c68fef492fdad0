package ru.ralmeno.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the chat can reach its server right now. The system's default network says whether
 * there is a usable network at all (missing, blocked, behind a captive portal); whether the chat
 * service answers on it is settled by the health probe and by what real API calls report through
 * ChatTransportEvidence. Only a confirmed OFFLINE stops transport attempts.
 */
class ChatNetworkMonitor(
    context: Context,
    private val serviceProbe: ChatServiceProbe = ChatServiceHealthProbe(),
    private val onStateChanged: (StateSnapshot) -> Unit = {}
) : ChatTransportEvidence.Sink {
    enum class State {
        ONLINE,
        OFFLINE,
        CHECKING,
        UNKNOWN
    }

    enum class Condition {
        AVAILABLE,
        NO_NETWORK,
        NETWORK_BLOCKED,
        CAPTIVE_PORTAL,
        SERVICE_UNAVAILABLE,
        CHECKING,
        UNKNOWN
    }

    data class StateSnapshot(
        val state: State,
        val condition: Condition,
        val reason: String
    )

    data class ReachabilityResult(
        val reachable: Boolean,
        val statusCode: Int?,
        val errorClass: String?,
        val durationMs: Long,
        val serviceReached: Boolean
    )

    private enum class Verdict { REACHABLE, SERVICE_DOWN, UNREACHABLE }

    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val snapshotFlow = MutableStateFlow(StateSnapshot(State.UNKNOWN, Condition.UNKNOWN, "not_started"))
    private var scope: CoroutineScope? = null
    private var started = false
    private var network: Network? = null
    private var capabilities: NetworkCapabilities? = null
    private var blocked = false
    // The verdict belongs to `network`; a new default network starts without one.
    private var verdict: Verdict? = null
    private var transportFailed = false
    private var probeJob: Job? = null
    private var retryJob: Job? = null
    private var retryDelayMs = FIRST_RETRY_DELAY_MS

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateNetwork(network, connectivityManager?.getNetworkCapabilities(network))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val validatedNow = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val recheck = synchronized(lock) {
                if (network != this@ChatNetworkMonitor.network) return
                val wasValidated = capabilities
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                capabilities = networkCapabilities
                // The system just validated the network, e.g. after a captive-portal login: a
                // failed probe verdict is stale.
                (validatedNow && !wasValidated && verdict != Verdict.REACHABLE).also { stale ->
                    if (stale) verdict = null
                }
            }
            publish()
            if (recheck) launchProbe()
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            synchronized(lock) {
                if (network != this@ChatNetworkMonitor.network) return
                this@ChatNetworkMonitor.blocked = blocked
            }
            publish()
            if (!blocked) launchProbe()
        }

        override fun onLost(network: Network) {
            synchronized(lock) {
                if (network != this@ChatNetworkMonitor.network) return
                this@ChatNetworkMonitor.network = null
                capabilities = null
                blocked = false
                verdict = null
            }
            publish()
        }
    }

    /** Registers for network changes and transport evidence; the activity calls it when shown. */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }
        ChatTransportEvidence.attach(this)
        val cm = connectivityManager
        if (cm == null) {
            publish()
            return
        }
        // The callback reports the current default network too, but asynchronously: seeding
        // from activeNetwork gives a state at once.
        runCatching { cm.activeNetwork }.getOrNull().let { active ->
            updateNetwork(active, active?.let { runCatching { cm.getNetworkCapabilities(it) }.getOrNull() })
        }
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "Default network callback unavailable", it) }
    }

    fun stop() {
        val oldScope = synchronized(lock) {
            if (!started) return
            started = false
            network = null
            capabilities = null
            blocked = false
            verdict = null
            transportFailed = false
            probeJob = null
            retryJob = null
            scope.also { scope = null }
        }
        ChatTransportEvidence.detach(this)
        runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        oldScope?.cancel()
        publish()
    }

    val snapshot: StateSnapshot
        get() = snapshotFlow.value

    fun isOnline(): Boolean = snapshotFlow.value.state == State.ONLINE

    fun canAttemptTransport(): Boolean = snapshotFlow.value.state != State.OFFLINE

    /**
     * A request failed on the way to the server (or was not even tried). The last verdict no
     * longer holds, so the service is probed again.
     */
    fun reportTransportFailure(source: String) {
        synchronized(lock) {
            if (!started) return
            transportFailed = true
            if (verdict == Verdict.REACHABLE) verdict = null
        }
        Log.i(TAG, "Transport failure reported by $source")
        publish()
        launchProbe()
    }

    /**
     * The state to open a chat with: a settled ONLINE or OFFLINE at once, otherwise the probe's
     * answer within timeoutMs, otherwise an unconfirmed OFFLINE.
     */
    suspend fun resolveForInitialOpen(timeoutMs: Long): StateSnapshot {
        val current = snapshotFlow.value
        if (current.isSettled()) return current
        launchProbe()
        return withTimeoutOrNull(timeoutMs.coerceAtLeast(0L)) {
            snapshotFlow.first { it.isSettled() }
        } ?: StateSnapshot(State.OFFLINE, Condition.UNKNOWN, "resolution_timeout_fallback")
    }

    override fun onTransportEvidence(event: ChatTransportEvidence.Event) {
        when (event.kind) {
            ChatTransportEvidence.Kind.CHAT_SERVICE_SUCCESS -> {
                synchronized(lock) {
                    if (!started) return
                    verdict = Verdict.REACHABLE
                    transportFailed = false
                    retryJob?.cancel()
                    retryDelayMs = FIRST_RETRY_DELAY_MS
                }
                publish()
            }
            // Some server answered, so a verdict that blamed the path is worth re-checking.
            ChatTransportEvidence.Kind.INTERNET_PATH_SUCCESS -> {
                val recheck = synchronized(lock) { verdict == Verdict.UNREACHABLE }
                if (recheck) launchProbe()
            }
            ChatTransportEvidence.Kind.TRANSPORT_FAILURE -> reportTransportFailure(event.source)
            ChatTransportEvidence.Kind.CHAT_SERVICE_FAILURE -> {
                val recheck = synchronized(lock) {
                    (started && verdict == Verdict.REACHABLE).also { if (it) verdict = null }
                }
                if (recheck) {
                    publish()
                    launchProbe()
                }
            }
        }
    }

    private fun updateNetwork(newNetwork: Network?, newCapabilities: NetworkCapabilities?) {
        synchronized(lock) {
            if (!started) return
            if (newNetwork != network) {
                verdict = null
                blocked = false
            }
            network = newNetwork
            capabilities = newCapabilities
        }
        publish()
        launchProbe()
    }

    private fun launchProbe() {
        val job = synchronized(lock) {
            val target = network
            val currentScope = scope
            if (!started || target == null || currentScope == null || blocked || probeJob?.isActive == true) return
            if (capabilities != null && !capabilities.hasUsableInternet()) return
            retryJob?.cancel()
            currentScope.launch(start = CoroutineStart.LAZY) { probe(target) }.also { probeJob = it }
        }
        job.start()
    }

    private fun probe(target: Network) {
        val result = runCatching { serviceProbe.probe(target) }.getOrElse { error ->
            ReachabilityResult(false, null, error.javaClass.simpleName, 0L, false)
        }
        synchronized(lock) {
            if (!started || network != target) return
            verdict = when {
                result.reachable -> Verdict.REACHABLE
                result.serviceReached -> Verdict.SERVICE_DOWN
                else -> Verdict.UNREACHABLE
            }
            if (result.reachable) {
                transportFailed = false
                retryDelayMs = FIRST_RETRY_DELAY_MS
            }
        }
        publish()
        if (!result.reachable) scheduleRetry(target)
    }

    // While the service looks down the probe repeats with a growing pause, so the state comes
    // back without waiting for the user to act.
    private fun scheduleRetry(target: Network) {
        synchronized(lock) {
            val currentScope = scope ?: return
            val delayMs = retryDelayMs
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_DELAY_MS)
            retryJob?.cancel()
            retryJob = currentScope.launch {
                delay(delayMs)
                if (synchronized(lock) { network == target }) launchProbe()
            }
        }
    }

    private fun publish() {
        val next = synchronized(lock) {
            val computed = compute()
            if (snapshotFlow.value == computed) return
            snapshotFlow.value = computed
            computed
        }
        mainHandler.post {
            // Only the newest state is delivered: a burst of changes collapses into it.
            if (snapshotFlow.value == next) onStateChanged(next)
        }
    }

    private fun compute(): StateSnapshot {
        if (!started) return StateSnapshot(State.UNKNOWN, Condition.UNKNOWN, "not_started")
        if (connectivityManager == null) return StateSnapshot(State.UNKNOWN, Condition.UNKNOWN, "no_connectivity_service")
        // A reply from the chat service outweighs whatever the system has not reported yet.
        if (verdict == Verdict.REACHABLE) return StateSnapshot(State.ONLINE, Condition.AVAILABLE, "service_reachable")
        network ?: return StateSnapshot(State.OFFLINE, Condition.NO_NETWORK, "no_network")
        if (blocked) return StateSnapshot(State.OFFLINE, Condition.NETWORK_BLOCKED, "network_blocked")
        val caps = capabilities
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return StateSnapshot(State.OFFLINE, Condition.CAPTIVE_PORTAL, "captive_portal")
        }
        if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return StateSnapshot(State.OFFLINE, Condition.NO_NETWORK, "no_internet_capability")
        }
        return when (verdict) {
            Verdict.REACHABLE -> StateSnapshot(State.ONLINE, Condition.AVAILABLE, "service_reachable")
            Verdict.SERVICE_DOWN -> StateSnapshot(State.OFFLINE, Condition.SERVICE_UNAVAILABLE, "service_unavailable")
            // The probe could not reach the server: on a network the system validated that is
            // the service's fault, otherwise the network's.
            Verdict.UNREACHABLE -> StateSnapshot(
                State.OFFLINE,
                if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
                    Condition.SERVICE_UNAVAILABLE
                } else {
                    Condition.NO_NETWORK
                },
                "probe_confirmation"
            )
            null -> StateSnapshot(
                State.CHECKING,
                Condition.CHECKING,
                when {
                    transportFailed -> "transport_failure"
                    caps == null -> "network_pending"
                    else -> "probe_pending"
                }
            )
        }
    }

    private fun NetworkCapabilities?.hasUsableInternet(): Boolean =
        this != null &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

    private fun StateSnapshot.isSettled(): Boolean = state == State.ONLINE || state == State.OFFLINE

    private companion object {
        const val TAG = "ChatNetworkMonitor"
        const val FIRST_RETRY_DELAY_MS = 5_000L
        const val MAX_RETRY_DELAY_MS = 60_000L
    }
}
