/*
 * Classifies a server error string as terminal chat-access revocation and supplies the message
 * shown to the user.
 */
package ru.ralmeno.app

internal object ChatAccessRevocationPolicy {
    const val ERROR_AUTH_REQUIRED: String = "auth_required"

    internal fun isTerminal(error: String): Boolean {
        // Surrounding whitespace is ignored, but the comparison is case-sensitive.
        return error.trim() == ERROR_AUTH_REQUIRED
    }

    internal fun userMessage(): String {
        return "Доступ к чату ограничен."
    }
}
