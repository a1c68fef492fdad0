package ru.ralmeno.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object ChatNativeApiClient {
    fun parsePoll(json: JSONObject?): Poll? {
        json ?: return null
        val id = json.optLong("id", 0L)
        // Polls without a positive id are rejected outright.
        if (id <= 0L) return null
        val question = json.optString("question", "").trim()
        val optionsJson = json.optJSONArray("options")
        val options = ArrayList<PollOption>()
        if (optionsJson != null) {
            for (i in 0 until optionsJson.length()) {
                val item = optionsJson.optJSONObject(i) ?: continue
                options.add(PollOption(
                    id = item.optInt("id", 0),
                    text = item.optString("text", "").trim(),
                    votesCount = item.optInt("votes_count", item.optInt("votes", 0)),
                    percent = item.optInt("percent", 0),
                    isVoted = item.optBoolean("is_voted", false),
                ))
            }
        }
        val myVotesJson = json.optJSONArray("my_votes")
        val myVotes = ArrayList<Int>()
        if (myVotesJson != null) {
            // Non-numeric entries are added as 0.
            for (i in 0 until myVotesJson.length()) myVotes.add(myVotesJson.optInt(i))
        }
        return Poll(
            id = id,
            messageId = json.optLong("message_id", 0L),
            creatorUserId = json.optLong("creator_user_id", 0L),
            question = question,
            isAnonymous = json.optBoolean("is_anonymous", true),
            allowsMultiple = json.optBoolean("allows_multiple_answers", false),
            isQuiz = json.optBoolean("is_quiz", false),
            correctOptionId = if (json.has("correct_option_id") && !json.isNull("correct_option_id")) json.optInt("correct_option_id") else null,
            isClosed = json.optBoolean("is_closed", false),
            closedAt = if (json.has("closed_at") && !json.isNull("closed_at")) json.optString("closed_at").takeIf { it.isNotBlank() } else null,
            totalVotes = json.optInt("total_votes", 0),
            totalVoters = json.optInt("total_voters", 0),
            myVotes = myVotes,
            hasVoted = json.optBoolean("has_voted", myVotes.isNotEmpty() || options.any { it.isVoted }),
            options = options,
        )
    }

    private fun parseMentions(items: JSONArray?): List<Mention> {
        if (items == null || items.length() == 0) return emptyList()
        val result = ArrayList<Mention>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val userId = item.optLong("user_id", 0L)
            val name = item.optString("name", "").trim()
            val token = item.optString("token", "").trim()
            val avatarUrl = item.optString("avatar_url", "").trim()
            // An entry is dropped only when id, name and token are all empty. A missing token is
            // rebuilt as "@name".
            if (userId <= 0L && name.isBlank() && token.isBlank()) continue
            result.add(
                Mention(
                    userId = userId,
                    name = name,
                    token = token.ifBlank { if (name.isNotBlank()) "@$name" else "" },
                    avatarUrl = avatarUrl,
                )
            )
        }
        return result
    }

    private fun parseMediaAttachment(item: JSONObject?): MediaAttachment? {
        item ?: return null
        val url = cleanMediaUrl(item.optString("url"))
        // Attachments without a usable URL are dropped. The thumbnail may still come back as "".
        if (url.isBlank()) return null
        return MediaAttachment(
            id = item.optLong("id", 0L),
            type = item.optString("type", "").trim(),
            url = url,
            thumbUrl = cleanMediaUrl(item.optString("thumb_url")),
            mimeType = item.optString("mime_type", "").trim(),
            title = item.optString("title", "").trim(),
            kind = item.optString("kind", "").trim(),
            width = item.optInt("width", 0).coerceAtLeast(0),
            height = item.optInt("height", 0).coerceAtLeast(0),
        )
    }

    /**
     * Unlike cleanMediaUrl, any http(s) value that is not a placeholder is accepted, whatever its
     * host or path.
     */
    internal fun cleanPreviewMediaUrl(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        val lower = value.lowercase()
        if (lower == "0" || lower == "null" || lower == "undefined" || lower == "false" || lower == "none") return ""
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return ""
        return value
    }

    // Keeps only http(s) URLs that look like media; returns "" for anything else.
    private fun cleanMediaUrl(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        val lower = value.lowercase()
        if (lower == "0" || lower == "null" || lower == "undefined" || lower == "false" || lower == "none") return ""
        if (value == "/" || value == "//") return ""
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return ""
        val pathLower = lower.substringBefore('?').substringBefore('#').trimEnd('/')
        if (pathLower == "https://chat.appsite.example" || pathLower == "https://appsite.example") return ""
        // Protected delivery URLs are accepted before any host or extension test.
        if (ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(value)) return value
        if (pathLower.contains("/api/chat_media.php")) return value
        // An unparsable URI yields an empty host, so it can pass only through the path, extension
        // or query checks below.
        val host = runCatching { URI(value).host?.lowercase().orEmpty() }.getOrDefault("")
        // These are substring matches on the host, so any host containing "cdn." qualifies.
        if (host.contains("tenor.com") || host.contains("giphy.com") || host.contains("suno.ai") ||
            host.contains("suno.com") || host.contains("cdn.") || host.contains("cloudinary.com") ||
            host.contains("twimg.com") || host.contains("vk.com") || host.contains("userapi.com") ||
            host.contains("telegram.org")
        ) return value
        if (pathLower.contains("/assets/chat-media/") || pathLower.contains("/uploads/") ||
            pathLower.contains("/media/") || pathLower.contains("/stickers/") || pathLower.contains("/gifs/")) return value
        val hasExt = listOf(
            ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".svg",
            ".mp4", ".webm", ".mov", ".mkv",
            ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac",
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".txt", ".zip", ".rar",
        ).any { pathLower.endsWith(it) }
        if (hasExt) return value
        // This runs on the whole lowercased URL, host included, not just the query.
        val looksLikeMediaQuery = lower.contains("format=gif") || lower.contains(".gif") || lower.contains("gif") ||
            lower.contains("sticker") || lower.contains("image") || lower.contains("ext=gif") ||
            lower.contains("ext=png") || lower.contains("ext=jpg") || lower.contains("ext=webp") ||
            lower.contains("ext=mp4") || lower.contains("ext=mp3") || lower.contains("mime=image") ||
            lower.contains("mime=video") || lower.contains("mime=audio")
        return if (looksLikeMediaQuery) value else ""
    }

    private fun parseReactionAuthors(item: JSONObject): List<ReactionAuthor> {
        // The first key that holds an array is used, even an empty one. Later keys are never
        // consulted.
        val rawAuthors = item.optJSONArray("reactors")
            ?: item.optJSONArray("authors")
            ?: item.optJSONArray("users")
            ?: item.optJSONArray("reacted_users")
            ?: item.optJSONArray("members")
            ?: return emptyList()
        val result = ArrayList<ReactionAuthor>()
        val seen = HashSet<String>()
        for (i in 0 until rawAuthors.length()) {
            val author = rawAuthors.optJSONObject(i) ?: continue
            // user_id is preferred, with id as the fallback.
            val userId = author.optLong("user_id", author.optLong("id", 0L))
            val name = author.optString("name", "")
                .ifBlank { author.optString("username", "") }
                .ifBlank { author.optString("display_name", "") }
                .ifBlank { author.optString("author", "") }
                .trim()
                .ifBlank { "Пользователь" }
            val avatar = author.optString("avatar_url", "")
                .ifBlank { author.optString("avatar", "") }
                .ifBlank { author.optString("photo", "") }
                .trim()
            val initial = author.optString("initial", "")
                .trim()
                .ifBlank { name.firstOrNull()?.uppercaseChar()?.toString().orEmpty() }
                .ifBlank { "\u0432\u0402\u045e" }
            val me = author.optBoolean("is_me", false)
            // A positive id wins as the dedupe key. Otherwise the lowercased name is used, so
            // authors without ids who share a name, including the "Пользователь" default, collapse
            // into the first one seen.
            val key = if (userId > 0L) "id:$userId" else "name:${name.lowercase()}"
            if (seen.add(key)) {
                result.add(
                    ReactionAuthor(
                        userId = userId,
                        name = name,
                        avatar = avatar,
                        initial = initial,
                        isMe = me,
                    )
                )
            }
        }
        return result
    }

    internal fun parsePinnedMessage(item: JSONObject?): PinnedMessage? {
        item ?: return null
        val id = item.optLong("id", 0L)
        // Pinned messages without a positive id yield null.
        if (id <= 0L) return null
        return PinnedMessage(
            id = id,
            author = item.optString("author", "Пользователь").trim().ifBlank { "Пользователь" },
            text = item.optString("text", "").trim(),
        )
    }

    private fun parseReactions(items: JSONArray): List<Reaction> {
        val result = ArrayList<Reaction>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val key = item.optString("key", "").trim()
            if (key.isBlank()) continue
            // A missing or blank emoji falls back to the key.
            val emoji = item.optString("emoji", key).trim().ifBlank { key }
            val count = item.optInt("count", 0).coerceAtLeast(0)
            // Negative counts are clamped to 0, so they are dropped here along with zero counts.
            if (count <= 0) continue
            result.add(
                Reaction(
                    key = key,
                    emoji = emoji,
                    count = count,
                    mine = item.optBoolean("mine", false),
                    authors = parseReactionAuthors(item),
                )
            )
        }
        return result
    }

    private fun readResponseBodyLimited(stream: InputStream?): String {
        stream ?: return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                total += read.toLong()
                // The cap is 2 MiB (2,097,152 bytes) and is checked before writing, so a body of
                // exactly that size passes and one byte more throws. Partial data is discarded,
                // and `use` still closes the stream.
                if (total > 2L * 1024L * 1024L) {
                    throw ResponseTooLargeException()
                }
                output.write(buffer, 0, read)
            }
            // Decoding happens once after all chunks are collected, so a multibyte UTF-8 character
            // split across two 16 KiB reads still decodes intact.
            return output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    private class ResponseTooLargeException : Exception()

}
