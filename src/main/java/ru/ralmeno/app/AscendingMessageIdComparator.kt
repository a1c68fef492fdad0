/*
 * Orders chat messages by their id, smallest first, for sorting.
 */
package ru.ralmeno.app

private val GrindChatShellActivity.ascendingMessageIdComparator
    get() = compareBy<ChatNativeApiClient.Message> { it.id }
