/*
 * Holds the local sign-in, logout and registration state that ChatPushOwnershipPolicy compares
 * against each push payload.
 */
package ru.ralmeno.app

data class ChatPushOwnershipSnapshot(
    val hasAuthToken: Boolean,
    val explicitLogoutBlocked: Boolean,
    val currentOwnerAppUserId: Long,
    val registeredOwnerAppUserId: Long,
    val registeredChatUserId: Long,
    val localInstallId: String,
    val localRegistrationId: String
)
