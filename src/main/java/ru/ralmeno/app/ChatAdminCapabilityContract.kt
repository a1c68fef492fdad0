package ru.ralmeno.app

/**
 * Returns an admin capability flag only when the identity was accepted, the `ok` value is true and
 * the capability value is a Boolean (including an explicit false); otherwise the capability is
 * absent (null).
 */
internal object ChatAdminCapabilityContract {
    /**
     * A non-Boolean capability, such as the string "true", yields null rather than false.
     */
    internal fun parseAuthoritative(
        identityAccepted: Boolean,
        okValue: Any?,
        capabilityValue: Any?,
    ): Boolean? =
        if (identityAccepted && okValue == true && capabilityValue is Boolean) capabilityValue else null
}
