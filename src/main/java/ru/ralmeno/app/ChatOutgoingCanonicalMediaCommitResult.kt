/*
 * Result value holding a single cached local URL string.
 */
package ru.ralmeno.app

data class ChatOutgoingCanonicalMediaCommitResult(
    val cachedLocalUrl: String
)
