package ru.ralmeno.app

/**
 * Определяет, относится ли путь запроса к endpoint `messages.php` или
 * `messages_delta.php`, ответ которого несёт авторитетную chat admin capability.
 */
internal object ChatAdminCapabilityRequestPathPolicy {
    fun carriesAuthoritativeCapability(pathAndQuery: String): Boolean {
        // "/messages.php?x=1" becomes "messages.php"; a deeper path like "api/messages.php" does
        // not match.
        val endpoint = pathAndQuery
            .trim()
            .trimStart('/')
            .substringBefore('?')
        return endpoint == "messages.php" || endpoint == "messages_delta.php"
    }
}
