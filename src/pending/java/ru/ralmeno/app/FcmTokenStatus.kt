package ru.ralmeno.app

/**
 * What the server decided about a registered push token: ACTIVE, or WITHDRAWN when it refuses
 * the token and the install must stop expecting pushes for it.
 */
enum class FcmTokenStatus {
    ACTIVE,
    WITHDRAWN
}
