package ru.ralmeno.app

/** Result of an authoritative cache invalidation: applied with deletion counts, or rejected with an error. */
internal sealed class ChatLocalCacheAuthoritativeInvalidationResult {
    /**
     * Rows removed per category when the invalidation was applied.
     */
    data class Applied(
        val staleTargetsDeleted: Int,
        val cachedMessagesDeleted: Int,
        val targetStatesDeleted: Int,
        val tombstonesDeleted: Int
    ) : ChatLocalCacheAuthoritativeInvalidationResult()

    data class Rejected(val error: String) :
        ChatLocalCacheAuthoritativeInvalidationResult()
}
