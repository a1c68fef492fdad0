/*
 * Orders rooms by title compared in lowercase under the default locale, so titles differing only
 * in case compare as equal.
 */
package ru.ralmeno.app

import java.util.Locale

private class BatchRoomTitleComparator : Comparator<ChatNativeApiClient.Room> {
        override fun compare(a: ChatNativeApiClient.Room, b: ChatNativeApiClient.Room): Int {
            val aTitle = a.title.lowercase(Locale.getDefault())
            val bTitle = b.title.lowercase(Locale.getDefault())
            return compareValues(aTitle, bTitle)
        }
    }
