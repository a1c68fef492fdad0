/*
 * Enables the static sticker recycler in debuggable builds, and in release builds because the
 * release flag is true.
 */
package ru.ralmeno.app

object ChatStaticStickerRecyclerProductionGate {
    const val RELEASE_ENABLED = true

    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean =
        debuggable || RELEASE_ENABLED
}
