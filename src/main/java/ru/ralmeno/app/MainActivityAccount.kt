/*
 * Builds MainActivity's account-related bottom sheets: sign-in, the hand-off to registration and
 * reset, profile and password editing, settings with site switching, about, and the app-update
 * prompt. openSheet is the shared path. It builds a shell, lets the caller fill it, wraps it in a
 * scrolling tap-catching overlay and shows it. MainSheet.close sends each dismissal through one
 * guarded call. Form actions validate on the main thread, lock their button, then run ApiClient
 * calls in the activity's scope. Afterwards they write shared activity state such as authUser,
 * playlists and navStack, then refresh the account button and tabs. Logout and site switching wipe
 * that shared state before reloading a section.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Sheets --------------------------------------------------------------------------------------

/** A bottom sheet in the account sheets' look; [closing] keeps a second close from running. */
internal class MainSheet(val dialog: Dialog, val box: LinearLayout, val closing: Ref.BooleanRef) {
    /**
     * Passes the flag's current value and a setter to dismissPremiumSheetOnce, so the overlay, the
     * cancel listener and every button that closes this sheet share the one Ref.
     */
    fun close() = dismissPremiumSheetOnce(dialog, box, closing.element) { closing.element = it }
}

/**
 * Opens a sheet the way AuthEntryDialogs does: a translucent dialog whose overlay takes outside
 * taps, the sheet sliding up from below. Long content scrolls inside it.
 */
internal fun MainActivity.openSheet(
    title: String?,
    subtitle: String? = null,
    login: Boolean = false,
    cancelable: Boolean = true,
    fill: (MainSheet) -> Unit
): MainSheet {
    // The translucent theme plus a transparent window background means only the overlay and the
    // sheet are drawn.
    val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // This governs back-press cancelling; the overlay's outside tap checks the same flag
    // separately when it is built below.
    dialog.setCancelable(cancelable)
    // Login sheets use their own shell with even 16dp padding; every other sheet gets 16/14/16/18.
    val box = if (login) mainActivityLoginSheetShell(dp(16), dp(16), dp(16), dp(16))
    else mainActivityAccountSheetShell(dp(16), dp(14), dp(16), dp(18))
    mainActivityAddSheetHandle(box)
    if (title != null) mainActivityAddAccountSheetHeader(box, title, subtitle.orEmpty(), textMain, textMuted)
    val sheet = MainSheet(dialog, box, Ref.BooleanRef())
    // The caller fills the box before the overlay exists and before anything is shown. It gets the
    // sheet itself so its buttons can close it later.
    fill(sheet)
    val overlay = mainActivityBottomSheetOverlay { if (cancelable) sheet.close() }
    // An empty click listener makes the box consume taps, so a tap on the sheet's own background
    // never reaches the overlay and closes it.
    box.setOnClickListener { }
    // The ScrollView lets tall content scroll; the 48dp top margin keeps a strip of overlay
    // visible above even a full-height sheet.
    val holder = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(box) }
    overlay.addView(holder, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { topMargin = dp(48) })
    // A back-press cancel goes through the same guarded close as every other way out, not a bare
    // dismiss.
    dialog.setOnCancelListener { sheet.close() }
    dialog.showPremiumBottomSheet(overlay, holder)
    // Returned so a caller can keep the sheet, as showLoginDialog does to avoid opening a second
    // one.
    return sheet
}

/** A yes/no sheet; [onOk] gets the sheet and both buttons, so a request can lock them. */
internal fun MainActivity.confirmSheet(
    title: String,
    body: String,
    okLabel: String,
    onOk: (sheet: MainSheet, cancel: Button, ok: Button) -> Unit
) = openSheet(title) { sheet ->
    sheet.box.addView(label(body, 14f, textMuted).apply { setLineSpacing(0f, 1.2f) },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val cancel = sheetButton("Отмена")
    val ok = sheetButton(okLabel).apply { setTextColor(danger) }
    cancel.setSafeClickListener { sheet.close() }
    // onOk does not close the sheet. The handler gets both buttons so it can disable them during a
    // request and must call sheet.close itself.
    ok.setSafeClickListener { onOk(sheet, cancel, ok) }
    // Zero width with weight 1 gives both buttons equal halves of the row.
    row.addView(cancel, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(8) })
    row.addView(ok, LinearLayout.LayoutParams(0, dp(46), 1f))
    sheet.box.addView(row)
}

internal fun MainActivity.sheetButton(text: String): Button = mainActivityLoginActionButton().apply { this.text = text }

