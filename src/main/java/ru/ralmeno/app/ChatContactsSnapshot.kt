/*
 * Immutable value holding one owner's cached contacts, contact limit and timestamps.
 */
package ru.ralmeno.app

data class ChatContactsSnapshot(
    val ownerAppUserId: Long,
    val contacts: List<ChatContact>,
    val contactLimit: Int,
    val serverSeenAt: Long,
    val cacheUpdatedAt: Long
)
