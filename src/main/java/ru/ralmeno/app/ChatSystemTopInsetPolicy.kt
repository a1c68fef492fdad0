/*
 * Returns the top padding still needed: the reported inset clamped at zero, minus the already
 * excluded part clamped to 0..inset. For example, inset 80 with 100 excluded gives 0.
 */
package ru.ralmeno.app

internal object ChatSystemTopInsetPolicy {
    fun requiredPaddingPx(reportedTopInsetPx: Int, alreadyExcludedTopPx: Int): Int {
        val safeInset = reportedTopInsetPx.coerceAtLeast(0)
        val excluded = alreadyExcludedTopPx.coerceIn(0, safeInset)
        return safeInset - excluded
    }
}
