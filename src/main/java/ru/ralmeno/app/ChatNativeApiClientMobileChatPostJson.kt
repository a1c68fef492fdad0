/*
 * POST counterpart of the owner-bound mobile chat GET. The caller's field pairs go through
 * formBody, and the reply comes back as parsed JSON or as an object with ok false and an error.
 */
package ru.ralmeno.app

import org.json.JSONObject

internal suspend fun fetchMobileChatPostJsonForOwner(
        path: String,
        expectedOwnerAppUserId: Long,
        vararg fields: Pair<String, String>
    ): JSONObject {
        val cleanPath = path.trim().trimStart()
        if (cleanPath.isBlank()) return JSONObject().put("ok", false).put("error", "")
        // Unlike the GET helper, no read-only reuse or timeout profile is passed when issuing the
        // token.
        val tokenResult = ChatNativeApiClient.issueCurrentChatToken(
            expectedOwnerAppUserId = expectedOwnerAppUserId
        )
        if (!tokenResult.ok || tokenResult.token.isBlank()) {
            return JSONObject().put("ok", false).put("error", tokenResult.error.ifBlank { "chat_token_error" })
        }
        val result = ChatNativeApiClient.postJson(
            "https://chat.app.example/api/mobile/chat/" + cleanPath,
            tokenResult,
            ChatNativeApiClient.formBody(*fields)
        )
        if (!result.ok) return JSONObject().put("ok", false).put("error", result.error)
        val json = result.json ?: return JSONObject().put("ok", false).put("error", "invalid_json")
        // No capability sequence is passed here, whatever the path.
        ChatNativeApiClient.rememberChatUserId(tokenResult.ownerAppUserId, json)
        return json
    }