internal fun MainActivity.sheetInput(hint: String, value: String = "", password: Boolean = false, lines: Int = 1): EditText =
    mainActivityLoginInput(this, hint, password, textMain, textFaint).apply {
        setText(value)
        // With more than one line the input stops being single-line, grows to at least that many
        // lines and aligns text to the top start. A value of 1 or less leaves the login-style
        // input unchanged.
        if (lines > 1) {
            setSingleLine(false)
            minLines = lines
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
    }

/**
 * A height of 0 or less means wrap content (-2). For example, fieldParams(10, 0) gives the error
 * label its natural height and a 10dp bottom margin.
 */
internal fun MainActivity.fieldParams(bottom: Int = 10, height: Int = 46) =
    LinearLayout.LayoutParams(-1, if (height > 0) dp(height) else -2).apply { bottomMargin = dp(bottom) }

// Sign in, register, reset --------------------------------------------------------------------

/** The login sheet; «Забыли пароль?» leads to the reset, «Создать аккаунт» to registration. */
fun MainActivity.showLoginDialog() {
    // Only one login sheet at a time: a second call while it is showing does nothing.
    if (loginSheet?.dialog?.isShowing == true) return
    loginSheet = openSheet(null, login = true) { sheet ->
        val box = sheet.box
        mainActivityAddLoginSheetHeader(box, textMain, textMuted)
        val email = mainActivityLoginInput(this, "Email", false, textMain, textFaint)
        val password = mainActivityLoginInput(this, "Пароль", true, textMain, textFaint)
        // Stays hidden until setLoginError shows it.
        val error = label("", 12f, danger).apply { visibility = View.GONE }
        val action = mainActivityLoginActionButton()
        box.addView(email, fieldParams())
        box.addView(password, fieldParams(13))
        box.addView(error, fieldParams(10, 0))
        box.addView(action, LinearLayout.LayoutParams(-1, dp(46)))
        box.addView(mainActivityLoginResetLink(textMuted).apply {
            setSafeClickListener {
                sheet.close()
                // The reset flow gets a callback that reopens this login sheet when the user wants
                // to go back.
                AuthEntryDialogs.showPasswordReset(this@showLoginDialog, scope, textMain, textMuted, textFaint, { showUiMessage(it) }) { showLoginDialog() }
            }
        }, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(8) })
        box.addView(mainActivityLoginDivider(textFaint), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(6); bottomMargin = dp(12) })
        box.addView(mainActivityLoginRegisterPrompt(textMain, textMuted).apply {
            setSafeClickListener {
                // The login sheet closes first so the registration flow does not open on top of
                // it.
                sheet.close()
                showRegister()
            }
        }, LinearLayout.LayoutParams(-1, dp(48)))
        action.setSafeClickListener {
            // The email is trimmed; the password is taken exactly as typed.
            val e = email.text?.toString()?.trim().orEmpty()
            val p = password.text?.toString().orEmpty()
            // The only local check is an '@' in the email and a non-empty password; anything
            // further is left to the server.
            if (!e.contains('@') || p.isEmpty()) {
                setLoginError(error, "Введите email и пароль")
                return@setSafeClickListener
            }
            error.visibility = View.GONE
            // The button is locked and relabelled before the request. completeLogin receives the
            // button, dialog and error label so it can restore them or close the sheet.
            action.isEnabled = false
            action.text = "ВХОД..."
            scope.launch { completeLogin(e, p, action, sheet.dialog, error) }
        }
    }
}

fun MainActivity.setLoginError(loginError: TextView, msg: String) {
    loginError.text = msg
    loginError.visibility = View.VISIBLE
}

internal fun MainActivity.showRegister() {
    // The id of the account signed in before registration, or 0 when none is cached.
    // finishAccountCreation uses it to compare against the new account.
    val ownerBefore = ApiClient.cachedUser()?.id ?: 0L
    AuthEntryDialogs.showRegister(
        this, scope, textMain, textMuted, textFaint,
        onMessage = { showUiMessage(it) },
        onRegistered = { user -> scope.launch { finishAccountCreation(ownerBefore, user) } },
        onLoginClick = { showLoginDialog() }
    )
}

/** Restores the session on start and after an auth error: me() confirms or clears it. */
fun MainActivity.refreshAuthState() {
    // Without a token, authUser is cleared only if it was set, so the button and tabs are
    // refreshed only when something actually changed.
    if (!ApiClient.hasToken()) {
        if (authUser != null) {
            authUser = null
            updateAccountButton()
            refreshTabs()
        }
        return
    }
    scope.launch {
        val result = ApiClient.me()
        // A network error keeps the cached session; a rejected token was cleared by me() itself.
        authUser = if (result.ok) result.user ?: ApiClient.cachedUser() else ApiClient.cachedUser()
        updateAccountButton()
        refreshTabs()
    }
}

