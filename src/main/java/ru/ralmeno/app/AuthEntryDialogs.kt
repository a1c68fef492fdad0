/*
 * Builds two bottom-sheet dialogs for account entry: registration and password reset. Each public
 * method creates a translucent Dialog and fills a padded sheet with a handle, a header, input
 * fields, an action button and a link. It wires the handlers and passes everything to showSheet,
 * which places the sheet in an overlay and shows it. The action button checks input locally, then
 * disables itself and launches the network call in the caller's scope, restoring itself when the
 * call returns. Results and errors reach the caller only through the onMessage, onRegistered and
 * onLoginClick callbacks.
 */
package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AuthEntryDialogs {

    fun showRegister(
        activity: Activity,
        scope: CoroutineScope,
        textMain: Int,
        textMuted: Int,
        textFaint: Int,
        onMessage: (String) -> Unit,
        onRegistered: (ApiClient.AuthUser) -> Unit,
        onLoginClick: () -> Unit
    ) {
        // The window draws no background of its own, so what appears behind the sheet comes from
        // the overlay built in showSheet.
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val box = authSheet(activity)
        activity.mainActivityAddSheetHandle(box)
        addHeader(activity, box, "Регистрация", "Создайте аккаунт GRIND MEDIA", textMain, textMuted)
        val name = mainActivityLoginInput(activity, "Ник", false, textMain, textFaint)
        val email = mainActivityLoginInput(activity, "Email", false, textMain, textFaint)
        val pass = mainActivityLoginInput(activity, "Пароль 8+", true, textMain, textFaint)
        val action = authButton(activity, "СОЗДАТЬ АККАУНТ")
        val login = authLink(activity, "Уже есть аккаунт? Войти", textMuted)
        box.addView(name, fieldLp(activity))
        box.addView(email, fieldLp(activity))
        box.addView(pass, fieldLp(activity, 13))
        box.addView(action, LinearLayout.LayoutParams(-1, activity.dpInt(46)))
        box.addView(login, LinearLayout.LayoutParams(-1, activity.dpInt(42)).apply { topMargin = activity.dpInt(10) })
        action.setSafeClickListener {
            val n = name.text.toString().trim()
            val e = email.text.toString().trim()
            val p = pass.text.toString()
            if (n.length < 2) {
                onMessage("Введите ник минимум 2 символа")
            } else if (!e.contains('@') || !e.contains('.')) {
                onMessage("Введите корректный email")
            } else if (p.length < 8) {
                onMessage("Пароль минимум 8 символов")
            } else {
                // Disabling the button before launching keeps a second tap from starting another
                // request while the first is still running.
                action.isEnabled = false
                action.text = "СОЗДАНИЕ..."
                scope.launch {
                    val result = ApiClient.register(n, e, p)
                    // The button is restored before branching on the result, so after a failure it
                    // is ready for another attempt.
                    action.isEnabled = true
                    action.text = "СОЗДАТЬ АККАУНТ"
                    if (result.ok) {
                        dialog.dismiss()
                        // If the call reports ok but carries no user, the sheet still closes and
                        // onRegistered is not called.
                        result.user?.let(onRegistered)
                    } else {
                        // Known server error codes get specific messages; any other code,
                        // including null, gets the generic failure text.
                        val msg = when (result.error) {
                            "weak_password" -> "Пароль минимум 8 символов"
                            "invalid_email" -> "Некорректный email"
                            "email_exists" -> "Такой email уже зарегистрирован"
                            "invalid_name" -> "Ник слишком короткий"
                            else -> "Не удалось создать аккаунт"
                        }
                        onMessage(msg)
                    }
                }
            }
        }
        // The sheet is dismissed before the callback runs, so the login flow that the caller opens
        // takes its place.
        login.setSafeClickListener {
            dialog.dismiss()
            onLoginClick()
        }
        showSheet(activity, dialog, box)
    }

    fun showPasswordReset(
        activity: Activity,
        scope: CoroutineScope,
        textMain: Int,
        textMuted: Int,
        textFaint: Int,
        onMessage: (String) -> Unit,
        onLoginClick: () -> Unit
    ) {
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val box = authSheet(activity)
        activity.mainActivityAddSheetHandle(box)
        addHeader(activity, box, "Восстановление пароля", "Ссылка придёт на email аккаунта", textMain, textMuted)
        val email = mainActivityLoginInput(activity, "Email", false, textMain, textFaint)
        val action = authButton(activity, "ОТПРАВИТЬ ССЫЛКУ")
        val login = authLink(activity, "Вернуться ко входу", textMuted)
        box.addView(email, fieldLp(activity, 13))
        box.addView(action, LinearLayout.LayoutParams(-1, activity.dpInt(46)))
        box.addView(login, LinearLayout.LayoutParams(-1, activity.dpInt(42)).apply { topMargin = activity.dpInt(10) })
        // Uses the same email rule as registration: an '@' and a '.' anywhere in the trimmed text.
        action.setSafeClickListener {
            val e = email.text.toString().trim()
            if (!e.contains('@') || !e.contains('.')) {
                onMessage("Введите корректный email")
            } else {
                action.isEnabled = false
                action.text = "ОТПРАВКА..."
                scope.launch {
                    val result = ApiClient.requestPasswordReset(e)
                    action.isEnabled = true
                    action.text = "ОТПРАВИТЬ ССЫЛКУ"
                    // Only too_many_attempts has its own text; every other failure shares one
                    // message. On success the sheet closes and the message does not confirm that
                    // an account exists for the address.
                    if (!result.ok) {
                        onMessage(
                            if (result.error == "too_many_attempts") "Слишком много попыток. Попробуйте позже"
                            else "Не удалось отправить ссылку"
                        )
                    } else {
                        dialog.dismiss()
                        onMessage("Если аккаунт найден, письмо отправлено")
                    }
                }
            }
        }
        login.setSafeClickListener {
            dialog.dismiss()
            onLoginClick()
        }
        showSheet(activity, dialog, box)
    }

    /**
     * Every sheet gets 16dp padding on all four sides.
     */
    private fun authSheet(activity: Activity) = activity.mainActivityLoginSheetShell(
        activity.dpInt(16), activity.dpInt(16), activity.dpInt(16), activity.dpInt(16)
    )

    /**
     * Adds a bold title and a smaller muted subtitle; the subtitle's 18dp bottom margin separates
     * the header from the first field.
     */
    private fun addHeader(
        activity: Activity,
        shell: LinearLayout,
        titleText: String,
        subtitleText: String,
        textMain: Int,
        textMuted: Int
    ) {
        shell.addView(
            TextView(activity).apply {
                text = titleText
                textSize = 18.5f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(textMain)
                includeFontPadding = false
            }
        )
        shell.addView(
            TextView(activity).apply {
                text = subtitleText
                textSize = 11.5f
                setTextColor(textMuted)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = activity.dpInt(6)
                bottomMargin = activity.dpInt(18)
            }
        )
    }

    /**
     * Zero minimum sizes and padding let the 46dp height from the caller's layout params set the
     * button size exactly. Clearing the state list animator removes the default press animation
     * and leaves applyPressScaleTo as the press feedback.
     */
    private fun authButton(activity: Activity, label: String): Button {
        return Button(activity).apply {
            text = label
            textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setTextColor(Color.rgb(238, 241, 247))
            minHeight = 0
            minWidth = 0
            setPadding(0, 0, 0, 0)
            stateListAnimator = null
            background = verticalGradientDrawable(
                Color.rgb(34, 38, 45),
                Color.rgb(22, 26, 32),
                activity.dpInt(3),
                Color.argb(22, 255, 255, 255),
                1
            )
            applyPressScaleTo(this)
        }
    }

    /**
     * Centered text with zero padding, so the 42dp full-width row set by the caller defines the
     * tap area.
     */
    private fun authLink(activity: Activity, label: String, textMuted: Int): TextView {
        return TextView(activity).apply {
            text = label
            textSize = 12.8f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(Color.argb(222, 188, 196, 210))
            gravity = Gravity.CENTER
            includeFontPadding = false
            letterSpacing = 0.002f
            setPadding(0, 0, 0, 0)
            applyPressScaleTo(this)
        }
    }

    /**
     * Builds a full-width 46dp row. bottom defaults to 10dp, and the last field of each sheet
     * passes 13 for more space before the button.
     */
    private fun fieldLp(activity: Activity, bottom: Int = 10) = LinearLayout.LayoutParams(-1, activity.dpInt(46)).apply {
        bottomMargin = activity.dpInt(bottom)
    }

    /**
     * closing lives only in this call and is handed to dismissPremiumSheetOnce together with a
     * setter, so the overlay callback and the cancel listener share one flag.
     */
    private fun showSheet(activity: Activity, dialog: Dialog, box: LinearLayout) {
        var closing = false
        fun close() {
            dismissPremiumSheetOnce(dialog, box, closing) { closing = it }
        }
        val overlay = activity.mainActivityBottomSheetOverlay(::close)
        // An empty listener makes the sheet consume its own taps, so taps inside it do not fall
        // through to the overlay that was given close.
        box.setOnClickListener { }
        // Anchors the sheet to the bottom at full width and content height.
        overlay.addView(box, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Cancelling the dialog, for example with back, goes through the same close path as the
        // overlay.
        dialog.setOnCancelListener { close() }
        dialog.showPremiumBottomSheet(overlay, box)
    }
}
