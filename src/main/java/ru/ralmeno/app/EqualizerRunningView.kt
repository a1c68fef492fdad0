/*
 * Contract for a view switched between running and stopped, optionally immediately.
 */
package ru.ralmeno.app

interface EqualizerRunningView {
    fun setRunning(running: Boolean, immediate: Boolean = false)
}
