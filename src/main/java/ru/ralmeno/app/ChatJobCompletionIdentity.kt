package ru.ralmeno.app

/** Checks whether an async completion belongs to the currently tracked job. */
internal object ChatJobCompletionIdentity {
    /** Returns whether the currently tracked job is still the exact completing job. */
    internal fun isCurrent(current: Any?, completed: Any): Boolean = current === completed
}
