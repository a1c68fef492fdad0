/*
 * Builds the authenticated OkHttp request that opens the realtime socket, and copies the same
 * credential into JSON payloads. buildRequest returns null when the credential cannot open a
 * socket, when the URL does not parse, or when the URL is not https after scheme mapping.
 * addCredentialFields mutates the given object and returns it.
 */
package ru.ralmeno.app

import android.os.SystemClock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ChatRealtimeHandshake {
    fun buildRequest(
        gatewayUrl: String,
        credential: ChatRealtimeCredential,
        roomId: Long = 0L,
        roomChatId: Long = 0L,
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Request? {
        // Checked before any URL work, using both wall-clock seconds and monotonic milliseconds,
        // which default to the current time.
        if (!credential.canOpenSocket(nowEpoch, nowElapsedMs)) return null
        val normalizedUrl = gatewayUrl
            .trim()
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
        val baseUrl = normalizedUrl.toHttpUrlOrNull() ?: return null
        if (baseUrl.scheme != "https") return null
        val realtimeUrl = baseUrl.newBuilder()
            .addQueryParameter("user_id", credential.userId.toString())
            .apply {
                // Zero or negative ids are left out of the query instead of being sent.
                if (roomId > 0L) addQueryParameter("room_id", roomId.toString())
                if (roomChatId > 0L) addQueryParameter("room_chat_id", roomChatId.toString())
            }
            .build()
        return Request.Builder()
            .url(realtimeUrl)
            .header("Authorization", "Bearer ${credential.token}")
            .header("X-Grind-Room-Auth-Version", credential.roomAuthVersion.toString())
            .header("X-Grind-Room-Auth-Token", credential.roomAuthToken)
            .header("X-Grind-Room-Auth-Expires-At", credential.roomAuthExpiresAtEpoch.toString())
            .header("X-Grind-Authorized-Rooms", credential.authorizedRoomIds.joinToString(","))
            .build()
    }

    @Throws(JSONException::class)
    fun addCredentialFields(payload: JSONObject, credential: ChatRealtimeCredential): JSONObject {
        // The same bearer token is written under three keys, and the authorized rooms go out as a
        // JSON array rather than the comma-joined header form.
        payload.put("user_token", credential.token)
        payload.put("token", credential.token)
        payload.put("auth_token", credential.token)
        payload.put("room_auth_version", credential.roomAuthVersion)
        payload.put("room_auth_token", credential.roomAuthToken)
        payload.put("room_auth_expires_at_epoch", credential.roomAuthExpiresAtEpoch)
        payload.put("authorized_rooms", JSONArray(credential.authorizedRoomIds))
        return payload
    }
}
