/*
 * Surface ownership events: accepted source or poster commits, rejected owner commits, blocked
 * stale player callbacks.
 */
package ru.ralmeno.app

internal enum class ChatVideoGifSurfaceOwnershipEvent {
    SOURCE_COMMIT_ACCEPTED,
    POSTER_COMMIT_ACCEPTED,
    POSTER_UNAVAILABLE_ACCEPTED,
    OWNER_COMMIT_REJECTED,
    STALE_PLAYER_CALLBACK_BLOCKED,
}
