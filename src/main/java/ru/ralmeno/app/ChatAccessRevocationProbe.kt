/*
 * Snapshot of one owner's revocation generation, checked later by markAuthorized to reject stale
 * authorizations.
 */
package ru.ralmeno.app

internal data class ChatAccessRevocationProbe(
    val ownerAppUserId: Long,
    val generation: Long
)
