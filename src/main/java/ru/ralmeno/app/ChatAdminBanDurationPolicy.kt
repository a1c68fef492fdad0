/*
 * Supplies the fixed list of ban lengths for chat admins and finds an option by its key.
 */
package ru.ralmeno.app

/**
 * Ban durations offered to chat admins; the option at index 1 (24 hours) is the default.
 */
internal object ChatAdminBanDurationPolicy {
    /**
     * Order matters: defaultIndex points into this list by position, so inserting an entry before
     * the 24-hour one moves the default.
     */
    private val options: List<ChatAdminBanDurationOption> = listOf(
        ChatAdminBanDurationOption(key = "one_hour", label = "1 час", successLabel = "на 1 час"),
        ChatAdminBanDurationOption(key = "one_day", label = "24 часа", successLabel = "на 24 часа"),
        ChatAdminBanDurationOption(key = "seven_days", label = "7 дней", successLabel = "на 7 дней"),
        ChatAdminBanDurationOption(key = "thirty_days", label = "30 дней", successLabel = "на 30 дней"),
        ChatAdminBanDurationOption(
            key = "permanent",
            label = "Бессрочно",
            successLabel = "бессрочно",
            permanent = true,
        ),
    )

    internal fun all(): List<ChatAdminBanDurationOption> = options

    internal fun defaultIndex(): Int = 1

    /**
     * Only the argument is trimmed, so " one_day " finds the 24-hour option, while an unknown key
     * gives null.
     */
    internal fun byKey(key: String): ChatAdminBanDurationOption? =
        options.firstOrNull { it.key == key.trim() }
}
