/*
 * Static-media paging is on whenever RELEASE_ENABLED is true, whatever debuggable says.
 */
package ru.ralmeno.app

internal object ChatStaticMediaRecyclerPagingProductionGate {
    const val RELEASE_ENABLED = true

    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean {
        return RELEASE_ENABLED
    }
}
