package ru.ralmeno.app

/**
 * What the encrypted store must hold after plain values are moved into it. Values written by the
 * fallback are the newest state, keys it removed included, so they replace the secure snapshot
 * whole. Plain values the fallback never touched are older than anything stored securely, so the
 * secure values win key by key.
 */
internal class AuthPrefsRecoveryPlan(
    val replaceSecureSnapshot: Boolean,
    val targetSecureValues: Map<String, *>,
) {
    companion object {
        fun create(
            plainValues: Map<String, *>,
            secureValues: Map<String, *>,
            fallbackWasMutated: Boolean,
        ): AuthPrefsRecoveryPlan =
            if (fallbackWasMutated) {
                AuthPrefsRecoveryPlan(replaceSecureSnapshot = true, targetSecureValues = plainValues)
            } else {
                AuthPrefsRecoveryPlan(replaceSecureSnapshot = false, targetSecureValues = plainValues + secureValues)
            }
    }
}
