package ru.ralmeno.app

/**
 * Lets AuthSecurePrefs tell whether fallback (plain) storage was written while a migration into
 * encrypted storage was reading it: each finished fallback mutation moves the generation on.
 * Both members are called with [lock] held.
 */
internal class AuthPrefsMigrationCoordinator {
    val lock = Any()
    private var generation = 0L

    fun generationLocked(): Long = generation

    fun mutationFinishedLocked() {
        generation++
    }
}
