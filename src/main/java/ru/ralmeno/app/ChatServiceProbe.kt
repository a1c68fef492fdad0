/*
 * Abstraction over checking chat-service reachability on a given network.
 */
package ru.ralmeno.app

import android.net.Network

interface ChatServiceProbe {
    fun probe(network: Network): ChatNetworkMonitor.ReachabilityResult
}
