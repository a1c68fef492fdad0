/*
 * Decides whether an incoming chat push belongs to this signed-in user and this install; all
 * eleven conditions must hold, otherwise it returns false.
 */
package ru.ralmeno.app

object ChatPushOwnershipPolicy {
    /**
     * The positive and non-blank checks stop unset ids on both sides from counting as a match;
     * contract versions below 5 are refused.
     */
    fun accepts(snapshot: ChatPushOwnershipSnapshot, payload: ChatPushPayload): Boolean =
        snapshot.hasAuthToken &&
            !snapshot.explicitLogoutBlocked &&
            snapshot.currentOwnerAppUserId > 0L &&
            snapshot.currentOwnerAppUserId == snapshot.registeredOwnerAppUserId &&
            snapshot.registeredChatUserId > 0L &&
            snapshot.registeredChatUserId == payload.recipientChatUserId &&
            snapshot.localInstallId.isNotBlank() &&
            snapshot.localInstallId == payload.recipientInstallId &&
            snapshot.localRegistrationId.isNotBlank() &&
            snapshot.localRegistrationId == payload.recipientRegistrationId &&
            payload.contractVersion >= 5
}
