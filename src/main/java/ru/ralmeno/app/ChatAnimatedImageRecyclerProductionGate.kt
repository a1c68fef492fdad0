/*
 * Reports enabled when the release flag is true or the build is debuggable.
 */
package ru.ralmeno.app

internal object ChatAnimatedImageRecyclerProductionGate {
    const val RELEASE_ENABLED = true

    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean = RELEASE_ENABLED || debuggable
}
