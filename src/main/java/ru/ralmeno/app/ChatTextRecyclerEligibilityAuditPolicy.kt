/*
 * Decides which renderer to report, text_recycler or legacy_scroll, and why. It checks policy
 * eligibility, then foundation validity, then the render outcome, and the first failing check
 * supplies the reason.
 */
package ru.ralmeno.app

internal object ChatTextRecyclerEligibilityAuditPolicy {
    data class Result(
        val selectedRenderer: String,
        val reason: String
    )

    internal fun resolve(
        policyEligible: Boolean,
        policyReason: String,
        foundationValid: Boolean?,
        rendered: Boolean
    ): Result {
        /**
         * A blank policy reason falls back to policy_rejected, so a rejection from this branch
         * always carries a non-blank reason.
         */
        if (!policyEligible) {
            return Result(
                selectedRenderer = "legacy_scroll",
                reason = policyReason.ifBlank { "policy_rejected" }
            )
        }
        if (foundationValid == null) {
            return Result("legacy_scroll", "foundation_unavailable")
        }
        if (!foundationValid) {
            return Result("legacy_scroll", "foundation_invalid")
        }
        if (!rendered) {
            return Result("legacy_scroll", "render_rejected")
        }
        return Result("text_recycler", "eligible")
    }
}
