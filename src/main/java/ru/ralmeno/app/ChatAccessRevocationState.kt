/*
 * Tracks, for each owner id, whether chat access is revoked, using a generation counter to guard
 * against stale re-authorization. A caller captures a probe before a request. reportRevoked bumps
 * the generation and sets the flag. markAuthorized clears the flag only if no revocation has
 * happened since that probe. Every map access holds one lock, and non-positive ids are ignored.
 */
package ru.ralmeno.app

internal class ChatAccessRevocationState {
    private val lock = Any()
    private val states = HashMap<Long, OwnerState>()

    internal fun capture(ownerAppUserId: Long): ChatAccessRevocationProbe {
        // A (0, 0) probe is always rejected by markAuthorized.
        if (ownerAppUserId <= 0L) return ChatAccessRevocationProbe(0L, 0L)
        synchronized(lock) {
            val state = states[ownerAppUserId]
            return ChatAccessRevocationProbe(
                ownerAppUserId = ownerAppUserId,
                generation = state?.generation ?: 0L
            )
        }
    }

    internal fun reportRevoked(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        synchronized(lock) {
            val state = states.getOrPut(ownerAppUserId) { OwnerState() }
            // True only on a change from not revoked; a repeat report still bumps the generation,
            // for example from 1 to 2, but returns false.
            val openedNewGate = !state.revoked
            state.generation += 1L
            state.revoked = true
            return openedNewGate
        }
    }

    internal fun markAuthorized(probe: ChatAccessRevocationProbe): Boolean {
        if (probe.ownerAppUserId <= 0L) return false
        synchronized(lock) {
            val state = states[probe.ownerAppUserId] ?: return false
            // A probe taken at generation 1 fails once a later report has raised it to 2.
            if (state.generation != probe.generation || !state.revoked) return false
            state.revoked = false
            return true
        }
    }

    internal fun isRevoked(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        synchronized(lock) {
            return states[ownerAppUserId]?.revoked == true
        }
    }

    private data class OwnerState(
        var generation: Long = 0L,
        var revoked: Boolean = false
    )
}
