/*
 * Compares two messages by their ids using compareValues, so sorted lists run in ascending id
 * order.
 */
package ru.ralmeno.app

import java.util.Comparator

/**
 * Orders messages by their ids.
 */
object MessageIdComparator1 : Comparator<ChatNativeApiClient.Message> {
    override fun compare(a: ChatNativeApiClient.Message, b: ChatNativeApiClient.Message): Int =
        compareValues(a.id, b.id)
}
