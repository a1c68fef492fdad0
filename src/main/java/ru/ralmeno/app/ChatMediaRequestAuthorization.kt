/*
 * Builds request headers for protected media URLs from a chat token cached per owner user and app
 * token. `headersForUrl` returns an empty map when the URL is not protected, no user or app token
 * exists, or no chat token can be obtained. Otherwise it takes the token from the cache or fetches
 * one from `ChatNativeApiClient` and stores it. `rememberIssuedChatToken` and `clearOwner` feed
 * and purge the same cache.
 */
package ru.ralmeno.app

internal object ChatMediaRequestAuthorization {
    private val cache = ChatMediaAuthorizationCache()

    fun rememberIssuedChatToken(ownerAppUserId: Long, appToken: String, chatToken: String) {
        cache.remember(ownerAppUserId, appToken, chatToken)
    }

    fun clearOwner(ownerAppUserId: Long) {
        cache.clearOwner(ownerAppUserId)
    }

    suspend fun headersForUrl(rawUrl: String): Map<String, String> {
        if (!ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(rawUrl)) return emptyMap()
        val user = ApiClient.cachedUser() ?: return emptyMap()
        val ownerAppUserId = user.id
        val appToken = ApiClient.currentAuthToken().trim()
        if (ownerAppUserId <= 0L || appToken.isEmpty()) return emptyMap()
        // The lookup uses both the owner id and the app token, so a rotated app token misses the
        // cache.
        var chatToken = cache.token(ownerAppUserId, appToken)
        if (chatToken.isNullOrBlank()) {
            val issuedChatToken = ChatNativeApiClient.currentChatToken().trim()
            // The async issue request may overlap logout, owner switch, or token rotation.
            // Crossing any of those boundaries makes the issued credential ineligible to cache.
            if (ApiClient.cachedUser()?.id != ownerAppUserId ||
                ApiClient.currentAuthToken().trim() != appToken ||
                !cache.remember(ownerAppUserId, appToken, issuedChatToken)
            ) return emptyMap()
            // The token is re-read from the cache rather than taken from `issuedChatToken`, so the
            // header carries exactly what the cache kept.
            chatToken = cache.token(ownerAppUserId, appToken)
        }
        if (chatToken.isNullOrBlank()) return emptyMap()
        // `linkedMapOf` keeps the headers in insertion order.
        return linkedMapOf(
            "Authorization" to "Bearer $chatToken",
            "X-Grind-App" to "android",
            "User-Agent" to "GRIND-MEDIA-Android/0.2.2 NativeChatMedia"
        )
    }
}
