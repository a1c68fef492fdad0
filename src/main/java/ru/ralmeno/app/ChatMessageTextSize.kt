/*
 * Lists the selectable chat text sizes, each pairing a storage string with a font size in sp.
 */
package ru.ralmeno.app

enum class ChatMessageTextSize(
    val storageValue: String,
    val textSizeSp: Float
) {
    SMALL(storageValue = "small", textSizeSp = 11f),
    STANDARD(storageValue = "standard", textSizeSp = 12.2f),
    MEDIUM(storageValue = "medium", textSizeSp = 14f),
    LARGE(storageValue = "large", textSizeSp = 16f);

    companion object {
        /**
         * Exact case-sensitive match; null or an unknown string returns null, leaving any fallback
         * to the caller.
         */
        fun fromStorage(value: String?): ChatMessageTextSize? {
            return entries.find { option -> option.storageValue == value }
        }
    }
}
