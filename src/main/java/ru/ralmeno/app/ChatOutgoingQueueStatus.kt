/*
 * Lists the states an outgoing chat queue entry can be in.
 */
package ru.ralmeno.app

enum class ChatOutgoingQueueStatus {
    QUEUED,
    WAITING_NETWORK,
    SENDING,
    FAILED,
    SENT
}
