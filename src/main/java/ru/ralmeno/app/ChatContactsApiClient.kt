/*
 * Calls the chat server's contact list, contact add, contact remove and user search endpoints
 * through ChatNativeApiClient, and turns the JSON replies into typed result objects. Each public
 * suspend method binds the current auth token to the expected owner id before the request. After
 * the reply arrives it checks owner and token again, and once more after a successful parse, so a
 * sign-out or account switch during the request yields owner_changed instead of data. Parsing is
 * strict: a missing field, wrong JSON type, count out of range, duplicate user id or thrown
 * exception becomes invalid_contacts_contract. A server reply of "ok": false passes through its
 * own bounded error string instead. The field helpers at the bottom accept only exact JSON types,
 * so a numeric string is rejected where a number is expected.
 */
package ru.ralmeno.app

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ChatContactsApiClient {
    /**
     * Upper bound for the contact_limit the server reports; the returned list must also be no
     * longer than that reported limit.
     */
    private const val MAX_CONTACTS = 500
    /**
     * Query bounds are counted in Unicode code points after normalizeQuery has run.
     */
    private const val MIN_QUERY_LENGTH = 2
    private const val MAX_QUERY_LENGTH = 40
    private const val MAX_SEARCH_RESULTS = 20
    private const val MAX_TIMESTAMP_LENGTH = 64
    private const val MAX_USERNAME_LENGTH = 190
    /**
     * Server error strings longer than this, measured in UTF-16 chars after trimming, are replaced
     * by invalid_contacts_contract.
     */
    private const val MAX_ERROR_LENGTH = 120
    private const val MAX_URL_LENGTH = 2_048
    private const val ERROR_OWNER_CHANGED = "owner_changed"
    private const val ERROR_INVALID_CONTRACT = "invalid_contacts_contract"
    /**
     * Matches runs of Java whitespace and Unicode separator characters (\p{Z}), so a non-breaking
     * space collapses the same way a tab does.
     */
    private val WHITESPACE_REGEX = Regex("""[\s\p{Z}]+""")

    /**
     * On failure only ok, ownerAppUserId and error carry meaning; the other fields keep their
     * defaults. Every ok result has contactsComplete true, because the parser rejects incomplete
     * lists.
     */
    data class ContactsResult(
        val ok: Boolean,
        val ownerAppUserId: Long,
        val contactsComplete: Boolean = false,
        val contactLimit: Int = 0,
        val contacts: List<ChatContact> = emptyList(),
        val error: String = "",
    )

    /**
     * query holds the normalized query even when the search was rejected before any request was
     * sent.
     */
    data class SearchResult(
        val ok: Boolean,
        val ownerAppUserId: Long,
        val query: String,
        val results: List<ChatContactSearchUser> = emptyList(),
        val error: String = "",
    )

    /**
     * created and contact are filled only on success; contact.userId then always equals
     * requestedContactUserId.
     */
    data class AddResult(
        val ok: Boolean,
        val ownerAppUserId: Long,
        val requestedContactUserId: Long,
        val created: Boolean = false,
        val contact: ChatContact? = null,
        val error: String = "",
    )

    /**
     * removed mirrors the server's flag and is set only when the echoed user_id matched the
     * request.
     */
    data class RemoveResult(
        val ok: Boolean,
        val ownerAppUserId: Long,
        val requestedContactUserId: Long,
        val removed: Boolean = false,
        val error: String = "",
    )

    /**
     * Returns owner_changed if the token cannot be bound, if the owner or token differ when the
     * reply arrives, or if they differ after a successful parse; otherwise returns the parser's
     * result.
     */
    suspend fun loadContacts(expectedOwnerAppUserId: Long): ContactsResult {
        val token = boundToken(expectedOwnerAppUserId)
            ?: return ContactsResult(false, expectedOwnerAppUserId, error = ERROR_OWNER_CHANGED)
        val raw = ChatNativeApiClient.mobileChatJson("contacts.php")
        // Checked before parsing, so a reply that arrived after an account switch is never read.
        if (!sameToken(expectedOwnerAppUserId, token)) {
            return ContactsResult(false, expectedOwnerAppUserId, error = ERROR_OWNER_CHANGED)
        }
        val parsed = parseContactsResponse(expectedOwnerAppUserId, raw)
        // Failures carry no contact data, so only a successful parse needs the final recheck.
        return if (parsed.ok && !sameToken(expectedOwnerAppUserId, token)) {
            ContactsResult(false, expectedOwnerAppUserId, error = ERROR_OWNER_CHANGED)
        } else {
            parsed
        }
    }

    suspend fun addContact(
        expectedOwnerAppUserId: Long,
        contactUserId: Long,
    ): AddResult {
        // A non-positive id is rejected before any token lookup or network call.
        if (contactUserId <= 0L) {
            return AddResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = "bad_user_id",
            )
        }
        val token = boundToken(expectedOwnerAppUserId)
            ?: return AddResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        // The owner id is passed down with the request as well as being checked here before and
        // after it.
        val raw = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            path = "contact_add.php",
            fields = *arrayOf("user_id" to contactUserId.toString()),
        )
        if (!sameToken(expectedOwnerAppUserId, token)) {
            return AddResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        val parsed = parseAddResponse(expectedOwnerAppUserId, contactUserId, raw)
        // Same final recheck as in loadContacts; a failed parse is returned unchanged.
        return if (parsed.ok && !sameToken(expectedOwnerAppUserId, token)) {
            AddResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        } else {
            parsed
        }
    }

    suspend fun removeContact(
        expectedOwnerAppUserId: Long,
        contactUserId: Long,
    ): RemoveResult {
        // Same early rejection as in addContact, e.g. an id of 0 gives bad_user_id with no
        // request.
        if (contactUserId <= 0L) {
            return RemoveResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = "bad_user_id",
            )
        }
        val token = boundToken(expectedOwnerAppUserId)
            ?: return RemoveResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        val raw = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            path = "contact_remove.php",
            fields = *arrayOf("user_id" to contactUserId.toString()),
        )
        if (!sameToken(expectedOwnerAppUserId, token)) {
            return RemoveResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        val parsed = parseRemoveResponse(expectedOwnerAppUserId, contactUserId, raw)
        return if (parsed.ok && !sameToken(expectedOwnerAppUserId, token)) {
            RemoveResult(
                ok = false,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        } else {
            parsed
        }
    }

    suspend fun searchUsers(
        expectedOwnerAppUserId: Long,
        rawQuery: String,
    ): SearchResult {
        // For example, "  ab \t cd  " trims to "ab \t cd", and the tab-and-space run then
        // collapses, giving "ab cd", which is 5 code points and valid.
        val query = normalizeQuery(rawQuery)
        // Queries shorter than 2 or longer than 40 code points fail here without touching the
        // token or the network.
        if (!isValidQuery(query)) {
            return SearchResult(false, expectedOwnerAppUserId, query, error = "bad_query")
        }
        val token = boundToken(expectedOwnerAppUserId)
            ?: return SearchResult(false, expectedOwnerAppUserId, query, error = ERROR_OWNER_CHANGED)
        // URLEncoder uses form encoding, so the single space in "ab cd" is sent as '+'.
        val encoded = URLEncoder.encode(query, Charsets.UTF_8.name())
        val raw = ChatNativeApiClient.mobileChatJson("users_search.php?q=$encoded")
        if (!sameToken(expectedOwnerAppUserId, token)) {
            return SearchResult(false, expectedOwnerAppUserId, query, error = ERROR_OWNER_CHANGED)
        }
        val parsed = parseSearchResponse(expectedOwnerAppUserId, query, raw)
        return if (parsed.ok && !sameToken(expectedOwnerAppUserId, token)) {
            SearchResult(false, expectedOwnerAppUserId, query, error = ERROR_OWNER_CHANGED)
        } else {
            parsed
        }
    }

    internal fun parseContactsResponse(
        expectedOwnerAppUserId: Long,
        raw: JSONObject,
    ): ContactsResult {
        // runCatching is inline, so each early return inside it returns from this function
        // directly. Exceptions thrown by org.json accessors fall through to getOrElse.
        return runCatching {
            val ok = strictBoolean(raw, "ok")
                ?: return invalidContacts(expectedOwnerAppUserId)
            // A server-declared failure is passed on, with a blank or too-long error string
            // replaced by the contract error.
            if (!ok) {
                return ContactsResult(
                    false,
                    expectedOwnerAppUserId,
                    error = strictError(raw) ?: ERROR_INVALID_CONTRACT,
                )
            }
            val complete = strictBoolean(raw, "contacts_complete")
                ?: return invalidContacts(expectedOwnerAppUserId)
            val limit = strictInt(raw, "contact_limit")
                ?: return invalidContacts(expectedOwnerAppUserId)
            val values = strictArray(raw, "contacts")
                ?: return invalidContacts(expectedOwnerAppUserId)
            // Rejects partial lists, limits outside 1..500, and lists longer than the limit. For
            // example, limit 50 with 51 entries fails, while limit 50 with 0 entries succeeds with
            // an empty list.
            if (!complete || limit !in 1..MAX_CONTACTS || values.length() > limit) {
                return invalidContacts(expectedOwnerAppUserId)
            }
            val contacts = mutableListOf<ChatContact>()
            val seen = mutableSetOf<Long>()
            for (index in 0 until values.length()) {
                val item = strictObject(values, index)
                    ?: return invalidContacts(expectedOwnerAppUserId)
                val contact = parseContact(item, requireAddedAt = true)
                    ?: return invalidContacts(expectedOwnerAppUserId)
                // A single repeated user_id invalidates the whole response rather than being
                // dropped.
                if (!seen.add(contact.userId)) {
                    return invalidContacts(expectedOwnerAppUserId)
                }
                contacts += contact
            }
            ContactsResult(
                ok = true,
                ownerAppUserId = expectedOwnerAppUserId,
                contactsComplete = true,
                contactLimit = limit,
                contacts = contacts.toList(),
            )
        }.getOrElse {
            invalidContacts(expectedOwnerAppUserId)
        }
    }

    internal fun parseAddResponse(
        expectedOwnerAppUserId: Long,
        requestedContactUserId: Long,
        raw: JSONObject,
    ): AddResult {
        return runCatching {
            val ok = strictBoolean(raw, "ok")
                ?: return invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
            if (!ok) {
                return AddResult(
                    false,
                    expectedOwnerAppUserId,
                    requestedContactUserId,
                    error = strictError(raw) ?: ERROR_INVALID_CONTRACT,
                )
            }
            val created = strictBoolean(raw, "created")
                ?: return invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
            val contactRaw = strictObject(raw, "contact")
                ?: return invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
            val contact = parseContact(contactRaw, requireAddedAt = true)
                ?: return invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
            // The positive-id check is repeated because this internal parser can be called without
            // going through addContact. The server's contact must be the one that was asked for.
            if (requestedContactUserId <= 0L || contact.userId != requestedContactUserId) {
                return invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
            }
            AddResult(
                ok = true,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = requestedContactUserId,
                created = created,
                contact = contact,
            )
        }.getOrElse {
            invalidAdd(expectedOwnerAppUserId, requestedContactUserId)
        }
    }

    internal fun parseRemoveResponse(
        expectedOwnerAppUserId: Long,
        requestedContactUserId: Long,
        raw: JSONObject,
    ): RemoveResult {
        return runCatching {
            val ok = strictBoolean(raw, "ok")
                ?: return invalidRemove(expectedOwnerAppUserId, requestedContactUserId)
            if (!ok) {
                return RemoveResult(
                    false,
                    expectedOwnerAppUserId,
                    requestedContactUserId,
                    error = strictError(raw) ?: ERROR_INVALID_CONTRACT,
                )
            }
            val removed = strictBoolean(raw, "removed")
                ?: return invalidRemove(expectedOwnerAppUserId, requestedContactUserId)
            val userId = strictLong(raw, "user_id")
                ?: return invalidRemove(expectedOwnerAppUserId, requestedContactUserId)
            // The server must echo the same positive user_id that was sent; otherwise the removed
            // flag is not trusted.
            if (requestedContactUserId <= 0L || userId != requestedContactUserId) {
                return invalidRemove(expectedOwnerAppUserId, requestedContactUserId)
            }
            RemoveResult(
                ok = true,
                ownerAppUserId = expectedOwnerAppUserId,
                requestedContactUserId = requestedContactUserId,
                removed = removed,
            )
        }.getOrElse {
            invalidRemove(expectedOwnerAppUserId, requestedContactUserId)
        }
    }

    internal fun parseSearchResponse(
        expectedOwnerAppUserId: Long,
        expectedQuery: String,
        raw: JSONObject,
    ): SearchResult {
        return runCatching {
            val ok = strictBoolean(raw, "ok")
                ?: return invalidSearch(expectedOwnerAppUserId, expectedQuery)
            if (!ok) {
                return SearchResult(
                    false,
                    expectedOwnerAppUserId,
                    expectedQuery,
                    error = strictError(raw) ?: ERROR_INVALID_CONTRACT,
                )
            }
            val query = strictString(raw, "query")
                ?: return invalidSearch(expectedOwnerAppUserId, expectedQuery)
            val values = strictArray(raw, "results")
                ?: return invalidSearch(expectedOwnerAppUserId, expectedQuery)
            // The echoed query must equal the normalized query exactly. For example, a server echo
            // of "AB CD" for the request "ab cd" is rejected. Results beyond 20 entries also
            // invalidate the reply.
            if (query != expectedQuery ||
                !isValidQuery(query) ||
                values.length() > MAX_SEARCH_RESULTS
            ) {
                return invalidSearch(expectedOwnerAppUserId, expectedQuery)
            }
            val results = mutableListOf<ChatContactSearchUser>()
            val seen = mutableSetOf<Long>()
            for (index in 0 until values.length()) {
                val item = strictObject(values, index)
                    ?: return invalidSearch(expectedOwnerAppUserId, expectedQuery)
                val user = parseSearchUser(item)
                    ?: return invalidSearch(expectedOwnerAppUserId, expectedQuery)
                // As in the contact list, a duplicate user id rejects the entire search response.
                if (!seen.add(user.userId)) {
                    return invalidSearch(expectedOwnerAppUserId, expectedQuery)
                }
                results += user
            }
            SearchResult(
                ok = true,
                ownerAppUserId = expectedOwnerAppUserId,
                query = query,
                results = results.toList(),
            )
        }.getOrElse {
            invalidSearch(expectedOwnerAppUserId, expectedQuery)
        }
    }

    internal fun normalizeQuery(rawQuery: String): String {
        // trim() runs first so that leading and trailing runs vanish instead of becoming single
        // spaces.
        return rawQuery.trim().replace(WHITESPACE_REGEX, " ")
    }

    internal fun isValidQuery(query: String): Boolean {
        // Code points, not chars: two emoji that need surrogate pairs have length() 4 but count as
        // 2 here, which meets the minimum.
        val length = query.codePointCount(0, query.length)
        return length in MIN_QUERY_LENGTH..MAX_QUERY_LENGTH
    }

    /**
     * Returns null if any field is missing, mistyped or out of bounds; parseContactsResponse and
     * parseAddResponse treat that null as a contract violation.
     */
    private fun parseContact(
        raw: JSONObject,
        requireAddedAt: Boolean,
    ): ChatContact? {
        val userId = strictLong(raw, "user_id") ?: return null
        val username = boundedString(raw, "username", MAX_USERNAME_LENGTH, required = true)
            ?: return null
        // nullableHttpUrl returns "" for an absent or blank URL, so this early return fires only
        // for a present but unacceptable URL.
        val avatarUrl = nullableHttpUrl(raw, "avatar_url") ?: return null
        // With requireAddedAt false, addedAt stays empty; both callers here pass true.
        val addedAt = if (requireAddedAt) {
            boundedString(raw, "added_at", MAX_TIMESTAMP_LENGTH, required = true)
                ?: return null
        } else {
            ""
        }
        // The id sign is checked after the other fields are parsed; any failing field gives the
        // same null.
        if (userId <= 0L) return null
        return ChatContact(userId, username, avatarUrl, addedAt)
    }

    private fun parseSearchUser(raw: JSONObject): ChatContactSearchUser? {
        val userId = strictLong(raw, "user_id") ?: return null
        val username = boundedString(raw, "username", MAX_USERNAME_LENGTH, required = true)
            ?: return null
        val avatarUrl = nullableHttpUrl(raw, "avatar_url") ?: return null
        // is_contact must be a real JSON boolean; a string "true" is rejected.
        val isContact = strictBoolean(raw, "is_contact") ?: return null
        if (userId <= 0L) return null
        return ChatContactSearchUser(userId, username, avatarUrl, isContact)
    }

    // Returns the current auth token only while the cached user is the expected owner.
    private fun boundToken(expectedOwnerAppUserId: Long): String? {
        // A non-positive owner id never binds, so every public call with one returns
        // owner_changed.
        if (expectedOwnerAppUserId <= 0L) return null
        val token = ApiClient.currentAuthToken()
        if (token.isBlank()) return null
        val cachedUser = ApiClient.cachedUser()
        // A non-blank token alone is not enough; the cached user must be the same account the
        // caller expects.
        if (cachedUser == null || cachedUser.id != expectedOwnerAppUserId) return null
        return token
    }

    // True if neither the signed-in owner nor the token changed since the request started.
    private fun sameToken(expectedOwnerAppUserId: Long, expected: String): Boolean {
        // A blank expected token cannot match. In practice it never reaches here, because
        // boundToken already refuses blank tokens.
        if (expectedOwnerAppUserId <= 0L || expected.isBlank()) return false
        val cachedUser = ApiClient.cachedUser() ?: return false
        // Plain string equality, so a token refreshed for the same user also counts as a change.
        return cachedUser.id == expectedOwnerAppUserId &&
            ApiClient.currentAuthToken() == expected
    }

    private fun strictError(raw: JSONObject): String? {
        // A missing or non-string error becomes "" via orEmpty and is then rejected as blank,
        // returning null.
        val error = strictString(raw, "error").orEmpty().trim()
        return error.takeIf { it.isNotBlank() && it.length <= MAX_ERROR_LENGTH }
    }

    private fun strictLong(raw: JSONObject, name: String): Long? {
        // A JSON null is treated the same as an absent key.
        if (!raw.has(name) || raw.isNull(name)) return null
        // Only integral boxed types pass. Double, BigInteger, BigDecimal and String values fall to
        // else and return null, so 5.0 or "5" is not accepted as an id.
        return when (val value = raw.get(name)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }

    private fun strictInt(raw: JSONObject, name: String): Int? {
        val value = strictLong(raw, name) ?: return null
        // Values outside the Int range return null instead of wrapping; for example, 3000000000 is
        // rejected rather than becoming negative.
        if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) return null
        return value.toInt()
    }

    private fun strictBoolean(raw: JSONObject, name: String): Boolean? {
        if (!raw.has(name) || raw.isNull(name)) return null
        return raw.get(name) as? Boolean
    }

    private fun strictString(raw: JSONObject, name: String): String? {
        if (!raw.has(name) || raw.isNull(name)) return null
        return raw.get(name) as? String
    }

    private fun boundedString(
        raw: JSONObject,
        name: String,
        maxLength: Int,
        required: Boolean,
    ): String? {
        if (!raw.has(name) || raw.isNull(name)) {
            // An absent or null field gives null when required and "" when optional.
            return if (required) null else ""
        }
        // A present value that is not a string is rejected even when the field is optional.
        val value = (raw.get(name) as? String)?.trim() ?: return null
        // The length is checked after trimming, in UTF-16 chars; for required fields,
        // whitespace-only counts as missing.
        if ((required && value.isBlank()) || value.length > maxLength) return null
        return value
    }

    private fun nullableHttpUrl(raw: JSONObject, name: String): String? {
        // "" means no URL, which is distinct from null, the rejection signal the callers test for.
        if (!raw.has(name) || raw.isNull(name)) return ""
        val value = (raw.get(name) as? String)?.trim() ?: return null
        if (value.isBlank()) return ""
        if (value.length > MAX_URL_LENGTH) return null
        return runCatching {
            // URI throws URISyntaxException on malformed text, which runCatching turns into null.
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase(Locale.US)
            // Only absolute http or https URIs with a host pass, compared case-insensitively;
            // relative paths and other schemes return null.
            if ((scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) {
                value
            } else {
                null
            }
        }.getOrNull()
    }

    private fun strictArray(raw: JSONObject, name: String): JSONArray? {
        if (!raw.has(name) || raw.isNull(name)) return null
        return raw.get(name) as? JSONArray
    }

    private fun strictObject(raw: JSONObject, name: String): JSONObject? {
        if (!raw.has(name) || raw.isNull(name)) return null
        return raw.get(name) as? JSONObject
    }

    private fun strictObject(raw: JSONArray, index: Int): JSONObject? {
        // JSONArray.get throws for an index out of range, but callers only loop over 0 until
        // length().
        return raw.get(index) as? JSONObject
    }

    /**
     * The four invalid* builders give every malformed reply the same invalid_contacts_contract
     * error code, whatever the endpoint.
     */
    private fun invalidContacts(ownerAppUserId: Long): ContactsResult {
        return ContactsResult(false, ownerAppUserId, error = ERROR_INVALID_CONTRACT)
    }

    private fun invalidAdd(
        ownerAppUserId: Long,
        requestedContactUserId: Long,
    ): AddResult {
        return AddResult(
            ok = false,
            ownerAppUserId = ownerAppUserId,
            requestedContactUserId = requestedContactUserId,
            error = ERROR_INVALID_CONTRACT,
        )
    }

    private fun invalidRemove(
        ownerAppUserId: Long,
        requestedContactUserId: Long,
    ): RemoveResult {
        return RemoveResult(
            ok = false,
            ownerAppUserId = ownerAppUserId,
            requestedContactUserId = requestedContactUserId,
            error = ERROR_INVALID_CONTRACT,
        )
    }

    private fun invalidSearch(ownerAppUserId: Long, query: String): SearchResult {
        return SearchResult(false, ownerAppUserId, query, error = ERROR_INVALID_CONTRACT)
    }
}
