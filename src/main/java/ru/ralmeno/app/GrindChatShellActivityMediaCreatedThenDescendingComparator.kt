/*
 * Sorts personal media items by a wrapped comparator, and only when it reports a tie, puts the
 * newer item first by createdAt.
 */
package ru.ralmeno.app

import java.util.Comparator
import kotlin.comparisons.compareValues

    class GrindChatShellActivityMediaCreatedThenDescendingComparator(
        private val comparator: Comparator<ChatPersonalMediaItem>
    ) : Comparator<ChatPersonalMediaItem> {
        
        override fun compare(a: ChatPersonalMediaItem, b: ChatPersonalMediaItem): Int {
            val previousCompare = comparator.compare(a, b)
            // Swapping the arguments makes createdAt 200 sort before 100.
            return previousCompare.takeIf { it != 0 } ?: compareValues(b.createdAt, a.createdAt)
        }
    }
