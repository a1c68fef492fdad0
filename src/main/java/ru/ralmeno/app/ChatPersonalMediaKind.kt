/*
 * Pairs each personal media kind with a wire name and parses names back.
 */
package ru.ralmeno.app

import java.util.Locale

enum class ChatPersonalMediaKind(val wireName: String) {
    GIF("gif"),
    STICKER("sticker");

    companion object {
        /**
         * Input is trimmed and lowercased first, so " GIF " gives GIF; unknown names give null.
         */
        fun fromWire(raw: String): ChatPersonalMediaKind? =
            entries.firstOrNull { it.wireName == raw.trim().lowercase(Locale.US) }
    }
}
