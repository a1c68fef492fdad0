/*
 * Builds the views for the account, login and account-settings bottom sheets as Context
 * extensions, each returning a styled view or appending views to a vertical shell the caller
 * supplies. A sheet is put together by creating a shell and then calling the add functions on it
 * in order: each one appends to the shell's end, so the handle, header and rows stack in call
 * order. Text colours come from the caller as colour ints, while backgrounds, sizes and most
 * strings are fixed here. Several row builders set their own layoutParams, so adding them with a
 * plain addView keeps their height and bottom margin.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Vertical container that sheet headers and rows are added to. The four paddings go to setPadding
 * unchanged, so callers must pass pixel values, for example from dpInt.
 */
internal fun Context.mainActivityAccountSheetShell(
    leftPadding: Int,
    topPadding: Int,
    rightPadding: Int,
    bottomPadding: Int
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(
        leftPadding,
        topPadding,
        rightPadding,
        bottomPadding
    )
    background = verticalGradientDrawable(
        Color.rgb(16, 19, 25),
        Color.rgb(6, 8, 12),
        dpInt(10),
        Color.argb(28, 255, 255, 255),
        1
    )
}

/**
 * Same structure as the account shell. Only the alpha of the translucent white colour differs (30
 * here, 28 there), so a style change meant for both sheets has to be made in both functions.
 */
internal fun Context.mainActivityLoginSheetShell(
    leftPadding: Int,
    topPadding: Int,
    rightPadding: Int,
    bottomPadding: Int
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(
        leftPadding,
        topPadding,
        rightPadding,
        bottomPadding
    )
    background = verticalGradientDrawable(
        Color.rgb(16, 19, 25),
        Color.rgb(6, 8, 12),
        dpInt(10),
        Color.argb(30, 255, 255, 255),
        1
    )
}

/**
 * Plain View whose whole look is the rounded translucent drawable. Its size comes only from the
 * params set in mainActivityAddSheetHandle.
 */
internal fun Context.mainActivitySheetHandle(): View = View(this).apply {
    background = roundedDrawable(Color.argb(66, 255, 255, 255), dpInt(2), null, 0)
}

/**
 * Appends the handle at the shell's current end, so it must be called before the header to sit
 * above it. The 42×3 dp size and 16 dp bottom margin set the gap to the next view.
 */
internal fun Context.mainActivityAddSheetHandle(shell: LinearLayout) {
    shell.addView(
        mainActivitySheetHandle(),
        LinearLayout.LayoutParams(dpInt(42), dpInt(3)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dpInt(16)
        }
    )
}

/**
 * Adds the title and then the subtitle. The title gets no params, so the vertical LinearLayout
 * default applies (match width, wrap height). All vertical spacing therefore comes from the
 * subtitle's 6 dp top and 18 dp bottom margins.
 */
internal fun Context.mainActivityAddAccountSheetHeader(
    shell: LinearLayout,
    titleText: String,
    subtitleText: String,
    textMain: Int,
    textMuted: Int
) {
    shell.addView(
        TextView(this).apply {
            text = titleText
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            // Turning off font padding keeps each text box tight to its glyphs, so the dp margins
            // alone decide the spacing between lines.
            includeFontPadding = false
            setTextColor(textMain)
        }
    )
    shell.addView(
        TextView(this).apply {
            text = subtitleText
            textSize = 12f
            includeFontPadding = false
            setTextColor(textMuted)
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpInt(6); bottomMargin = dpInt(18) }
    )
}

/**
 * Login variant with a fixed title and a subtitle read from string resources rather than
 * parameters. Its spacing matches the account header: 6 dp above and 18 dp below the subtitle.
 */
internal fun Context.mainActivityAddLoginSheetHeader(
    shell: LinearLayout,
    textMain: Int,
    textMuted: Int
) {
    shell.addView(
        TextView(this).apply {
            text = "Вход"
            textSize = 18.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(textMain)
            includeFontPadding = false
        }
    )
    shell.addView(
        TextView(this).apply {
            text = getString(R.string.account_site_hint)
            textSize = 11.5f
            setTextColor(textMuted)
            includeFontPadding = false
        },
        LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dpInt(6)
            bottomMargin = dpInt(18)
        }
    )
}

/**
 * Full-width row 48 dp tall: a 28 dp glyph column with a 10 dp right margin, then a label with
 * weight 1. The label takes whatever width is left inside the 22 dp side padding.
 */
