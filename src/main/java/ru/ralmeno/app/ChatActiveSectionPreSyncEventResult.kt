/*
 * Sealed outcome of handling a pre-sync event: scheduled with a schedule disposition, rejected
 * with error text, or ignored.
 */
package ru.ralmeno.app

internal sealed class ChatActiveSectionPreSyncEventResult {
    data class Scheduled(
        val disposition: ChatActiveSectionPreSyncScheduleResult
    ) : ChatActiveSectionPreSyncEventResult()

    data class Rejected(
        val error: String
    ) : ChatActiveSectionPreSyncEventResult()

    /**
     * The two ignored outcomes are singletons carrying no data.
     */
    data object ActiveTargetIgnored : ChatActiveSectionPreSyncEventResult()

    data object InactiveIgnored : ChatActiveSectionPreSyncEventResult()
}
