/*
 * Maps theme choices to fixed storage strings and back, giving null for unknown or null text.
 */
package ru.ralmeno.app

enum class ChatThemeMode(val storageValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun fromStorage(value: String?): ChatThemeMode? =
            entries.firstOrNull { it.storageValue == value }
    }
}