internal fun Context.mainActivityAccountLoginAction(
    textMain: Int,
    onClick: () -> Unit
) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dpInt(22), 0, dpInt(22), 0)
    background = verticalGradientDrawable(
        Color.rgb(30, 34, 40),
        Color.rgb(20, 24, 30),
        dpInt(8),
        Color.argb(18, 255, 255, 255),
        1
    )
    // Click and press-scale handling are set on the row itself. The child TextViews are not made
    // clickable, so taps on them reach the row.
    setSafeClickListener { onClick() }
    applyPressScaleTo(this)

    addView(
        TextView(context).apply {
            text = "↗"
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setTextColor(Color.argb(210, 232, 236, 244))
            gravity = Gravity.CENTER
        },
        LinearLayout.LayoutParams(dpInt(28), ViewGroup.LayoutParams.MATCH_PARENT).apply { rightMargin = dpInt(10) }
    )
    addView(
        TextView(context).apply {
            text = "Войти в аккаунт"
            textSize = 15.5f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setTextColor(textMain)
            gravity = Gravity.CENTER_VERTICAL
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    )
    // Params are attached here so a caller's plain addView(row) keeps the 48 dp height and 8 dp
    // gap. Passing other params to addView replaces these.
    layoutParams = LinearLayout.LayoutParams(-1, dpInt(48)).apply { bottomMargin = dpInt(8) }
}

/**
 * Returns a Button with no params of its own, so the caller decides its width and height.
 */
internal fun Context.mainActivityLoginActionButton() = Button(this).apply {
    text = "ВОЙТИ"
    textSize = 12.5f
    typeface = Typeface.DEFAULT_BOLD
    includeFontPadding = false
    setTextColor(Color.rgb(238, 241, 247))
    // Zeroing the minimum sizes and padding and clearing the state list animator removes the
    // platform Button's default minimum size, inner padding and pressed elevation animation. The
    // drawable and the caller's params alone then define how it looks.
    minHeight = 0
    minWidth = 0
    setPadding(0, 0, 0, 0)
    stateListAnimator = null
    background = verticalGradientDrawable(
        Color.rgb(34, 38, 45),
        Color.rgb(22, 26, 32),
        dpInt(3),
        Color.argb(22, 255, 255, 255),
        1
    )
    applyPressScaleTo(this)
}

/**
 * Centred one-style hint line. Its only input is the faint text colour, and layout params are left
 * to the caller.
 */
internal fun Context.mainActivityLoginHint(textFaint: Int) = TextView(this).apply {
    text = "Регистрация пока через сайт"
    textSize = 11f
    setTextColor(textFaint)
    gravity = Gravity.CENTER
    includeFontPadding = false
}

/**
 * Full-area transparent layer. Because it is clickable and focusable, touches that reach it are
 * consumed instead of falling through, and any tap on it calls onDismiss.
 */
internal fun Context.mainActivityBottomSheetOverlay(onDismiss: () -> Unit): FrameLayout = FrameLayout(this).apply {
    setBackgroundColor(Color.TRANSPARENT)
    isClickable = true
    isFocusable = true
    setSafeClickListener { onDismiss() }
}

/** Ghost-secondary prompt: muted eyebrow + primary CTA text, no background. */
internal fun Context.mainActivityLoginRegisterPrompt(textMain: Int, textMuted: Int) = LinearLayout(this).apply {
    // Stacks two centred lines, the second 2 dp below the first. No click listener is set here, so
    // the caller must attach one; the press-scale effect is already applied.
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setPadding(0, 0, 0, 0)
    applyPressScaleTo(this)
    addView(
        TextView(context).apply {
            text = "Нет аккаунта?"
            textSize = 11.2f
            setTextColor(Color.argb(190, 172, 180, 194))
            includeFontPadding = false
            gravity = Gravity.CENTER
        },
        LinearLayout.LayoutParams(-1, -2)
    )
    addView(
        TextView(context).apply {
            text = "Создать аккаунт →"
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(Color.argb(238, 238, 241, 247))
            includeFontPadding = false
            gravity = Gravity.CENTER
            letterSpacing = 0.004f
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpInt(2) }
    )
}

/**
 * Single text line wrapped in a LinearLayout so it gets the same press-scale handling as the
 * register prompt. The caller attaches the click handler.
 */
internal fun Context.mainActivityLoginResetLink(textMuted: Int) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setPadding(0, 0, 0, 0)
    applyPressScaleTo(this)
    addView(
        TextView(context).apply {
            text = "Забыли пароль?"
            textSize = 13.2f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(Color.argb(238, 198, 206, 220))
            includeFontPadding = false
            gravity = Gravity.CENTER
            letterSpacing = 0.002f
        },
        LinearLayout.LayoutParams(-1, -2)
    )
}

/**
 * Horizontal row that centres its children. line() builds a hairline view drawn with a translucent
 * 1 dp rounded drawable.
 */
internal fun Context.mainActivityLoginDivider(textFaint: Int) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER
    fun line(): View = View(context).apply {
        background = roundedDrawable(Color.argb(34, 170, 180, 198), dpInt(1), null, 0)
    }
    // Line width is a fixed fraction of the screen width.
    val lineWidth = (resources.displayMetrics.widthPixels * 0.42f).toInt()
    // One line is added, sized lineWidth by 1 dp. The width is in pixels from displayMetrics, not
    // in dp, and ignores the parent's padding: on a 1080 px wide screen, 1080 × 0.42 = 453.6,
    // which toInt truncates to 453 px.
    addView(line(), LinearLayout.LayoutParams(lineWidth, dpInt(1)))
}

