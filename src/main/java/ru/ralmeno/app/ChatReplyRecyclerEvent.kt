/*
 * Three event kinds that a chat reply list can signal.
 */
package ru.ralmeno.app

enum class ChatReplyRecyclerEvent {
    LOADED_TARGET,
    HISTORICAL_TARGET,
    HIGHLIGHT_COMMITTED
}
