/*
 * Reports messages written and whether target state was written atomically.
 */
package ru.ralmeno.app

internal data class ChatLocalCacheAtomicWriteResult(
    val writtenMessages: Int,
    val targetStateWritten: Boolean
)