/** Compact header for the account settings sheet (19sp bold). */
internal fun Context.mainActivityAddAccountSettingsCompactHeader(
    shell: LinearLayout,
    textMain: Int
) {
    // No subtitle is added, so the 14 dp bottom margin is the only gap before the next view added
    // to the shell.
    shell.addView(
        TextView(this).apply {
            text = "Настройки аккаунта"
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setTextColor(textMain)
            letterSpacing = -0.01f
        },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(14) }
    )
}

/** Action row for account settings: icon glyph + bold title, bottom margin 7dp. */
internal fun Context.mainActivityAccountSettingsAction(
    label: String,
    icon: String,
    textMain: Int,
    onClick: () -> Unit
) = LinearLayout(this).apply {
    // The label has weight 1 and fills the width left after the 26 dp icon column and its 8 dp
    // margin. A long label is cut to one line with an ellipsis, so the row keeps its fixed 50 dp
    // height.
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dpInt(11), 0, dpInt(11), 0)
    background = verticalGradientDrawable(
        Color.rgb(25, 28, 34),
        Color.rgb(18, 21, 27),
        dpInt(6),
        Color.argb(18, 255, 255, 255),
        1
    )
    isClickable = true
    isFocusable = true
    setSafeClickListener { onClick() }
    applyPressScaleTo(this)

    addView(
        TextView(context).apply {
            text = icon
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextColor(Color.argb(218, 232, 236, 244))
        },
        LinearLayout.LayoutParams(dpInt(26), ViewGroup.LayoutParams.MATCH_PARENT).apply { rightMargin = dpInt(8) }
    )
    addView(
        TextView(context).apply {
            text = label
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(textMain)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    )
    layoutParams = LinearLayout.LayoutParams(-1, dpInt(50)).apply { bottomMargin = dpInt(7) }
}

/** Compact profile card for account settings (avatar 64 / name 19sp). */
internal fun Context.mainActivityAccountProfileHeader(
    user: ApiClient.AuthUser,
    textMain: Int,
    textMuted: Int,
    textFaint: Int,
    avatarView: TextView
) = LinearLayout(this).apply {
    // avatarView comes from the caller and is restyled here, so the caller keeps a reference to
    // it. It must not already have a parent, or the addView below throws.
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(dpInt(14), dpInt(14), dpInt(14), dpInt(14))
    background = verticalGradientDrawable(
        Color.rgb(21, 25, 31),
        Color.rgb(12, 15, 20),
        dpInt(8),
        Color.argb(22, 255, 255, 255),
        1
    )
    avatarView.apply {
        // The avatar letter is the trimmed name's first character, uppercased: "  anna " gives
        // "A". An empty or all-space name gives the fallback "G".
        text = user.displayName
            .trim()
            .firstOrNull()
            ?.uppercaseChar()
            ?.toString()
            ?: "G"
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(Color.rgb(255, 214, 158))
        background = roundedDrawable(
            Color.rgb(30, 34, 42),
            dpInt(32),
            Color.argb(42, 255, 214, 158),
            1
        )
    }
    addView(avatarView, LinearLayout.LayoutParams(dpInt(64), dpInt(64)).apply { bottomMargin = dpInt(12) })
    addView(
        TextView(context).apply {
            // Name and email each fall back to fixed text when blank after trimming. Each is kept
            // to one ellipsized line, so long values do not change the card's height.
            text = user.displayName.trim().ifBlank { "Пользователь" }
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(textMain)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(-1, -2)
    )
    addView(
        TextView(context).apply {
            text = user.email.trim().ifBlank { "email не указан" }
            textSize = 12.2f
            setTextColor(textMuted)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpInt(6) }
    )
    // The status line depends only on canUploadTracks: true selects the author text and false the
    // listener text.
    val status = if (user.canUploadTracks) {
        "Аккаунт автора · загрузка треков доступна"
    } else {
        "Аккаунт слушателя"
    }
    addView(
        TextView(context).apply {
            text = status
            textSize = 11.2f
            setTextColor(textFaint)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpInt(8) }
    )
    // The card sets its own full-width, wrap-height params with a 12 dp bottom margin, so a plain
    // addView keeps that spacing.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(12) }
}

/**
 * Static card with a bold label and a fixed explanatory line. It takes no user data, and its own
 * params give full width, wrap height and a 12 dp bottom margin.
 */
internal fun Context.mainActivityAccountDescriptionStub(
    textMuted: Int,
    textFaint: Int
) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dpInt(12), dpInt(10), dpInt(12), dpInt(10))
    background = roundedDrawable(
        Color.argb(18, 255, 255, 255),
        dpInt(8),
        Color.argb(14, 255, 255, 255),
        1
    )
    addView(
        TextView(context).apply {
            text = "Описание"
            textSize = 11.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(textMuted)
            includeFontPadding = false
        }
    )
    addView(
        TextView(context).apply {
            text = "Добавим редактирование профиля в настройках аккаунта"
            textSize = 12.2f
            setTextColor(textFaint)
            includeFontPadding = false
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpInt(6) }
    )
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(12) }
}
