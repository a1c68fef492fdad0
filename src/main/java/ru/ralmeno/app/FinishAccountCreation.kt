/*
 * Applies a finished registration the same way a successful login is applied: compare owner ids,
 * clear the page cache, store the user and reload the active section.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.finishAccountCreation(
    ownerBeforeRegister: Long,
    user: ApiClient.AuthUser?,
) {
    val ownerAfterRegister = user?.id?.takeIf { it > 0L } ?: ApiClient.cachedUser()?.id ?: 0L
    handleSuccessfulAuthBoundary(ownerBeforeRegister, ownerAfterRegister)
    PageMemoryCache.clear()
    authUser = user
    updateAccountButton()
    refreshTabs()
    load(activeSection)
    showUiMessage("Аккаунт создан")
}
