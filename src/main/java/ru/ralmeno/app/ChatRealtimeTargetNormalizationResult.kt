/*
 * Result of target normalization: a canonical target type with ids, or a rejection code.
 */
package ru.ralmeno.app

sealed class ChatRealtimeTargetNormalizationResult {
    data class Canonical(val targetType: String, val roomId: Long, val roomChatId: Long) : ChatRealtimeTargetNormalizationResult()
    data class Rejected(val error: String) : ChatRealtimeTargetNormalizationResult()
}
