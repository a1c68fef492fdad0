package ru.ralmeno.app

/**
 * Release enablement is a compile-time constant; the runtime check does not
 * depend on its argument.
 */
object ChatVideoGifRecyclerProductionGate {
    const val RELEASE_ENABLED: Boolean = true

    /**
     * Debug and release builds get the same answer; only RELEASE_ENABLED switches it.
     */
    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean = RELEASE_ENABLED
}
