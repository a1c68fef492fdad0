/*
 * Pairs cached older messages with a trust snapshot that may be null.
 */
package ru.ralmeno.app

internal data class ChatLocalCacheOlderPageRead(
    val trustSnapshot: ChatCachedConversationSnapshot?,
    val messages: List<ChatCachedMessageRecord>
)
