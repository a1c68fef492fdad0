/*
 * Deletes a chat message through the server and checks the reply's shape before reading its ok
 * flag. The steps run in order: id check, token issue for the expected owner, form-encoded POST,
 * then reply checks. Each stage that fails returns a DeleteMessageResult with its own error code.
 * The reply must name the same message, and replies about permanent media must declare a contract
 * version.
 */
package ru.ralmeno.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteMessageBlock(
    messageId: Long,
    expectedOwnerAppUserId: Long
): ChatNativeApiClient.DeleteMessageResult = withContext(Dispatchers.IO) {
    if (messageId <= 0L) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = "bad_message_id"
        )
    }

    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = tokenResult.error.ifBlank { "chat_token_error" }
        )
    }

    val body = mapOf(
        "message_id" to messageId.toString()
    ).entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
    }

    val result = ChatNativeApiClient.postJson(
        url = "https://chat.app.example/api/mobile/chat/delete.php",
        result = tokenResult,
        body = body
    )

    if (!result.ok) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = result.error
        )
    }

    val json = result.json
        ?: return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = "invalid_json"
        )

    // A missing message_id defaults to the requested id, so only an explicit different id fails.
    // For example, a request for 42 answered with 43 gives invalid_delete_contract.
    val deletedId = json.optLong("message_id", messageId)
    if (deletedId != messageId) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = "invalid_delete_contract"
        )
    }
    // Read before the ok check because the contract test below also matches on it. "server_error"
    // is used only when the key is absent.
    val serverError = json.optString("error", "server_error")
    // The key counts only if present and not JSON null, so "permanent_media_deleted": null alone
    // does not demand a contract version.
    val hasPermanentMediaContract = json.has("permanent_media_deleted") && !json.isNull("permanent_media_deleted")
    // Answers about permanent media deletion must declare contract version 1
    if (
        (hasPermanentMediaContract || serverError == "media_delete_pending") &&
        json.optLong("permanent_delete_contract_version", 0L) != 1L
    ) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            error = "invalid_delete_contract"
        )
    }
    // Because the contract checks run first, a failed reply with a bad contract reports
    // invalid_delete_contract rather than its own error. Otherwise the server's deletion flags are
    // passed back, both defaulting to false.
    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.DeleteMessageResult(
            ok = false,
            messageId = deletedId,
            messageDeleted = json.optBoolean("message_deleted", false),
            permanentMediaDeleted = json.optBoolean("permanent_media_deleted", false),
            error = serverError
        )
    }

    // On success an omitted message_deleted counts as true, while an omitted
    // permanent_media_deleted stays false.
    ChatNativeApiClient.DeleteMessageResult(
        ok = true,
        messageId = deletedId,
        messageDeleted = json.optBoolean("message_deleted", true),
        permanentMediaDeleted = json.optBoolean("permanent_media_deleted", false)
    )
}