/**
 * After a login or registration: when the account changed, the chat's push registration of the
 * previous owner is revoked; the new session registers and the chat notifier re-reads the auth.
 */
suspend fun MainActivity.handleSuccessfulAuthBoundary(ownerBefore: Long, ownerAfter: Long) {
    val app = applicationContext
    // The previous owner's push registration is revoked only when there was one (id above 0) and
    // it differs. So 0→5 and 5→5 skip this step, and 5→7 runs it.
    if (ownerBefore > 0L && ownerBefore != ownerAfter) ChatFcmTokenManager.handleAccountReplacement(app)
    // Registration for the current session comes after any revocation, so it is not undone by the
    // replacement step.
    ChatFcmTokenManager.registerIfNeeded(app)
    ChatGlobalMessageNotifier.refreshAuthState(app)
}

/** The push token goes first, while the session can still unregister it. */
internal fun MainActivity.logout() {
    scope.launch {
        val app = applicationContext
        ChatFcmTokenManager.unregisterCurrentToken(app)
        ApiClient.logout()
        // Runs after ApiClient.logout, once the session is gone.
        ChatFcmTokenManager.completeExplicitLogoutBoundary(app)
        authUser = null
        // Cached pages, playlists and upload artists belonged to the signed-out account, so they
        // are dropped before the reload.
        PageMemoryCache.clear()
        playlists = emptyList()
        activePlaylist = null
        cachedUploadArtists = emptyList()
        navStack.clear()
        updateAccountButton()
        refreshTabs()
        // Sections that only exist for an account (and any profile, own or not) give way to the feed.
        val needsAccount = activeSection in setOf("favorites", "hidden", "playlists", "playlist_tracks") || isProfileSurface()
        load(if (needsAccount) "new" else activeSection, false)
        showUiMessage("Вы вышли из аккаунта")
    }
}

internal fun MainActivity.onAccountButton() {
    if (authUser == null) showLoginDialog() else showAccountSheet()
}

// Account settings ----------------------------------------------------------------------------

internal fun MainActivity.showAccountSheet() {
    // With no signed-in user, the login sheet opens instead.
    val user = authUser ?: return showLoginDialog()
    openSheet(null) { sheet ->
        mainActivityAddAccountSettingsCompactHeader(sheet.box, textMain)
        sheet.box.addView(mainActivityAccountProfileHeader(user, textMain, textMuted, textFaint, TextView(this)))
        // Each row closes this sheet before running its action, so the next sheet does not stack
        // on top of it.
        fun action(text: String, icon: String, onClick: () -> Unit) =
            sheet.box.addView(mainActivityAccountSettingsAction(text, icon, textMain) { sheet.close(); onClick() })
        action("Моя страница", "♪") { scope.launch { loadExtraArtistsAndOpenMyPage() } }
        // The upload row appears only for users with canUploadTracks.
        if (user.canUploadTracks) action("Загрузить трек", "↑") { showUploadSheet() }
        action("Изменить профиль", "✎") { showEditProfileSheet() }
        action("Сменить пароль", "⚿") { showChangePasswordSheet() }
        action("Выйти из аккаунта", "⎋") { logout() }
    }
}

