/*
 * Result of a cache barrier check: it either passed or was rejected with an error string.
 */
package ru.ralmeno.app

sealed class ChatRealtimeDeleteCacheBarrierResult {
    data object Passed : ChatRealtimeDeleteCacheBarrierResult()
    data class Rejected(val error: String) : ChatRealtimeDeleteCacheBarrierResult()
}
