package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any token failure yields an empty string instead of an error. Refresh is allowed here, and no
 * expected owner is passed.
 */
suspend fun currentChatToken(): String = withContext(Dispatchers.IO) {
    val result = ChatNativeApiClient.issueCurrentChatToken(allowRefresh = true)
    if (result.ok) result.token else ""
}
