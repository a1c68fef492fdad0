/*
 * Outcome of awaiting a section pre-sync: nothing pending, settled, or rejected with an error.
 */
package ru.ralmeno.app

internal sealed class ChatActiveSectionPreSyncAwaitResult {
    data object NotPending : ChatActiveSectionPreSyncAwaitResult()
    data object Quiescent : ChatActiveSectionPreSyncAwaitResult()
    data class Rejected(val error: String) : ChatActiveSectionPreSyncAwaitResult()
}
