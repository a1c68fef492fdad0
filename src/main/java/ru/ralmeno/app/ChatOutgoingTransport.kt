/*
 * Sends one queued outgoing item and reports how the send went.
 */
package ru.ralmeno.app

internal interface ChatOutgoingTransport {
    suspend fun send(item: ChatOutgoingQueueItem): ChatOutgoingTransportResult
}
