package ru.ralmeno.app

internal object ChatLegacyOutgoingQueuePolicy {
    // Error recorded for legacy rows whose owner is unknown; such rows are
    // quarantined instead of being replayed.
    const val QUARANTINE_ERROR = "legacy_owner_unknown_quarantined"

    /**
     * Zero or negative owner ids count as unknown, so those rows are quarantined.
     */
    fun mustQuarantine(ownerAppUserId: Long): Boolean = ownerAppUserId <= 0L
}
