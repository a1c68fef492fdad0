/*
 * Holds the ok flag with a token or an error code; both strings default to empty.
 */
package ru.ralmeno.app

data class ChatTokenBurstIssueResult(
    val ok: Boolean,
    val token: String = "",
    val error: String = ""
)
