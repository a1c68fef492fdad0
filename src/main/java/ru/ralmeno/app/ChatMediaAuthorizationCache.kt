/*
 * Keeps a single chat token tied to an owner id and a SHA-256 fingerprint of the app token, so the
 * raw app token is never stored. remember validates both tokens, reads the expiry from the chat
 * token's payload and replaces the entry. token hands it back only when owner and fingerprint
 * match and expiry is beyond the safety margin, and drops a stale entry. The entry is read and
 * written only under one lock, and the injected clock drives every expiry check.
 */
package ru.ralmeno.app

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

internal class ChatMediaAuthorizationCache(
    private val currentEpochSeconds: () -> Long = {
        System.currentTimeMillis() / 1_000L
    },
) {
    private val lock = Any()

    // Holds at most one token; each successful remember overwrites it, even for a different owner.
    private var entry: Entry? = null

    private data class Entry(
        val ownerAppUserId: Long,
        val appTokenFingerprint: String,
        val chatToken: String,
        val expiresAtEpochSeconds: Long,
    )

    fun remember(
        ownerAppUserId: Long,
        appToken: String,
        chatToken: String,
    ): Boolean {
        val cleanAppToken = sanitizeHeaderValue(appToken) ?: return false
        val cleanChatToken = sanitizeHeaderValue(chatToken) ?: return false

        if (ownerAppUserId <= 0L) return false

        val expiresAt = parseExpiry(cleanChatToken) ?: return false

        /**
         * With now = 1000, exp 1005 is refused because 1005 <= 1005, while exp 1006 is kept.
         */
        if (expiresAt <= currentEpochSeconds() + EXPIRY_SAFETY_SECONDS) {
            return false
        }

        val next =
            Entry(
                ownerAppUserId = ownerAppUserId,
                appTokenFingerprint = cleanAppToken.fingerprint(),
                chatToken = cleanChatToken,
                expiresAtEpochSeconds = expiresAt,
            )

        synchronized(lock) {
            entry = next
        }

        return true
    }

    fun token(
        ownerAppUserId: Long,
        appToken: String,
    ): String? {
        val cleanAppToken = sanitizeHeaderValue(appToken) ?: return null

        if (ownerAppUserId <= 0L) return null

        // Takes the entry under the lock, then checks the copy without holding the lock.
        val snapshot = synchronized(lock) { entry } ?: return null

        if (snapshot.ownerAppUserId != ownerAppUserId) return null
        if (snapshot.appTokenFingerprint != cleanAppToken.fingerprint()) return null

        if (snapshot.expiresAtEpochSeconds <= currentEpochSeconds() + EXPIRY_SAFETY_SECONDS) {
            synchronized(lock) {
                // Clears only if nothing replaced the entry since the snapshot, so a token stored
                // meanwhile survives.
                if (entry == snapshot) {
                    entry = null
                }
            }

            return null
        }

        return snapshot.chatToken
    }

    fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return

        synchronized(lock) {
            if (entry?.ownerAppUserId == ownerAppUserId) {
                entry = null
            }
        }
    }

    internal fun hasEntryForTest(): Boolean =
        synchronized(lock) {
            entry != null
        }

    // Reads the positive "exp" claim from the base64url payload of a "payload.signature" token.
    private fun parseExpiry(token: String): Long? {
        val parts = token.split('.', limit = 3)

        // With limit 3, a token with extra dots splits into three parts and fails this check.
        if (parts.size != 2) return null

        val payload = parts[0]
        val signature = parts[1]

        if (!payload.matches(BASE64URL)) return null
        if (!signature.matches(BASE64URL)) return null

        // Restores stripped padding: a 10-character payload gets two '=' because (4 - 10 % 4) % 4
        // = 2, and a 12-character one gets none.
        val padded = payload + "=".repeat((4 - payload.length % 4) % 4)

        val decoded =
            runCatching {
                Base64.decode(
                    padded,
                    Base64.URL_SAFE or Base64.NO_WRAP,
                )
            }.getOrElse {
                return null
            }

        if (decoded.isEmpty() || decoded.size > MAX_PAYLOAD_BYTES) {
            return null
        }

        // Invalid JSON, or an exp that is missing, zero or negative, gives null.
        return runCatching {
            JSONObject(String(decoded, Charsets.UTF_8))
                .optLong("exp", 0L)
                .takeIf { exp -> exp > 0L }
        }.getOrNull()
    }

    private fun sanitizeHeaderValue(raw: String): String? {
        val clean = raw.trim()

        if (clean.isEmpty() || clean.length > MAX_TOKEN_CHARS) {
            return null
        }

        // CR, LF and NUL are refused so the value cannot break out of a single header line.
        if (clean.any { character -> character == '\r' || character == '\n' || character == '\u0000' }) {
            return null
        }

        return clean
    }

    private fun String.fingerprint(): String {
        val bytes =
            MessageDigest
                .getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))

        // Gives 64 lowercase hex characters; masking with 0xff stops negative bytes from
        // sign-extending.
        return bytes.joinToString(separator = "") { value ->
            "%02x".format(value.toInt() and 0xff)
        }
    }

    private companion object {
        val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
        const val MAX_TOKEN_CHARS = 8_192
        const val MAX_PAYLOAD_BYTES = 4_096
        /**
         * Margin in seconds by which a token counts as expired before its exp.
         */
        const val EXPIRY_SAFETY_SECONDS = 5L
    }
}
