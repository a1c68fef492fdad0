/*
 * Sorts personal media items so the one used most recently comes first.
 */
package ru.ralmeno.app

import java.util.Comparator
import kotlin.comparisons.compareValues

    class GrindChatShellActivityMediaLastUsedDescendingComparator : Comparator<ChatPersonalMediaItem> {
        
        override fun compare(a: ChatPersonalMediaItem, b: ChatPersonalMediaItem): Int {
            // Swapping the arguments reverses the natural order.
            return compareValues(b.lastUsedAt, a.lastUsedAt)
        }
    }
