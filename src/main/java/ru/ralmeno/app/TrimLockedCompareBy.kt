/*
 * Orders cache entries by ascending last-access time, so the least recently accessed come first.
 */
package ru.ralmeno.app

private class TrimLockedCompareBy : Comparator<ChatMessageMediaDiskCache.Entry> {

    override fun compare(a: ChatMessageMediaDiskCache.Entry, b: ChatMessageMediaDiskCache.Entry): Int =
        compareValues(a.lastAccessAt, b.lastAccessAt)
}
