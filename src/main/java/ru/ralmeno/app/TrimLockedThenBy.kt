/*
 * Breaks ties of a base entry comparator by ascending creation time; for example, equal access
 * times put the earlier-created entry first.
 */
package ru.ralmeno.app

private class TrimLockedThenBy(
    private val base: Comparator<ChatMessageMediaDiskCache.Entry>,
) : Comparator<ChatMessageMediaDiskCache.Entry> {

    override fun compare(a: ChatMessageMediaDiskCache.Entry, b: ChatMessageMediaDiskCache.Entry): Int =
        base.compare(a, b).let { first ->
            if (first != 0) first else compareValues(a.createdAt, b.createdAt)
        }
}
