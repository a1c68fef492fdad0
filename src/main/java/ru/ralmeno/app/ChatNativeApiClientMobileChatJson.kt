/*
 * Does an authenticated GET under the mobile chat API for a caller-given path and query, bound to
 * the expected owner account, and returns the parsed JSON. Failures come back in the same
 * JSONObject shape, with ok false and an error field, so callers read one format either way.
 */
package ru.ralmeno.app

import org.json.JSONObject

internal suspend fun fetchMobileChatJsonForOwner(
        pathAndQuery: String,
        timeoutProfile: ChatNativeApiClient.HttpTimeoutProfile,
        expectedOwnerAppUserId: Long
    ): JSONObject {
        val cleanPath = pathAndQuery.trim().trimStart()
        // A blank path fails before any token is issued or request is sent.
        if (cleanPath.isBlank()) return JSONObject().put("ok", false).put("error", "")
        // A sequence number is taken before the token request, but only for paths the policy marks
        // as carrying admin capability; it is passed on to rememberChatUserId.
        val capabilityRequestSequence = if (ChatAdminCapabilityRequestPathPolicy.carriesAuthoritativeCapability(cleanPath)) {
            ChatNativeApiClient.nextChatAdminCapabilityRequestSequence()
        } else {
            null
        }
        val tokenResult = ChatNativeApiClient.issueCurrentChatToken(
            allowReadOnlyBurstReuse = true,
            timeoutProfile = timeoutProfile,
            expectedOwnerAppUserId = expectedOwnerAppUserId
        )
        if (!tokenResult.ok || tokenResult.token.isBlank()) {
            return JSONObject().put("ok", false).put("error", tokenResult.error.ifBlank { "chat_token_error" })
        }
        val result = ChatNativeApiClient.getJson(
            "https://chat.app.example/api/mobile/chat/" + cleanPath,
            tokenResult,
            timeoutProfile
        )
        if (!result.ok) return JSONObject().put("ok", false).put("error", result.error)
        val json = result.json ?: return JSONObject().put("ok", false).put("error", "invalid_json")
        // Unlike the media fetch, the reply's own ok flag is not checked here; the JSON is
        // returned as received.
        ChatNativeApiClient.rememberChatUserId(tokenResult.ownerAppUserId, json, capabilityRequestSequence)
        return json
    }
