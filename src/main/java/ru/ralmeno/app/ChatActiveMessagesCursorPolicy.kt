package ru.ralmeno.app

/** Правила курсора активной ленты сообщений. */
internal object ChatActiveMessagesCursorPolicy {
    /**
     * Возвращает наибольший положительный id сообщения из ответа или null, если такого нет.
     */
    internal fun snapshotCursor(messages: List<ChatNativeApiClient.Message>): Long? {
        return messages.asSequence()
            .map { it.id }
            .filter { it > 0L }
            .maxOrNull()
    }

    /**
     * Курсор можно сдвинуть, если все значения положительны, новый не меньше ожидаемого,
     * а текущий равен ожидаемому или не меньше нового.
     */
    internal fun canAdvance(currentCursor: Long, expectedCursor: Long, nextCursor: Long): Boolean {
        // Example: current 10, expected 10, next 15 passes. Current 12, expected 10, next 15
        // fails. Current 20, expected 10, next 15 passes.
        return currentCursor > 0L && expectedCursor > 0L && nextCursor >= expectedCursor &&
            (currentCursor == expectedCursor || currentCursor >= nextCursor)
    }
}
