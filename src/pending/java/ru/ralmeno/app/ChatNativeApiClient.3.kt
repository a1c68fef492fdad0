package ru.ralmeno.app

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatNativeApiClient {
    private val DEFAULT_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(
        connectMs = 12000,
        readMs = 12000
    )

    private val chatTokenBurstReuseCache = ChatTokenBurstReuseCache(
        5000L,
        clockMs = { SystemClock.elapsedRealtime() }
    )

    private class ResponseTooLargeException : Exception()

    // Results are dropped whenever the signed-in owner changes while the request is in flight.
    private fun executeGetJson(
        url: String,
        chatToken: String,
        ownerGuard: OwnerGuard,
        timeoutProfile: HttpTimeoutProfile
    ): JsonResult {
        if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
        val ownerAppUserId = ownerGuard.ownerAppUserId
        // Captured before the connection is opened, so the later contract observation is tied to
        // the access state at request start rather than at response time.
        val accessProbe = ChatAccessRevocationBoundary.capture(ownerAppUserId)
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.connectTimeout = timeoutProfile.connectMs
        conn.readTimeout = timeoutProfile.readMs
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1 NativeChat")
        conn.setRequestProperty("X-Grind-App", "android")
        conn.setRequestProperty("X-Grind-Chat-Media-Auth", "1")
        conn.setRequestProperty("Authorization", "Bearer $chatToken")
        // A 3xx is not followed. It is handled like any other non-2xx status, and its body is read
        // from errorStream.
        conn.instanceFollowRedirects = false
        return try {
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")

            val status = conn.responseCode
            reportChatHttpStatusBeforeBody("mobile_get", status)
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = try {
                readResponseBodyLimited(stream)
            } catch (e: ResponseTooLargeException) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_get",
                    detail = "response_too_large"
                )
                return JsonResult(
                    ok = false,
                    error = "response_too_large"
                )
            }
            if (text.isBlank()) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_get",
                    detail = "empty_response"
                )
                // A 404 maps to mobile_api_not_installed only when its body is blank. A non-2xx
                // status with a parseable JSON body still returns ok = true, so callers must
                // inspect the json itself.
                return JsonResult(
                    ok = false,
                    error = if (status == 404) "mobile_api_not_installed" else "empty_response"
                )
            }
            val json = try {
                JSONObject(text)
            } catch (e: Throwable) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_get",
                    detail = "invalid_json"
                )
                return JsonResult(
                    ok = false,
                    error = "invalid_json"
                )
            }
            // The owner is rechecked just before the authorization contract is observed and again
            // right after it, so an account switch at either point yields owner_changed instead of
            // a successful result.
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
            observeChatAuthorizationContract(ownerAppUserId, accessProbe, json)
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
            reportChatJsonContractSuccess(
                source = "mobile_get",
                responseCode = status
            )
            JsonResult(
                ok = true,
                json = json
            )
        } catch (t: Throwable) {
            // Any failure not mapped above, including timeouts, becomes network_error, and only
            // the exception class name is reported as detail.
            Log.e("ChatNativeApiClient", "Native exception", t)
            ChatTransportEvidence.reportTransportFailure(
                transport = "mobile_get",
                detail = t.javaClass.simpleName
            )
            JsonResult(
                ok = false,
                error = "network_error"
            )
        } finally {
            // This runs on every early return inside the try as well.
            conn.disconnect()
        }
    }

    private fun postJson(url: String, chatToken: String, body: String, ownerGuard: OwnerGuard? = null): JsonResult {
        if (ownerGuard != null) {
            // With a guard, the whole exchange runs inside
            // ChatAuthSessionMutationGate.withMutation. Without one, it runs directly and no owner
            // checks apply.
            return ChatAuthSessionMutationGate.withMutation {
                executePostJson(url, chatToken, body, ownerGuard)
            }
        }
        return executePostJson(url, chatToken, body, null)
    }

    private fun executePostJson(
        url: String,
        chatToken: String,
        body: String,
        ownerGuard: OwnerGuard?
    ): JsonResult {
        if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
        // Without a guard, the owner falls back to the cached user id, or 0 when no user is
        // cached.
        val ownerAppUserId = ownerGuard?.ownerAppUserId ?: (ApiClient.cachedUser()?.id ?: 0L)
        val accessProbe = ChatAccessRevocationBoundary.capture(ownerAppUserId)
        val conn = (URL(url).openConnection() as HttpURLConnection)
        // These values are fixed, unlike the GET path, which takes an HttpTimeoutProfile.
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        conn.setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1 NativeChat")
        conn.setRequestProperty("X-Grind-App", "android")
        conn.setRequestProperty("X-Grind-Chat-Media-Auth", "1")
        conn.setRequestProperty("Authorization", "Bearer $chatToken")
        conn.instanceFollowRedirects = false
        return try {
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
            // The owner is checked before the upload and again after it, so a switch during the
            // write drops the exchange before the response is read.
            conn.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")

            val status = conn.responseCode
            reportChatHttpStatusBeforeBody("mobile_post", status)
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = try {
                readResponseBodyLimited(stream)
            } catch (e: ResponseTooLargeException) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_post",
                    detail = "response_too_large"
                )
                return JsonResult(
                    ok = false,
                    error = "response_too_large"
                )
            }
            if (text.isBlank()) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_post",
                    detail = "empty_response"
                )
                return JsonResult(
                    ok = false,
                    error = if (status == 404) "mobile_api_not_installed" else "empty_response"
                )
            }
            val json = try {
                JSONObject(text)
            } catch (e: Throwable) {
                ChatTransportEvidence.reportChatServiceFailure(
                    transport = "mobile_post",
                    detail = "invalid_json"
                )
                return JsonResult(
                    ok = false,
                    error = "invalid_json"
                )
            }
            observeChatAuthorizationContract(ownerAppUserId, accessProbe, json)
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
            reportChatJsonContractSuccess(
                source = "mobile_post",
                responseCode = status
            )
            JsonResult(
                ok = true,
                json = json
            )
        } catch (t: Throwable) {
            Log.e("ChatNativeApiClient", "Native exception", t)
            ChatTransportEvidence.reportTransportFailure(
                transport = "mobile_post",
                detail = t.javaClass.simpleName
            )
            JsonResult(
                ok = false,
                error = "network_error"
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun postJson(url: String, result: ChatTokenResult, body: String): JsonResult {
        // A failed or blank chat token stops here without opening a connection.
        if (!result.ok || result.token.isBlank()) {
            return JsonResult(ok = false, error = "chat_token_error")
        }
        val ownerGuard = OwnerGuard(
            ownerAppUserId = result.ownerAppUserId,
            ownerAppToken = result.ownerAppToken
        )
        return postJson(url, result.token, body, ownerGuard)
    }

    private fun issueCurrentChatToken(
        allowReadOnlyBurstReuse: Boolean = false,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE,
        expectedOwnerAppUserId: Long = 0L
    ): ChatTokenResult {
        val user = ApiClient.cachedUser()
        val currentOwnerAppUserId = user?.id ?: 0L
        val appToken = ApiClient.currentAuthToken().trim()
        // An expectedOwnerAppUserId of 0 disables this check.
        if (expectedOwnerAppUserId > 0L && currentOwnerAppUserId != expectedOwnerAppUserId) {
            return ChatTokenResult(ok = false, error = "owner_changed")
        }
        // A missing user (id 0) or a blank app token is reported as auth_required before any
        // request is made.
        if (currentOwnerAppUserId <= 0L || appToken.isBlank()) {
            ChatAccessRevocationBoundary.report(currentOwnerAppUserId, "auth_required")
            return ChatTokenResult(ok = false, error = "auth_required")
        }

        val ownerAppUserId = currentOwnerAppUserId
        // Both the user id and the trimmed app token must still match. A token refresh for the
        // same user therefore counts as an owner change.
        fun ownerStillAuthorized(): Boolean {
            val currentUser = ApiClient.cachedUser()
            return currentUser?.id == ownerAppUserId &&
                ApiClient.currentAuthToken().trim() == appToken
        }
        if (!ownerStillAuthorized()) return ChatTokenResult(ok = false, error = "owner_changed")
        // resolve decides whether the issuing lambda runs at all. The cache was built with 5000L
        // and elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
        if (allowReadOnlyBurstReuse) {
            val burstResult = chatTokenBurstReuseCache.resolve(
                ownerAppUserId = ownerAppUserId,
                currentAuth = appToken,
                isOwnerStillAuthorized = ::ownerStillAuthorized
            ) {
                val issued = issueChatToken(appToken, timeoutProfile)
                ChatTokenBurstIssueResult(
                    ok = issued.ok,
                    token = issued.token,
                    error = issued.error
                )
            }
            if (!burstResult.ok) {
                ChatAccessRevocationBoundary.report(ownerAppUserId, burstResult.error)
            } else if (burstResult.token.isNotBlank() && ownerStillAuthorized()) {
                ChatMediaRequestAuthorization.rememberIssuedChatToken(
                    ownerAppUserId = ownerAppUserId,
                    appToken = appToken,
                    chatToken = burstResult.token
                )
            }
            return ChatTokenResult(
                ok = burstResult.ok,
                token = burstResult.token,
                error = burstResult.error,
                ownerAppUserId = ownerAppUserId,
                ownerAppToken = appToken
            )
        }
        val result = issueChatToken(appToken, timeoutProfile).copy(
            ownerAppUserId = ownerAppUserId,
            ownerAppToken = appToken
        )
        if (!result.ok) {
            ChatAccessRevocationBoundary.report(ownerAppUserId, result.error)
        } else {
            // An owner change during issuing returns owner_changed without remembering the token.
            // This result carries no owner fields.
            if (!ownerStillAuthorized()) return ChatTokenResult(ok = false, error = "owner_changed")
            if (result.token.isNotBlank()) {
                ChatMediaRequestAuthorization.rememberIssuedChatToken(
                    ownerAppUserId = ownerAppUserId,
                    appToken = appToken,
                    chatToken = result.token
                )
            }
        }
        return result
    }

    /**
     * URLEncoder applies form encoding, so ("a b", "x&y") becomes "a+b=x%26y". Field order is
     * kept, and duplicate keys are emitted as given.
     */
    private fun formBody(vararg fields: Pair<String, String>): String {
        return fields.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }

    /**
     * Any failure, including owner_changed, yields an empty string.
     */
    suspend fun currentChatToken(): String = withContext(Dispatchers.IO) {
        issueCurrentChatToken().takeIf { it.ok }?.token.orEmpty()
    }

    suspend fun realtimeToken(): RealtimeTokenResult = withContext(Dispatchers.IO) {
        val user = ApiClient.cachedUser()
        val ownerAppUserId = user?.id ?: 0L
        val appToken = ApiClient.currentAuthToken().trim()
        // A default RealtimeTokenResult signals no user, no app token, or a failed or blank issue.
        if (ownerAppUserId <= 0L || appToken.isBlank()) {
            return@withContext RealtimeTokenResult()
        }
        val result = issueChatToken(appToken, DEFAULT_HTTP_TIMEOUT_PROFILE)
        if (!result.ok || result.token.isBlank()) return@withContext RealtimeTokenResult()
        RealtimeTokenResult(
            token = result.token,
            ownerAppUserId = ownerAppUserId,
            ownerAppToken = appToken
        )
    }

    // Returns null unless every entry is a positive id in strictly ascending order.
    private fun JSONObject.strictPositiveLongList(name: String, limit: Int): List<Long>? {
        val array = optJSONArray(name) ?: return null
        if (array.length() > limit) return null
        val values = ArrayList<Long>(array.length())
        var previous = 0L
        for (index in 0 until array.length()) {
            val value = when (val raw = array.opt(index)) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull() ?: 0L
                else -> 0L
            }
            if (value <= 0L || value <= previous) return null
            values.add(value)
            previous = value
        }
        return values
    }

    /**
     * Only integral boxed values are accepted. A Double such as 7.0 or a String such as "7" yields
     * 0, and so does any value of 0 or less.
     */
    private fun JSONObject.strictPositiveLong(name: String): Long {
        return when (val value = opt(name)) {
            is Long -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            else -> 0L
        }.takeIf { it > 0L } ?: 0L
    }

    suspend fun registerFcmToken(
        fcmToken: String,
        platform: String,
        installId: String,
        registrationId: String,
        revokeSecret: String,
        appVersion: String,
        deviceName: String,
        soundEnabled: Boolean,
        expectedOwnerAppUserId: Long
    ): FcmTokenResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("fcm_token", fcmToken)
            .put("fcm_platform_key", platform)
            .put("fcm_delivery_install_id", installId)
            .put("fcm_registration_id", registrationId)
            .put("fcm_receipt_secret", revokeSecret)
            .put("fcm_app_version", appVersion)
            .put("fcm_device_label", deviceName)
            .put("notification_tone_enabled", if (soundEnabled) "1" else "0")
        val result = postJson(
            url = ApiClient.NOTIFICATIONS_REGISTER_DEVICE_URL,
            result = issueCurrentChatToken(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                timeoutProfile = HttpTimeoutProfile(connectMs = 5000, readMs = 5000)
            ),
            body = body.toString()
        )
        if (!result.ok) return@withContext FcmTokenResult(ok = false)
        val response = result.json
        return@withContext when {
            response == null -> FcmTokenResult(ok = false)
            // A withdrawn-token error is still ok = true with status WITHDRAWN, so the caller can
            // act on the server's decision. Any other error gives ok = false.
            response.optBoolean("ok", false) -> {
                FcmTokenResult(ok = true, tokenStatus = FcmTokenStatus.ACTIVE)
            }
            NativePushTokenStatusMapper.isWithdrawn(response, "error") -> FcmTokenResult(
                ok = true,
                tokenStatus = FcmTokenStatus.WITHDRAWN
            )
            else -> FcmTokenResult(ok = false)
        }
    }

}
