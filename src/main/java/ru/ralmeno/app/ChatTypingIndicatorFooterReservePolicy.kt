package ru.ralmeno.app

/**
 * Height reserved for the typing indicator footer: the sum of the non-negative
 * parts, capped at [Int.MAX_VALUE].
 */
object ChatTypingIndicatorFooterReservePolicy {

    internal fun resolvePx(
        lineHeightPx: Int,
        paddingTopPx: Int,
        paddingBottomPx: Int,
        messageGapPx: Int
    ): Int {
        // Summing as Long avoids Int overflow. Two Int.MAX_VALUE parts give Int.MAX_VALUE.
        val sum = lineHeightPx.coerceAtLeast(0).toLong() +
            paddingTopPx.coerceAtLeast(0).toLong() +
            paddingBottomPx.coerceAtLeast(0).toLong() +
            messageGapPx.coerceAtLeast(0).toLong()
        return sum.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
