/*
 * Converts chat messages from the network client into flat cache records and back, for one cache
 * target. toRecord checks the target and message id, spreads the optional media attachment into
 * separate fields (0 or empty when absent) and stores reactions as a JSON array string. toMessage
 * rebuilds the target from the record's own fields, applies the same checks, works out the media
 * kind again through the presentation policy and parses the reactions string. Reaction parsing
 * drops unusable entries and never throws. The three-argument toRecord calls the four-argument
 * one, so both share the same mapping.
 */
package ru.ralmeno.app

import org.json.JSONArray
import org.json.JSONObject

internal object ChatLocalCacheMessageCodec {
    // region Строгий сбор
    fun toRecord(
        target: ChatLocalCacheTarget,
        message: ChatNativeApiClient.Message,
        serverSeenAt: Long,
        cacheUpdatedAt: Long
    ): ChatCachedMessageRecord? {
        // An invalid target or a non-positive id gives null, so callers must skip the message
        // rather than store it.
        if (!target.validate() || message.id <= 0L) return null
        val media = message.media
        // createdAtEpochMs is always written as 0 here, and only the raw createdAt text is carried
        // into the record.
        return ChatCachedMessageRecord(
            ownerAppUserId = target.ownerAppUserId,
            targetType = target.targetType,
            roomId = target.roomId,
            roomChatId = target.roomChatId,
            messageId = message.id,
            senderUserId = message.userId,
            author = message.author,
            avatarUrl = message.avatarUrl,
            content = message.content,
            timeLabel = message.time,
            createdAtRaw = message.createdAt,
            createdAtEpochMs = 0L,
            isMe = message.isMe,
            isEdited = message.isEdited,
            replyToMessageId = message.replyToMessageId,
            replyAuthor = message.replyAuthor,
            replyText = message.replyText,
            deliveryStatus = message.deliveryStatus,
            imageUrl = message.imageUrl,
            mediaId = media?.id ?: 0L,
            mediaType = media?.type.orEmpty(),
            mediaUrl = media?.url.orEmpty(),
            mediaThumbUrl = media?.thumbUrl.orEmpty(),
            mediaMimeType = media?.mimeType.orEmpty(),
            mediaTitle = media?.title.orEmpty(),
            reactionsJson = encodeReactions(message.reactions),
            serverSeenAt = serverSeenAt,
            cacheUpdatedAt = cacheUpdatedAt
        )
    }

    /**
     * serverSeenAt is used for both timestamps, so serverSeenAt 1000 also gives cacheUpdatedAt
     * 1000.
     */
    fun toRecord(
        target: ChatLocalCacheTarget,
        message: ChatNativeApiClient.Message,
        serverSeenAt: Long
    ): ChatCachedMessageRecord? = toRecord(target, message, serverSeenAt, serverSeenAt)
    // endregion

    // region Восстановление
    fun toMessage(record: ChatCachedMessageRecord): ChatNativeApiClient.Message? {
        val target = ChatLocalCacheTarget(
            record.ownerAppUserId,
            record.targetType,
            record.roomId,
            record.roomChatId
        )
        // These are the same checks as in toRecord, so a record with a broken target or an id of 0
        // or below comes back as null instead of a message.
        if (!target.validate() || record.messageId <= 0L) return null
        // The media kind is re-derived from the cached fields; the first Input parameter keeps its default.
        val replayKind = ChatCanonicalMediaPresentationPolicy.resolve(
            ChatCanonicalMediaPresentationPolicy.Input(
                imageUrl = record.imageUrl,
                mediaType = record.mediaType,
                mediaMimeType = record.mediaMimeType,
                mediaUrl = record.mediaUrl
            )
        ).wireName
        // The attachment is rebuilt only when mediaUrl is not blank. A record with a media type
        // but a blank URL returns media as null, while mediaKind still comes from the policy
        // result.
        val media = record.mediaUrl.takeIf(String::isNotBlank)?.let {
            ChatNativeApiClient.MediaAttachment(
                id = record.mediaId,
                type = record.mediaType,
                url = it,
                thumbUrl = record.mediaThumbUrl,
                mimeType = record.mediaMimeType,
                title = record.mediaTitle,
                kind = replayKind
            )
        }
        // The same replayKind goes into both the attachment and the message, so the two always
        // agree.
        return ChatNativeApiClient.Message(
            id = record.messageId,
            userId = record.senderUserId,
            author = record.author,
            avatarUrl = record.avatarUrl,
            content = record.content,
            time = record.timeLabel,
            createdAt = record.createdAtRaw,
            isMe = record.isMe,
            isEdited = record.isEdited,
            replyToMessageId = record.replyToMessageId,
            replyAuthor = record.replyAuthor,
            replyText = record.replyText,
            deliveryStatus = record.deliveryStatus,
            reactions = decodeReactions(record.reactionsJson),
            imageUrl = record.imageUrl,
            media = media,
            mediaKind = replayKind
        )
    }
    // endregion

    // region Реакции
    private fun encodeReactions(values: List<ChatNativeApiClient.Reaction>): String {
        // Each reaction becomes one object with its authors nested inside, and an empty list
        // encodes as "[]".
        val array = JSONArray()
        values.forEach { reaction ->
            array.put(JSONObject()
                .put("key", reaction.key)
                .put("emoji", reaction.emoji)
                .put("count", reaction.count)
                .put("mine", reaction.mine)
                .put("authors", encodeReactionAuthors(reaction.authors)))
        }
        return array.toString()
    }

    /**
     * These snake_case keys must match the ones read in decodeReactionAuthors, or authors come
     * back with default values.
     */
    private fun encodeReactionAuthors(values: List<ChatNativeApiClient.ReactionAuthor>): JSONArray {
        val array = JSONArray()
        values.forEach { author ->
            array.put(JSONObject()
                .put("user_id", author.userId)
                .put("name", author.name)
                .put("avatar_url", author.avatarUrl)
                .put("initial", author.initial)
                .put("is_me", author.isMe))
        }
        return array
    }

    /**
     * Any parse failure, such as a blank or non-array string, gives an empty list instead of an
     * exception.
     */
    private fun decodeReactions(raw: String): List<ChatNativeApiClient.Reaction> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                // Array items that are not objects are skipped.
                val value = array.optJSONObject(index) ?: continue
                val key = value.optString("key", "").trim()
                // A negative count is clamped to 0 and then dropped by the next check. For
                // example, count -3 becomes 0 and is skipped, and a key of spaces trims to blank
                // and is also skipped.
                val count = value.optInt("count", 0).coerceAtLeast(0)
                if (key.isBlank() || count <= 0) continue
                add(ChatNativeApiClient.Reaction(
                    key = key,
                    emoji = value.optString("emoji", key).trim().ifBlank { key },
                    count = count,
                    mine = value.optBoolean("mine", false),
                    authors = decodeReactionAuthors(value.optJSONArray("authors"))
                ))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * A missing "authors" array gives an empty list. Author entries are not filtered, and missing
     * fields default to 0, "" or false.
     */
    private fun decodeReactionAuthors(array: JSONArray?): List<ChatNativeApiClient.ReactionAuthor> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                add(ChatNativeApiClient.ReactionAuthor(
                    userId = value.optLong("user_id", 0L),
                    name = value.optString("name", ""),
                    avatarUrl = value.optString("avatar_url", ""),
                    initial = value.optString("initial", ""),
                    isMe = value.optBoolean("is_me", false)
                ))
            }
        }
    }
    // endregion
}
