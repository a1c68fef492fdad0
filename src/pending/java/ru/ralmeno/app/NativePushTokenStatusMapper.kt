package ru.ralmeno.app

import java.util.Locale
import org.json.JSONObject

/**
 * Reads the server's refusal of a push token. A withdrawn token is a decision, not a failure:
 * retrying the same registration would be refused again.
 */
internal object NativePushTokenStatusMapper {
    private val WITHDRAWN_CODES = setOf("fcm_token_withdrawn", "fcm_token_revoked")

    fun isWithdrawn(json: JSONObject, key: String): Boolean =
        json.optString(key, "").trim().lowercase(Locale.ROOT) in WITHDRAWN_CODES
}
