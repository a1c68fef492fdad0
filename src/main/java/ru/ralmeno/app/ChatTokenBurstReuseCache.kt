/*
 * Lets a burst of requests for the same owner and app token share one chat token for
 * reuseWindowMs, instead of issuing a new token each time. resolve runs entirely under lock. It
 * checks the credentials and isStillCurrent, returns the cached token while it is still valid, and
 * otherwise calls issuer and stores the trimmed token as the only entry. clearOwner drops that
 * entry for a given owner.
 */
package ru.ralmeno.app

class ChatTokenBurstReuseCache(
    private val reuseWindowMs: Long,
    private val elapsedRealtimeMs: () -> Long
) {
    private data class Entry(
        val ownerAppUserId: Long,
        val appToken: String,
        val chatToken: String,
        val issuedAtElapsedMs: Long
    )

    private val lock = Any()
    private var entry: Entry? = null

    internal fun resolve(
        ownerAppUserId: Long,
        appToken: String,
        isStillCurrent: () -> Boolean,
        issuer: () -> ChatTokenBurstIssueResult
    ): ChatTokenBurstIssueResult {
        synchronized(lock) {
            if (ownerAppUserId <= 0L || appToken.isBlank()) {
                return ChatTokenBurstIssueResult(ok = false, error = "auth_required")
            }
            if (!isStillCurrent()) {
                return ChatTokenBurstIssueResult(ok = false, error = "owner_changed")
            }

            val now = elapsedRealtimeMs()
            val cached = entry
            // Age comes from the injected elapsed clock. With no entry it is -1, which fails the
            // ageMs >= 0 check. Example: window 5000, issued at 10000, now 14999 gives age 4999
            // and the token is reused; at now 15000 it is not.
            val ageMs = cached?.let { now - it.issuedAtElapsedMs } ?: -1L
            // Reuse a recently issued chat token for the same owner and app token.
            if (
                cached != null &&
                cached.ownerAppUserId == ownerAppUserId &&
                cached.appToken == appToken &&
                cached.chatToken.isNotBlank() &&
                ageMs >= 0L &&
                ageMs < reuseWindowMs
            ) {
                return if (isStillCurrent()) {
                    ChatTokenBurstIssueResult(ok = true, token = cached.chatToken)
                } else {
                    ChatTokenBurstIssueResult(ok = false, error = "owner_changed")
                }
            }

            if (!isStillCurrent()) {
                return ChatTokenBurstIssueResult(ok = false, error = "owner_changed")
            }

            // issuer runs while lock is held, so a slow issue blocks other resolve and clearOwner
            // calls until it returns.
            val issued = issuer()
            if (!isStillCurrent()) {
                return ChatTokenBurstIssueResult(ok = false, error = "owner_changed")
            }
            // A failed issue leaves any earlier entry in place and returns the issuer's error with
            // the token blanked.
            if (!issued.ok) {
                return issued.copy(token = "")
            }
            val chatToken = issued.token.trim()
            if (chatToken.isBlank()) {
                return ChatTokenBurstIssueResult(ok = false, error = "chat_token_error")
            }

            // The timestamp is read after issuer returns, so the window starts when the token
            // arrives. The new entry replaces any previous one, whatever its owner.
            entry = Entry(
                ownerAppUserId = ownerAppUserId,
                appToken = appToken,
                chatToken = chatToken,
                issuedAtElapsedMs = elapsedRealtimeMs()
            )
            return ChatTokenBurstIssueResult(ok = true, token = chatToken)
        }
    }

    internal fun clearOwner(ownerAppUserId: Long) {
        synchronized(lock) {
            if (entry?.ownerAppUserId == ownerAppUserId) {
                entry = null
            }
        }
    }
}