internal fun MainActivity.showEditProfileSheet() {
    val user = authUser ?: return showLoginDialog()
    openSheet("Профиль", "Имя и аватар видны на вашей странице") { sheet ->
        val avatarUri = Ref.ObjectRef<Uri?>()
        val avatar = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = mainActivityAccountAvatarFallbackBackground(this@showEditProfileSheet)
            clipToOutline = true
        }
        ImageLoader.loadCircle(this, scope, user.avatarUrl, avatar, 72)
        sheet.box.addView(avatar, LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10) })
        sheet.box.addView(mainActivityAccountSettingsAction("Выбрать аватар", "◉", textMain) {
            pickFile("image/*") { uri ->
                avatarUri.element = uri
                avatar.setImageURI(uri)
            }
        })
        val name = sheetInput("Имя", user.displayName)
        sheet.box.addView(name, fieldParams(14))
        val save = sheetButton("СОХРАНИТЬ")
        sheet.box.addView(save, LinearLayout.LayoutParams(-1, dp(46)))
        save.setSafeClickListener {
            val clean = name.text?.toString()?.trim().orEmpty()
            // The length is checked on the trimmed name. For example, " A " becomes "A", length 1,
            // and is rejected; 80 characters pass.
            if (clean.length !in 2..80) {
                showUiMessage("Имя: от 2 до 80 символов")
                return@setSafeClickListener
            }
            save.isEnabled = false
            save.text = "СОХРАНЕНИЕ..."
            scope.launch {
                val result = ApiClient.updateAccountProfile(this@showEditProfileSheet, clean, avatarUri.element)
                // The button is restored before the result is checked, so it is usable again after
                // a failure as well as a success.
                save.isEnabled = true
                save.text = "СОХРАНИТЬ"
                if (!result.ok) {
                    showUiMessage(
                        when (result.error) {
                            "invalid_name" -> "Имя: от 2 до 80 символов"
                            "bad_avatar_type" -> "Аватар: JPG, PNG или WEBP"
                            "bad_avatar_size" -> "Аватар слишком большой"
                            "auth_required" -> "Нужно войти заново"
                            "network_error" -> "Нет соединения. Попробуйте ещё раз"
                            else -> "Не удалось сохранить профиль"
                        }
                    )
                    return@launch
                }
                // Falls back to the cached user when the response carries none.
                authUser = result.user ?: ApiClient.cachedUser()
                // Cached pages may still show the old name or avatar, so they are cleared.
                PageMemoryCache.clear()
                updateAccountButton()
                sheet.close()
                showUiMessage("Профиль сохранён")
                // The page is reopened only when the user is looking at their own profile with no
                // artist profile id selected.
                if (activeSection == "profile" && isOwnProfilePage() && activeProfileArtistProfileId == 0L) openMyPage()
            }
        }
    }
}

internal fun MainActivity.showChangePasswordSheet() {
    if (authUser == null) return showLoginDialog()
    openSheet("Смена пароля", "Новый пароль — не короче 8 символов") { sheet ->
        val current = sheetInput("Текущий пароль", password = true)
        val fresh = sheetInput("Новый пароль", password = true)
        val repeat = sheetInput("Повторите новый пароль", password = true)
        listOf(current, fresh, repeat).forEach { sheet.box.addView(it, fieldParams()) }
        val save = sheetButton("СМЕНИТЬ ПАРОЛЬ")
        sheet.box.addView(save, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(4) })
        save.setSafeClickListener {
            // Nothing is validated locally. All three fields go to the server as typed, and its
            // error codes become the messages below.
            save.isEnabled = false
            scope.launch {
                val result = ApiClient.changeAccountPassword(
                    current.text?.toString().orEmpty(), fresh.text?.toString().orEmpty(), repeat.text?.toString().orEmpty()
                )
                save.isEnabled = true
                if (!result.ok) {
                    showUiMessage(
                        when (result.error) {
                            "password_mismatch" -> "Пароли не совпадают"
                            "weak_password" -> "Пароль минимум 8 символов"
                            "wrong_password" -> "Текущий пароль неверный"
                            "auth_required" -> "Нужно войти заново"
                            "network_error" -> "Нет соединения. Попробуйте ещё раз"
                            else -> "Не удалось сменить пароль"
                        }
                    )
                    return@launch
                }
                // authUser is replaced only when the response includes a user; otherwise the
                // current one stays.
                result.user?.let { authUser = it }
                sheet.close()
                showUiMessage("Пароль изменён")
            }
        }
    }
}

// Settings, site switch, about, app update ----------------------------------------------------

internal fun MainActivity.showSettingsSheet() {
    openSheet("Настройки", getString(R.string.account_site_hint)) { sheet ->
        fun action(text: String, icon: String, onClick: () -> Unit) =
            sheet.box.addView(mainActivityAccountSettingsAction(text, icon, textMain) { sheet.close(); onClick() })
        // One row per SiteMode entry, with a filled dot marking the current mode; picking it goes
        // through switchSite.
        SiteMode.entries.forEach { mode ->
            val current = mode == SiteModeManager.currentMode
            action("Сайт ${mode.brandTitle}", if (current) "●" else "○") { switchSite(mode) }
        }
        // The account-settings row appears only when someone is signed in.
        if (authUser != null) action("Настройки аккаунта", "⚙") { showAccountSheet() }
        action("Проверить обновления", "↻") { checkAppUpdate(manual = true) }
    }
}

