/*
 * Turns a loosely typed pin-capability response into a Parsed value. It returns null as soon as
 * any field fails its check, so callers get either a fully typed result or nothing.
 */
package ru.ralmeno.app

internal object ChatPinCapabilityContract {
    data class Parsed(
        val roomId: Long,
        val roomChatId: Long,
        val canPinMessages: Boolean
    )

    internal fun parseAuthoritative(
        identityAccepted: Boolean,
        okValue: Any?,
        roomIdValue: Any?,
        roomChatIdValue: Any?,
        capabilityValue: Any?
    ): Parsed? {
        /**
         * Rejects the response unless identity was accepted, ok is exactly Boolean true, and the
         * capability is an actual Boolean rather than a string or number.
         */
        if (
            !identityAccepted ||
            okValue != true ||
            capabilityValue !is Boolean
        ) {
            return null
        }

        val roomId = strictLong(roomIdValue) ?: return null
        val roomChatId = strictLong(roomChatIdValue) ?: return null
        /**
         * roomChatId may be zero but roomId must be positive: (5, 0) passes, while (0, 3) fails.
         */
        if (roomId <= 0L || roomChatId < 0L) {
            return null
        }

        return Parsed(
            roomId = roomId,
            roomChatId = roomChatId,
            canPinMessages = capabilityValue
        )
    }

    /**
     * Widens only integral boxed types. Double, Float, String and null give null, so 5.0 is
     * rejected.
     */
    private fun strictLong(raw: Any?): Long? =
        when (raw) {
            is Byte -> raw.toLong()
            is Short -> raw.toLong()
            is Int -> raw.toLong()
            is Long -> raw
            else -> null
        }
}
