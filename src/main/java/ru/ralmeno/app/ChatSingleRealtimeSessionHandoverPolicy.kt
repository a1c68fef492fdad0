/*
 * Stateless checks for handing a realtime session between a visible and a global transport; each
 * returns true only when every condition holds, and an owner id of zero or below always gives
 * false.
 */
package ru.ralmeno.app

object ChatSingleRealtimeSessionHandoverPolicy {
    fun canActivateVisibleTransport(
        currentOwnerAppUserId: Long,
        requestedOwnerAppUserId: Long,
        chatUserId: Long,
        appInForeground: Boolean
    ): Boolean {
        return currentOwnerAppUserId > 0L &&
            requestedOwnerAppUserId == currentOwnerAppUserId &&
            chatUserId > 0L &&
            appInForeground
    }

    fun shouldReleaseVisibleTransport(
        activeVisibleOwnerAppUserId: Long,
        closingOwnerAppUserId: Long
    ): Boolean {
        return activeVisibleOwnerAppUserId > 0L &&
            activeVisibleOwnerAppUserId == closingOwnerAppUserId
    }

    fun shouldResumeGlobalTransport(
        currentOwnerAppUserId: Long,
        releasedOwnerAppUserId: Long,
        runtimeRunning: Boolean,
        appInForeground: Boolean
    ): Boolean {
        // Resuming also needs the released owner to still be the current owner, so current 7 with
        // released 5 gives false.
        return releasedOwnerAppUserId > 0L &&
            currentOwnerAppUserId == releasedOwnerAppUserId &&
            runtimeRunning &&
            appInForeground
    }
}
