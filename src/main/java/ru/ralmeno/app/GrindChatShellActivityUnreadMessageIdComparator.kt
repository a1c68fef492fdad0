/*
 * Sorts messages by ascending id.
 */
package ru.ralmeno.app

import java.util.Comparator
import kotlin.comparisons.compareValues

    class GrindChatShellActivityUnreadMessageIdComparator : Comparator<ChatNativeApiClient.Message> {
        
        override fun compare(a: ChatNativeApiClient.Message, b: ChatNativeApiClient.Message): Int {
            // For ids 3 and 7 this returns a negative number, so 3 sorts before 7.
            return compareValues(a.id, b.id)
        }
    }
