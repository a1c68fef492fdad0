/*
 * Immutable value bundling a cache target with its cached messages, optional target state and an
 * integrity tag.
 */
package ru.ralmeno.app

data class ChatCachedConversationSnapshot(
    val target: ChatLocalCacheTarget,
    val messages: List<ChatCachedMessageRecord>,
    val targetState: ChatCachedTargetState?,
    val integrity: Integrity,
) {
    /**
     * Every snapshot carries exactly one of these three values.
     */
    enum class Integrity {
        NO_CACHE,
        CONSISTENT,
        INCOMPLETE,
    }
}
