/*
 * Counts media facts in one pass. Each fact adds to the supported, blank-MIME and blank-extension
 * tallies, and its cleaned-up reason is tallied in a map whose entries are joined into the token.
 */
package ru.ralmeno.app

import java.util.Locale

/**
 * Aggregates media eligibility facts into counts and a sorted token of sanitized reasons
 * ("reason:count" pairs joined by '.').
 */
internal object ChatStaticMediaRecyclerEligibilityDiagnosticsPolicy {
    data class MediaFact(
        val supported: Boolean,
        val reason: String,
        val mimeBlank: Boolean,
        val extensionBlank: Boolean,
    )

    data class Summary(
        val mediaCount: Int,
        val supportedCount: Int,
        val unsupportedCount: Int,
        val blankMimeCount: Int,
        val blankExtensionCount: Int,
        val reasonCountsToken: String,
    )

    internal fun summarize(facts: List<MediaFact>): Summary {
        var supported = 0
        var blankMime = 0
        var blankExtension = 0
        /**
         * The sorted map keeps reasons in key order, so the same facts give the same token
         * whatever their list order.
         */
        val reasons = sortedMapOf<String, Int>()
        facts.forEach { fact ->
            if (fact.supported) supported += 1
            if (fact.mimeBlank) blankMime += 1
            if (fact.extensionBlank) blankExtension += 1
            val reason = sanitizeReason(fact.reason)
            reasons[reason] = (reasons[reason] ?: 0) + 1
        }
        /**
         * An empty list gives zero counts and the token "none", since joining no entries yields a
         * blank string.
         */
        return Summary(
            mediaCount = facts.size,
            supportedCount = supported,
            unsupportedCount = facts.size - supported,
            blankMimeCount = blankMime,
            blankExtensionCount = blankExtension,
            reasonCountsToken = reasons.entries.joinToString(".") { "${it.key}:${it.value}" }.ifBlank { "none" },
        )
    }

    /**
     * Example: " Bad PDF " becomes "bad_pdf". Distinct raw reasons can merge into one key, and a
     * blank result becomes "unknown".
     */
    private fun sanitizeReason(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_.:-]"), "_")
            .take(64)
        return normalized.ifBlank { "unknown" }
    }
}
