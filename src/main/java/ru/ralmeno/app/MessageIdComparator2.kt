/*
 * Ranks two messages by comparing their ids with compareValues, which gives an ascending id order.
 */
package ru.ralmeno.app

import java.util.Comparator

/**
 * Orders messages by their ids.
 */
object MessageIdComparator2 : Comparator<ChatNativeApiClient.Message> {
    override fun compare(a: ChatNativeApiClient.Message, b: ChatNativeApiClient.Message): Int =
        compareValues(a.id, b.id)
}
