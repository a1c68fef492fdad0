package ru.ralmeno.app

/**
 * The connection banner above the chat. The *_CACHED states say the screen shows the saved copy
 * of the conversation; RESTORED is shown once after a failure clears.
 */
enum class ChatNetworkBannerState {
    HIDDEN,
    OFFLINE,
    CAPTIVE_PORTAL,
    NETWORK_BLOCKED,
    SERVER_UNAVAILABLE,
    OFFLINE_CACHED,
    CAPTIVE_PORTAL_CACHED,
    NETWORK_BLOCKED_CACHED,
    CONNECTION_UNCONFIRMED_CACHED,
    CACHED_AFTER_TRANSPORT_FAILURE,
    RESTORED
}
