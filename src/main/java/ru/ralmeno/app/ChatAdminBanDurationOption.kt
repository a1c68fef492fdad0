/*
 * One ban length choice: lookup key, menu label, success text and permanence flag.
 */
package ru.ralmeno.app

internal data class ChatAdminBanDurationOption(
    val key: String,
    val label: String,
    val successLabel: String,
    val permanent: Boolean = false,
)
