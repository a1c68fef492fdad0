/*
 * Signs in with the given credentials and updates the login dialog for either outcome. On failure,
 * the server error code is mapped to a message shown both inline and as a UI message. On success,
 * the user ids from before and after login go to handleSuccessfulAuthBoundary, then the page cache
 * is cleared, authUser is stored and the active section reloads.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.Button
import android.widget.TextView

internal suspend fun MainActivity.completeLogin(
    email: String,
    password: String,
    action: Button,
    dialog: Dialog,
    loginError: TextView,
) {
    // The id is read before the login call so the previous owner is kept; with no cached user it
    // is 0L.
    val ownerBeforeLogin = ApiClient.cachedUser()?.id ?: 0L
    val result = ApiClient.login(email, password)
    // The button is restored for both outcomes, before the result is checked.
    action.isEnabled = true
    action.text = "ВОЙТИ"
    if (!result.ok) {
        val msg = when (result.error) {
            "wrong_credentials", "login_failed", "bad_credentials", "invalid_credentials" -> "Неверный email или пароль"
            "network_error" -> "Нет соединения. Попробуйте ещё раз"
            else -> "Не удалось войти. Проверьте email и пароль"
        }
        setLoginError(loginError, msg)
        showUiMessage(msg)
        return
    }
    // A missing id, or one of 0 or below in the response, falls back to the cached user, then to
    // 0L.
    val ownerAfterLogin = result.user?.id?.takeIf { it > 0L } ?: ApiClient.cachedUser()?.id ?: 0L
    handleSuccessfulAuthBoundary(ownerBeforeLogin, ownerAfterLogin)
    PageMemoryCache.clear()
    authUser = result.user
    updateAccountButton()
    refreshTabs()
    dialog.dismiss()
    load(activeSection)
    showUiMessage("Вы вошли в аккаунт")
}