/** Each site has its own catalogue, so nothing loaded for the other one stays on screen. */
internal fun MainActivity.switchSite(mode: SiteMode) {
    // Choosing the mode already active does nothing, so its caches and navigation stay intact.
    if (SiteModeManager.currentMode == mode) return
    SiteModeManager.setSiteMode(mode)
    PageMemoryCache.clear()
    contestPage = null
    playlists = emptyList()
    activePlaylist = null
    profileUser = null
    activeProfileAlbum = null
    navStack.clear()
    availableGenres = emptyList()
    selectedGenres = emptyList()
    genreModeActive = false
    cachedUploadArtists = emptyList()
    brandHandle.updateActiveState(mode)
    refreshTabs()
    // Re-runs the token check and me() once the new mode is set.
    refreshAuthState()
    // Feed sections and radio, contest, authors and recent are reloaded in place under the new
    // mode; any other section falls back to "new".
    val keep = activeSection in MainActivity.FEED_SECTIONS || activeSection in setOf("radio", "contest", "authors", "recent")
    load(if (keep) activeSection else "new", false)
    showUiMessage("Сайт: ${mode.brandTitle}")
}

internal fun MainActivity.showAboutSheet() {
    openSheet(null) { sheet ->
        val title = label("О нас", 18f, textMain, bold = true)
        val subtitle = label("", 12f, textMuted)
        // The section labels stay hidden, and the text shows a loading notice, until
        // fillAboutInfoSheet fills them in.
        val aboutLabel = label("О проекте", 12f, textFaint, bold = true).apply { visibility = View.GONE }
        val aboutText = label("Загрузка…", 14f, textMain).apply { setLineSpacing(0f, 1.2f) }
        val legalLabel = label("Правовая информация", 12f, textFaint, bold = true).apply { visibility = View.GONE }
        val legalText = label("", 12.5f, textMuted).apply { visibility = View.GONE; setLineSpacing(0f, 1.2f) }
        sheet.box.addView(title)
        sheet.box.addView(subtitle, fieldParams(14, 0))
        listOf(aboutLabel, aboutText, legalLabel, legalText).forEach { sheet.box.addView(it, fieldParams(8, 0)) }
        scope.launch { fillAboutInfoSheet(subtitle, aboutText, title, aboutLabel, legalLabel, legalText) }
    }
}

/**
 * longVersionCode from API 28 on, the int versionCode before it. Any failure yields 0, which
 * counts as below any positive minimum.
 */
private fun MainActivity.installedVersionCode(): Long = runCatching {
    val info = packageManager.getPackageInfo(packageName, 0)
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
}.getOrDefault(0L)

/** A newer version is offered; one below the supported minimum must be installed to go on. */
internal fun MainActivity.checkAppUpdate(manual: Boolean) {
    scope.launch {
        val info = ApiClient.checkAppUpdate()
        if (!info.ok) {
            if (manual) showUiMessage("Не удалось проверить обновления")
            return@launch
        }
        val current = installedVersionCode()
        // Required when below the minimum, or when forceUpdate is set and below the latest. For
        // example, with current 12, minimum 10 and latest 14 the update is optional, but
        // forceUpdate makes it required; current 9 is required either way.
        val required = current < info.minSupportedVersionCode || (info.forceUpdate && current < info.latestVersionCode)
        // Nothing is shown when no update is needed; only a manual check reports that the version
        // is current.
        if (!required && current >= info.latestVersionCode) {
            if (manual) showUiMessage("Установлена последняя версия")
            return@launch
        }
        val body = if (required) info.requiredMessage.ifBlank { "Эта версия больше не поддерживается. Установите обновление, чтобы продолжить." }
        else info.message.ifBlank { "Вышла новая версия приложения." }
        // trim drops the trailing space when the version name is blank. A required update makes
        // the sheet non-cancelable, so neither back nor an outside tap dismisses it.
        openSheet("Доступно обновление ${info.latestVersionName}".trim(), body, cancelable = !required) { sheet ->
            val update = sheetButton("ОБНОВИТЬ")
            update.setSafeClickListener {
                // With a blank link the sheet stays open and only a message is shown.
                if (info.apkUrl.isBlank()) return@setSafeClickListener showUiMessage("Ссылка на обновление недоступна")
                // The link opens via ACTION_VIEW in another app; if no activity can handle it, the
                // failure becomes a message.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))) }
                    .onFailure { showUiMessage("Не удалось открыть ссылку") }
            }
            sheet.box.addView(update, LinearLayout.LayoutParams(-1, dp(46)))
            // "Позже" exists only for optional updates, so a required update's sheet has no button
            // that closes it.
            if (!required) sheet.box.addView(sheetButton("Позже").apply {
                setTextColor(textMuted)
                background = roundedDrawable(Color.TRANSPARENT, dp(3))
                setSafeClickListener { sheet.close() }
            }, LinearLayout.LayoutParams(-1, dp(42)).apply { topMargin = dp(6) })
        }
    }
}
