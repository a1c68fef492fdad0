package ru.ralmeno.app

/**
 * Gate for the recycler diagnostics. They are enabled in every build; [isRuntimeEnabled] does not
 * depend on its argument.
 */
internal object ChatStaticMediaRecyclerDiagnosticsProductionGate {
    /**
     * Setting this to false turns the diagnostics off in every build, debuggable or not.
     */
    const val RELEASE_ENABLED = true

    internal fun isRuntimeEnabled(debuggable: Boolean): Boolean = RELEASE_ENABLED
}
