/*
 * Both checks return true for any debuggable value while their release constants are true. The
 * debuggable flag only matters once a constant is false.
 */
package ru.ralmeno.app

/**
 * Runtime production switch for the native text renderer.
 */
internal object ChatTextRecyclerProductionGate {
    const val RELEASE_ENABLED: Boolean = true

    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean =
        debuggable || RELEASE_ENABLED

    const val REPLY_RELEASE_ENABLED: Boolean = true

    internal fun isReplyRuntimeEnabled(debuggable: Boolean): Boolean =
        debuggable || REPLY_RELEASE_ENABLED
}
