/*
 * Orders CalendarDay values by their day field, ascending.
 */
package ru.ralmeno.app

class ChatNativeApiClientParseCalendarDaysComparator<T> :
        Comparator<ChatNativeApiClient.CalendarDay> {
        override fun compare(a: ChatNativeApiClient.CalendarDay, b: ChatNativeApiClient.CalendarDay): Int =
            compareValues(a.day, b.day)
    }
