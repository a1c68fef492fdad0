/*
 * Ways to render an initial chat snapshot, from full rebuild down to a pin-only update.
 */
package ru.ralmeno.app

internal enum class ChatInitialSnapshotRenderDecision {
    FULL_REBUILD,
    ACCEPT_WITHOUT_REBUILD,
    UPDATE_PIN_WITHOUT_REBUILD,
}
