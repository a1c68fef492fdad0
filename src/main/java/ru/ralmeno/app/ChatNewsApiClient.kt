/*
 * Fetches the news feed and single news details from the chat JSON API, checks each response
 * against a strict contract, and keeps the last good feed in memory, tied to the app user it was
 * fetched for. feed and detail check that the expected owner is still the current cached user
 * before the request, after it, and again in validateEnvelope. A user switch during a request
 * therefore gives "owner_changed" or a contract failure, not another user's data. The parsing
 * helpers throw the private ContractException on any violation, and the public methods turn it
 * into an "invalid_news_contract" result. Only feed writes the cache; cachedFeed reads it and
 * clearOwner drops it, all under cacheLock.
 */
package ru.ralmeno.app

import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object ChatNewsApiClient {

    /**
     * Pairs the feed with the user id it was fetched for, so cachedFeed can refuse it to any other
     * id.
     */
    private data class CacheEntry(
        val ownerAppUserId: Long,
        val feed: Feed,
    )

    data class NewsSummary(
        val id: Long,
        val categoryLabel: String,
        val title: String,
        val subtitle: String,
        val coverUrl: String,
        val shortDescription: String,
    )

    data class NewsItem(
        val id: Long,
        val status: String,
        val categoryLabel: String,
        val title: String,
        val subtitle: String,
        val coverUrl: String,
        val shortDescription: String,
        val fullDescription: String,
        val rules: String,
        val acceptedGenres: String,
        val rejectedGenres: String,
        val lyricsLanguage: String,
        val lyricsTheme: String,
        val durationText: String,
        val votingRules: String,
        val discussionUrl: String,
        val broadcastUrl: String,
        val resultsUrl: String,
        val schedule: List<ScheduleItem>,
    )

    data class ScheduleItem(
        val id: Long,
        val dateText: String,
        val title: String,
        val description: String,
    )

    data class Feed(
        val active: NewsItem?,
        val completed: List<NewsSummary>,
    )

    /**
     * ok is true only when feed is set; on failure, error holds a short code such as
     * "network_error" or the server's own error text.
     */
    data class FeedResult(
        val ok: Boolean,
        val feed: Feed? = null,
        val error: String = "",
    )

    data class DetailResult(
        val ok: Boolean,
        val news: NewsItem? = null,
        val error: String = "",
    )

    /**
     * validateEnvelope rejects any response whose news_contract_version differs from this value; a
     * missing version is read as -1 and fails too.
     */
    private const val CONTRACT_VERSION = 1
    /**
     * Arrays longer than these limits fail the whole response rather than being cut short.
     */
    private const val MAX_COMPLETED_ITEMS = 1_000
    private const val MAX_SCHEDULE_ITEMS = 40

    private val cacheLock = Any()
    /**
     * Written only by feed and cleared only by clearOwner; every read and write holds cacheLock.
     */
    private var cachedFeed: CacheEntry? = null



    /**
     * Returns null when nothing is cached or the cache belongs to someone else: a feed cached for
     * user 7 and asked for by user 8 gives null.
     */
    fun cachedFeed(expectedOwnerAppUserId: Long): Feed? = synchronized(cacheLock) {
        cachedFeed?.takeIf { it.ownerAppUserId == expectedOwnerAppUserId }?.feed
    }


    /**
     * Clears only when the owner matches, so clearing an earlier user never drops a feed cached
     * for a newer one.
     */
    fun clearOwner(ownerAppUserId: Long) {
        synchronized(cacheLock) {
            if (cachedFeed?.ownerAppUserId == ownerAppUserId) cachedFeed = null
        }
    }

    suspend fun feed(expectedOwnerAppUserId: Long): FeedResult {
        if (!isOwnerCurrent(expectedOwnerAppUserId)) return FeedResult(false, error = "owner_changed")
        val body = try {
            ChatNativeApiClient.mobileChatJson("news_feed.php")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            return FeedResult(false, error = "network_error")
        }
        // Checked again because the cached user may have changed while the request was suspended.
        if (!isOwnerCurrent(expectedOwnerAppUserId)) return FeedResult(false, error = "owner_changed")
        // A missing or blank server error string falls back to "server_error".
        if (!body.optBoolean("ok")) return FeedResult(false, error = body.optString("error", "server_error").trim().ifBlank { "server_error" })

        return try {
            validateEnvelope(body, expectedOwnerAppUserId)
            // A missing active object means there is no active news; when present, its status must
            // be "active".
            val active = body.optJSONObject("active")?.let { parseNewsItem(it, expectedStatus = "active") }
            val completed = parseCompleted(body.optJSONArray("completed") ?: JSONArray())
            val feed = Feed(active = active, completed = completed)
            // The cache is written only after the whole body has parsed, so a partly valid feed is
            // never stored.
            synchronized(cacheLock) {
                cachedFeed = CacheEntry(ownerAppUserId = expectedOwnerAppUserId, feed = feed)
            }
            FeedResult(true, feed = feed)
        } catch (_: ContractException) {
            FeedResult(false, error = "invalid_news_contract")
        }
    }

    suspend fun detail(expectedOwnerAppUserId: Long, newsId: Long): DetailResult {
        // Non-positive ids are refused before any network call.
        if (newsId <= 0L) return DetailResult(false, error = "bad_news_id")
        if (!isOwnerCurrent(expectedOwnerAppUserId)) return DetailResult(false, error = "owner_changed")
        val body = try {
            ChatNativeApiClient.mobileChatJson("news_detail.php?id=$newsId")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            return DetailResult(false, error = "network_error")
        }
        if (!isOwnerCurrent(expectedOwnerAppUserId)) return DetailResult(false, error = "owner_changed")
        if (!body.optBoolean("ok")) return DetailResult(false, error = body.optString("error", "server_error").trim().ifBlank { "server_error" })

        return try {
            validateEnvelope(body, expectedOwnerAppUserId)
            val item = body.optJSONObject("news") ?: throw ContractException()
            val news = parseNewsItem(item)
            if (news.status != "active" && news.status != "completed") throw ContractException()
            DetailResult(true, news = news)
        } catch (_: ContractException) {
            DetailResult(false, error = "invalid_news_contract")
        }
    }

    /**
     * current_user_id only has to be positive and is not compared with the expected owner; the
     * owner check uses the locally cached user.
     */
    private fun validateEnvelope(body: JSONObject, expectedOwnerAppUserId: Long) {
        if (body.optInt("news_contract_version", -1) != CONTRACT_VERSION) throw ContractException()
        val currentUserId = body.optLong("current_user_id", 0L)
        if (currentUserId <= 0L) throw ContractException()
        if (!isOwnerCurrent(expectedOwnerAppUserId)) throw ContractException()
    }

    private fun parseCompleted(items: JSONArray): List<NewsSummary> {
        if (items.length() > MAX_COMPLETED_ITEMS) throw ContractException()
        val result = ArrayList<NewsSummary>(items.length())
        val ids = HashSet<Long>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: throw ContractException()
            val id = item.positiveId("id")
            // HashSet.add returns false for a repeated id, so any duplicate rejects the whole
            // list.
            if (!ids.add(id)) throw ContractException()
            // Each completed entry must say status "completed", even though it sits in the
            // completed array.
            if (item.cleanLine("status", 16, required = true) != "completed") throw ContractException()
            result += NewsSummary(
                id = id,
                categoryLabel = item.cleanLine("category_label", 80).ifBlank { "Событие" },
                title = item.cleanLine("title", 190, required = true),
                subtitle = item.cleanLine("subtitle", 255),
                coverUrl = item.optString("cover_url", "").cleanImageUrl(),
                shortDescription = item.cleanText("short_description", 1_200),
            )
        }
        return result
    }

    /**
     * With expectedStatus null, either "active" or "completed" is accepted; detail relies on this.
     */
    private fun parseNewsItem(item: JSONObject, expectedStatus: String? = null): NewsItem {
        val status = item.cleanLine("status", 16, required = true)
        if (expectedStatus != null && status != expectedStatus) throw ContractException()
        if (status != "active" && status != "completed") throw ContractException()
        return NewsItem(
            id = item.positiveId("id"),
            status = status,
            categoryLabel = item.cleanLine("category_label", 80).ifBlank { "Событие" },
            title = item.cleanLine("title", 190, required = true),
            subtitle = item.cleanLine("subtitle", 255),
            coverUrl = item.optString("cover_url", "").cleanImageUrl(),
            shortDescription = item.cleanText("short_description", 1_200),
            fullDescription = item.cleanText("full_description", 20_000),
            rules = item.cleanText("rules", 30_000),
            acceptedGenres = item.cleanText("accepted_genres", 6_000),
            rejectedGenres = item.cleanText("rejected_genres", 6_000),
            lyricsLanguage = item.cleanText("lyrics_language", 4_000),
            lyricsTheme = item.cleanText("lyrics_theme", 6_000),
            durationText = item.cleanText("duration_text", 4_000),
            votingRules = item.cleanText("voting_rules", 8_000),
            discussionUrl = item.optString("discussion_url", "").cleanHttpUrl(),
            broadcastUrl = item.optString("broadcast_url", "").cleanHttpUrl(),
            resultsUrl = item.optString("results_url", "").cleanHttpUrl(),
            schedule = parseSchedule(item.optJSONArray("schedule") ?: JSONArray()),
        )
    }

    private fun parseSchedule(items: JSONArray): List<ScheduleItem> {
        // Applies the same checks as parseCompleted: a length cap, entries that are objects, and
        // unique positive ids.
        if (items.length() > MAX_SCHEDULE_ITEMS) throw ContractException()
        val result = ArrayList<ScheduleItem>(items.length())
        val ids = HashSet<Long>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: throw ContractException()
            val id = item.positiveId("id")
            if (!ids.add(id)) throw ContractException()
            result += ScheduleItem(
                id = id,
                dateText = item.cleanLine("date_text", 120),
                title = item.cleanLine("title", 190, required = true),
                description = item.cleanText("description", 800),
            )
        }
        return result
    }

    /**
     * optLong falls back to 0 for a missing or unparsable value, so such ids fail the positive
     * check.
     */
    private fun JSONObject.positiveId(key: String): Long {
        val id = optLong(key, 0L)
        if (id <= 0L) throw ContractException()
        return id
    }

    /**
     * Collapses every whitespace run, including newlines, to one space and trims before checking
     * the limit. For example, "  A \n\t B " becomes "A B", which has length 3. With required set,
     * a blank value fails.
     */
    private fun JSONObject.cleanLine(key: String, limit: Int, required: Boolean = false): String {
        val value = optString(key, "").replace(Regex("\\s+"), " ").trim()
        if (value.length > limit || (required && value.isBlank())) throw ContractException()
        return value
    }

    /**
     * Keeps line breaks but turns CRLF and lone CR into LF, so "a\r\nb\rc" becomes "a\nb\nc". The
     * limit is checked after this normalization.
     */
    private fun JSONObject.cleanText(key: String, limit: Int): String {
        val value = optString(key, "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()
        if (value.length > limit) throw ContractException()
        return value
    }

    /**
     * A blank input gives "". Otherwise only http or https URLs with a host and no user info pass,
     * and the trimmed input string is returned as it was, not a normalized URI.
     */
    private fun String.cleanHttpUrl(): String {
        val value = trim()
        if (value.isBlank()) return ""
        if (value.length > 500) throw ContractException()
        // A syntax error from URI becomes a contract failure rather than escaping as another
        // exception type.
        val uri = try { URI(value) } catch (_: Throwable) { throw ContractException() }
        val scheme = uri.scheme.orEmpty().lowercase()
        if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
            throw ContractException()
        }
        return value
    }

    private fun String.cleanImageUrl(): String {
        val value = cleanHttpUrl()
        if (value.isBlank()) return ""
        val path = try { URI(value).path.orEmpty().lowercase() } catch (_: Throwable) { throw ContractException() }
        if (listOf(".jpg", ".jpeg", ".png", ".webp").none { path.endsWith(it) }) throw ContractException()
        return value
    }

    /**
     * A non-positive expected id never matches, and neither does any id when no user is cached.
     */
    private fun isOwnerCurrent(expectedOwnerAppUserId: Long): Boolean =
        expectedOwnerAppUserId > 0L && ApiClient.cachedUser()?.id == expectedOwnerAppUserId

    /**
     * Private, so callers never see it: feed and detail catch it and return an
     * "invalid_news_contract" result.
     */
    private class ContractException : Exception()
}
