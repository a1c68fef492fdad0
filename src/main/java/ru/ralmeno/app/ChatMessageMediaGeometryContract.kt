/*
 * Picks trusted media size hints from chat messages and chooses which ones to persist. trustedHint
 * takes the trimmed image URL, or the media URL when that is blank. It prefers the message's own
 * image size, then falls back to the media size, and returns null when neither passes
 * ChatStableMediaGeometryPolicy.
 */
package ru.ralmeno.app

internal object ChatMessageMediaGeometryContract {
    const val MAX_PERSISTED_HINTS_PER_PASS = 160

    data class Hint(
        val sourceUrl: String,
        val width: Int,
        val height: Int,
    )

    fun trustedHint(message: ChatNativeApiClient.Message): Hint? {
        val sourceUrl = message.imageUrl.trim().ifBlank { message.media?.url.orEmpty().trim() }
        if (sourceUrl.isBlank()) return null
        return when {
            ChatStableMediaGeometryPolicy.isUsableHint(message.imageWidth, message.imageHeight) ->
                Hint(sourceUrl, message.imageWidth, message.imageHeight)
            ChatStableMediaGeometryPolicy.isUsableHint(message.media?.width ?: 0, message.media?.height ?: 0) ->
                Hint(sourceUrl, message.media?.width ?: 0, message.media?.height ?: 0)
            else -> null
        }
    }

    fun selectForPersistence(
        messages: List<ChatNativeApiClient.Message>,
        limit: Int = MAX_PERSISTED_HINTS_PER_PASS,
    ): List<Pair<ChatNativeApiClient.Message, Hint>> {
        if (limit <= 0 || messages.isEmpty()) return emptyList()
        val newestBySource = linkedMapOf<String, Pair<ChatNativeApiClient.Message, Hint>>()
        // Walking from the end of the list lets putIfAbsent keep the last occurrence of each URL.
        // For example, three messages sharing one URL yield only the final one. Once limit entries
        // are held, the remaining messages are skipped.
        messages.asReversed().forEach { message ->
            if (newestBySource.size >= limit) return@forEach
            val hint = trustedHint(message) ?: return@forEach
            newestBySource.putIfAbsent(hint.sourceUrl, message to hint)
        }
        return newestBySource.values.toList()
    }
}
