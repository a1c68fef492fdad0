/*
 * Builds the admin screen for managing chat rooms entirely in code: a fixed top bar, then a
 * scrolling body with an intro card and either a status card or one card per room. render is the
 * only public entry point. It reads an immutable State and wires every tap to a function in
 * Callbacks, so the object keeps no state of its own; the caller redraws by calling render again
 * with a new State. Room cards list the room's chats and, for secret rooms only, the access list.
 * Loading the room icon is handed back to the caller through loadRoomIcon, and all sizing goes
 * through dp while all backgrounds go through rounded, gradient and mix.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Stateless singleton: each render call creates a fresh view tree from its arguments, and nothing
 * is cached between calls.
 */
object ChatAdminRoomManagementUiController {
    /**
     * Assigned as the root view's tag in render, so the returned page can be identified by tag
     * once it is attached to a hierarchy.
     */
    const val PAGE_TAG = "admin_room_management"

    /**
     * Returns a vertical root holding a 64dp top bar and a ScrollView that takes all remaining
     * height. Nothing is attached to any parent here; the caller adds the result wherever it needs
     * it. The body content depends on State as traced in the branch below.
     */
    fun render(
        context: Context,
        palette: ChatThemePalette,
        state: State,
        callbacks: Callbacks,
    ): LinearLayout {
        val root = LinearLayout(context).apply {
            tag = PAGE_TAG
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.bgDeep)
        }
        // The -1 and -2 values in layout params are the platform constants for MATCH_PARENT and
        // WRAP_CONTENT. This bar is full width and a fixed 64dp tall.
        root.addView(
            topBar(context, palette, callbacks),
            LinearLayout.LayoutParams(-1, dp(context, 64)),
        )

        val scroll = ScrollView(context).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is larger than the other sides, so the last card does not sit
            // flush against the bottom edge when scrolled to the end.
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 24))
        }
        body.addView(
            introCard(context, palette, callbacks),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 12) },
        )

        // Exactly one branch runs. Loading with no rooms shows the spinner card, and a non-blank
        // error with no rooms shows the error card with a retry button. No rooms and no error
        // shows the empty-list message, and any rooms at all show the room cards. Example:
        // error="timeout", rooms has 2 entries: the error is not shown and both room cards are
        // drawn.
        if (state.loading && state.rooms.isEmpty()) {
            body.addView(loadingCard(context, palette), LinearLayout.LayoutParams(-1, dp(context, 92)))
        } else if (state.error.isNotBlank() && state.rooms.isEmpty()) {
            body.addView(errorCard(context, palette, state.error, callbacks), LinearLayout.LayoutParams(-1, -2))
        } else if (state.rooms.isEmpty()) {
            body.addView(
                infoCard(context, palette, "Комнат пока нет. Создайте первую комнату."),
                LinearLayout.LayoutParams(-1, -2),
            )
        } else {
            // Cards follow the order of state.rooms, each with a 12dp gap below.
            state.rooms.forEach { room ->
                body.addView(
                    roomCard(context, palette, room, state.pendingAction, callbacks),
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 12) },
                )
            }
        }
        // A refresh while rooms are already shown keeps the cards and only appends this small
        // status line under them, instead of replacing them with the spinner.
        if (state.loading && state.rooms.isNotEmpty()) {
            body.addView(
                TextView(context).apply {
                    text = "Обновляю данные…"
                    textSize = 11f
                    setTextColor(palette.textMuted)
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(-1, dp(context, 34)),
            )
        }

        scroll.addView(body)
        // Height 0 with weight 1 makes the scroll area take whatever height the 64dp top bar
        // leaves inside the root.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    /**
     * Horizontal bar with a back icon on the left, a weighted title block in the middle and a
     * reload icon on the right, over a vertical chrome gradient.
     */
    private fun topBar(
        context: Context,
        palette: ChatThemePalette,
        callbacks: Callbacks,
    ): LinearLayout = horizontal(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 10), 0, dp(context, 12), 0)
        // Radius 0 keeps the bar's corners square, unlike the rounded cards below it.
        background = gradient(palette.chromeTop, palette.chromeBottom, 0f, palette.chromeStroke)

        addView(
            actionIcon(context, palette, R.drawable.ic_chat_reply_premium, "Назад", callbacks.onBack),
            LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)).apply { rightMargin = dp(context, 10) },
        )

        // Width 0 with weight 1 lets the title block fill the space between the two fixed 42dp
        // icons; height -1 with CENTER_VERTICAL centres the two text lines in the bar.
        addView(
            vertical(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = "Админ-меню"
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(palette.textMain)
                })
                addView(TextView(context).apply {
                    text = "Комнаты, чаты и доступ"
                    textSize = 10.5f
                    setTextColor(palette.textMuted)
                })
            },
            LinearLayout.LayoutParams(0, -1, 1f),
        )

        addView(
            actionIcon(context, palette, R.drawable.ic_chat_settings_premium, "Обновить", callbacks.onReload),
            LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)),
        )
    }

    /**
     * Header card with a caption, an explanatory paragraph and a full-width button that calls
     * onCreateRoom. It is rendered in every state, including loading and error.
     */
    private fun introCard(
        context: Context,
        palette: ChatThemePalette,
        callbacks: Callbacks,
    ): LinearLayout = vertical(context).apply {
        setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 12))
        background = gradient(palette.panelBlue, palette.panelBlueDark, dp(context, 16).toFloat(), palette.strokeBlue)

        addView(TextView(context).apply {
            text = "УПРАВЛЕНИЕ СТРУКТУРОЙ"
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.accentSoft)
        })
        addView(TextView(context).apply {
            text = "Создавайте комнаты и чаты. Для скрытых комнат назначайте список пользователей с доступом."
            textSize = 12f
            setTextColor(palette.textMain)
            setLineSpacing(dp(context, 2).toFloat(), 1f)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 5) })
        addView(
            actionButton(context, palette, "＋ Создать комнату", false, callbacks.onCreateRoom),
            LinearLayout.LayoutParams(-1, dp(context, 40)).apply { topMargin = dp(context, 10) },
        )
    }

    /**
     * Builds one room's card from top to bottom: a header row, an optional description, the icon
     * action row, the chat list, the access list for secret rooms only, and finally the
     * delete-room button. Every button passes this room (and the chat or member where relevant) to
     * its callback.
     */
    private fun roomCard(
        context: Context,
        palette: ChatThemePalette,
        room: ChatAdminRoomManagementApiClient.Room,
        busyKey: String,
        callbacks: Callbacks,
    ): LinearLayout = vertical(context).apply {
        setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
        // Secret rooms get the blue stroke, and open rooms get the neutral one, so the two kinds
        // can be told apart at a glance.
        background = gradient(
            palette.panel,
            palette.panelSoft,
            dp(context, 17).toFloat(),
            if (room.isSecret) palette.strokeBlue else palette.stroke,
        )

        addView(
            horizontal(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    roomIcon(context, palette, room, callbacks),
                    LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)).apply { rightMargin = dp(context, 10) },
                )
                addView(
                    vertical(context).apply {
                        addView(TextView(context).apply {
                            text = room.title
                            textSize = 14f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(palette.textMain)
                        })
                        addView(TextView(context).apply {
                            // Shows the slug prefixed with '#', followed by a hidden or open
                            // marker that also switches the text colour.
                            text = "#${room.slug} · ${if (room.isSecret) "СКРЫТАЯ" else "ОТКРЫТАЯ"}"
                            textSize = 10f
                            setTextColor(if (room.isSecret) palette.accentSoft else palette.textMuted)
                        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 2) })
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                // The label describes the opposite of the current state. onToggleSecret only
                // receives the room, so the callback must read room.isSecret itself to know which
                // way to switch.
                addView(
                    actionButton(
                        context,
                        palette,
                        if (room.isSecret) "Сделать открытой" else "Сделать скрытой",
                        false,
                    ) { callbacks.onToggleSecret(room) },
                    LinearLayout.LayoutParams(-2, dp(context, 34)).apply { leftMargin = dp(context, 8) },
                )
            },
        )

        // The description line is omitted when the description is blank, so cards without one are
        // shorter.
        if (room.description.isNotBlank()) {
            addView(TextView(context).apply {
                text = room.description
                textSize = 11f
                setTextColor(palette.textMuted)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 7) })
        }

        // The first button's label depends on whether iconUrl is blank. The remove button is added
        // only when an icon exists, and the weighted first button then shrinks to make room for
        // it.
        addView(
            horizontal(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    actionButton(
                        context,
                        palette,
                        if (room.iconUrl.isBlank()) "＋ Иконка комнаты" else "Изменить иконку",
                        false,
                    ) { callbacks.onPickRoomIcon(room) },
                    LinearLayout.LayoutParams(0, dp(context, 36), 1f),
                )
                if (room.iconUrl.isNotBlank()) {
                    addView(
                        actionButton(context, palette, "Удалить", true) {
                            callbacks.onRemoveRoomIcon(room)
                        },
                        LinearLayout.LayoutParams(-2, dp(context, 36)).apply { leftMargin = dp(context, 7) },
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 9) },
        )

        // The header shows the chat count. With zero chats, only this header and the add-chat
        // button appear.
        addView(sectionLabel(context, palette, "ЧАТЫ · ${room.chats.size}"),
            LinearLayout.LayoutParams(-1, dp(context, 30)).apply { topMargin = dp(context, 10) },
        )
        // Each chat is drawn as a rounded row inside the card; the name and slug column takes the
        // spare width.
        room.chats.forEach { chat ->
            addView(
                horizontal(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(context, 9), dp(context, 7), dp(context, 7), dp(context, 7))
                    background = rounded(palette.bgDeep, dp(context, 12).toFloat(), palette.stroke)
                    addView(
                        vertical(context).apply {
                            addView(TextView(context).apply {
                                text = chat.title
                                textSize = 12f
                                typeface = Typeface.DEFAULT_BOLD
                                setTextColor(palette.textMain)
                            })
                            addView(TextView(context).apply {
                                text = "#${chat.slug}${if (chat.isDefault) " · системный" else ""}"
                                textSize = 9.5f
                                setTextColor(palette.textMuted)
                            })
                        },
                        LinearLayout.LayoutParams(0, -2, 1f),
                    )
                    // Default chats are marked as system chats in their subtitle and get no delete
                    // button, so onDeleteChat is never called for them from this screen.
                    if (!chat.isDefault) {
                        addView(
                            actionButton(context, palette, "Удалить", true) { callbacks.onDeleteChat(room, chat) },
                            LinearLayout.LayoutParams(-2, dp(context, 32)),
                        )
                    }
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 6) },
            )
        }
        addView(
            actionButton(context, palette, "＋ Добавить чат", false) { callbacks.onCreateChat(room) },
            LinearLayout.LayoutParams(-1, dp(context, 38)).apply { topMargin = dp(context, 2) },
        )

        // The access section, including its add-user button, exists only for secret rooms. Open
        // rooms never show members even if room.members is non-empty.
        if (room.isSecret) {
            addView(sectionLabel(context, palette, "ДОСТУП · ${room.members.size}"),
                LinearLayout.LayoutParams(-1, dp(context, 30)).apply { topMargin = dp(context, 10) },
            )
            // An empty access list gets an explanatory line instead of rows; the add-user button
            // below is still shown.
            if (room.members.isEmpty()) {
                addView(TextView(context).apply {
                    text = "Список доступа пуст. Администраторы GRIND CHAT всё равно имеют доступ."
                    textSize = 10.5f
                    setTextColor(palette.textMuted)
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 7) })
            } else {
                room.members.forEach { member ->
                    addView(
                        horizontal(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dp(context, 9), dp(context, 6), dp(context, 7), dp(context, 6))
                            background = rounded(palette.bgDeep, dp(context, 12).toFloat(), palette.stroke)
                            addView(
                                vertical(context).apply {
                                    addView(TextView(context).apply {
                                        text = member.username
                                        textSize = 11.5f
                                        typeface = Typeface.DEFAULT_BOLD
                                        setTextColor(palette.textMain)
                                    })
                                    addView(TextView(context).apply {
                                        // Only the exact role string "moderator" gets the
                                        // moderator label; any other value, including an empty
                                        // one, is shown as a regular participant.
                                        text = "${member.email} · ${if (member.role == "moderator") "модератор" else "участник"}"
                                        textSize = 9f
                                        setTextColor(palette.textMuted)
                                    })
                                },
                                LinearLayout.LayoutParams(0, -2, 1f),
                            )
                            addView(
                                actionButton(context, palette, "Убрать", true) {
                                    callbacks.onRemoveMember(room, member)
                                },
                                LinearLayout.LayoutParams(-2, dp(context, 31)),
                            )
                        },
                        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 6) },
                    )
                }
            }
            addView(
                actionButton(context, palette, "＋ Добавить пользователя", false) {
                    callbacks.onAddMember(room)
                },
                LinearLayout.LayoutParams(-1, dp(context, 38)),
            )
        }

        // The delete-room button always sits last on the card, styled as a danger action.
        addView(
            actionButton(context, palette, "Удалить комнату", true) { callbacks.onDeleteRoom(room) },
            LinearLayout.LayoutParams(-1, dp(context, 38)).apply { topMargin = dp(context, 12) },
        )
    }

    /**
     * A 44dp frame whose bottom layer is a letter badge. When an iconUrl exists, an ImageView is
     * stacked on top of it, because later FrameLayout children draw above earlier ones.
     */
    private fun roomIcon(
        context: Context,
        palette: ChatThemePalette,
        room: ChatAdminRoomManagementApiClient.Room,
        callbacks: Callbacks,
    ): FrameLayout = FrameLayout(context).apply {
        val fallback = TextView(context).apply {
            // Uses the title's first character in upper case. An empty title, or one that starts
            // with whitespace, yields a blank string and falls back to "G".
            text = room.title.firstOrNull()?.uppercaseChar()?.toString().orEmpty().ifBlank { "G" }
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(palette.textMain)
            background = rounded(palette.panelBlue, dp(context, 9).toFloat(), palette.strokeBlue)
        }
        addView(fallback, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (room.iconUrl.isNotBlank()) {
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The image starts invisible, so the letter shows through. This code never makes
                // it visible; only loadRoomIcon, which receives both views, can reveal the image
                // or keep the fallback.
                visibility = View.INVISIBLE
            }
            addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            callbacks.loadRoomIcon(room.iconUrl, image, fallback)
        }
    }

    /**
     * Centred spinner and status text in a rounded panel; render gives it a fixed 92dp height.
     */
    private fun loadingCard(context: Context, palette: ChatThemePalette): LinearLayout = horizontal(context).apply {
        gravity = Gravity.CENTER
        background = rounded(palette.panel, dp(context, 15).toFloat(), palette.stroke)
        addView(ProgressBar(context), LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)).apply {
            rightMargin = dp(context, 10)
        })
        addView(TextView(context).apply {
            text = "Загружаю админ-данные…"
            textSize = 12f
            setTextColor(palette.textMuted)
        })
    }

    /**
     * Shows the raw error text, then a retry button that reuses onReload, the same callback as the
     * top bar's reload icon.
     */
    private fun errorCard(
        context: Context,
        palette: ChatThemePalette,
        error: String,
        callbacks: Callbacks,
    ): LinearLayout = vertical(context).apply {
        setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
        // The red stroke is the only visual cue that separates this card from the neutral info
        // card.
        background = rounded(palette.panel, dp(context, 15).toFloat(), palette.red)
        addView(TextView(context).apply {
            text = error
            textSize = 12f
            setTextColor(palette.textMain)
        })
        addView(
            actionButton(context, palette, "Повторить", false, callbacks.onReload),
            LinearLayout.LayoutParams(-1, dp(context, 38)).apply { topMargin = dp(context, 8) },
        )
    }

    /**
     * Plain centred message inside a rounded panel. Padding rather than a fixed height sets its
     * size, so longer text wraps and grows the card.
     */
    private fun infoCard(context: Context, palette: ChatThemePalette, textValue: String): TextView = TextView(context).apply {
        text = textValue
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(palette.textMuted)
        setPadding(dp(context, 12), dp(context, 18), dp(context, 12), dp(context, 18))
        background = rounded(palette.panel, dp(context, 15).toFloat(), palette.stroke)
    }

    /**
     * Small bold heading; the callers fix its height at 30dp, and CENTER_VERTICAL keeps the text
     * vertically centred within it.
     */
    private fun sectionLabel(context: Context, palette: ChatThemePalette, value: String): TextView = TextView(context).apply {
        text = value
        textSize = 9.5f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(palette.textDim)
    }

    /**
     * Square tappable tile with a 22dp tinted icon centred inside it. The description is set as
     * contentDescription because the tile has no visible text.
     */
    private fun actionIcon(
        context: Context,
        palette: ChatThemePalette,
        iconRes: Int,
        description: String,
        click: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        contentDescription = description
        background = rounded(palette.composerIconBackground, dp(context, 12).toFloat(), palette.stroke)
        setOnClickListener { click() }
        addView(ImageView(context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(palette.textMain)
        }, LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)))
    }

    /**
     * Text-only button. danger switches the text colour to red and mixes 8% red into the fill and
     * 48% red into the stroke; otherwise the blue panel colours are used. The click lambda runs on
     * every tap, with no debounce or disabled state.
     */
    private fun actionButton(
        context: Context,
        palette: ChatThemePalette,
        label: String,
        danger: Boolean,
        click: () -> Unit,
    ): TextView = TextView(context).apply {
        text = label
        textSize = 10.5f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(if (danger) palette.red else palette.textMain)
        background = rounded(
            if (danger) mix(palette.panel, palette.red, 0.08f) else palette.panelBlue,
            dp(context, 11).toFloat(),
            if (danger) mix(palette.stroke, palette.red, 0.48f) else palette.strokeBlue,
        )
        isClickable = true
        isFocusable = true
        setPadding(dp(context, 10), 0, dp(context, 10), 0)
        setOnClickListener { click() }
    }

    private fun horizontal(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private fun vertical(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The stroke width of 1 is in raw pixels and is not converted through dp, so the border stays
     * one pixel wide at any density.
     */
    private fun rounded(color: Int, radius: Float, stroke: Int): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = radius; setStroke(1, stroke) }

    /**
     * Same border handling as rounded, but fills with a top-to-bottom two-colour gradient.
     */
    private fun gradient(top: Int, bottom: Int, radius: Float, stroke: Int): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply {
            cornerRadius = radius
            setStroke(1, stroke)
        }

    /**
     * Linear blend of each ARGB channel from a toward b, with ratio clamped to 0..1. Example: a
     * red channel of 20, b red of 220, ratio 0.08 gives 20 + 200*0.08 = 36. toInt truncates, so
     * results round toward a's side for increasing channels.
     */
    private fun mix(a: Int, b: Int, ratio: Float): Int {
        val t = ratio.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
        )
    }

    /**
     * Converts dp to pixels with rounding to the nearest pixel. Example: 12dp at density 2.75
     * gives 33 + 0.5 = 33.5, which truncates to 33. At density 1.5 it gives 18.5, which truncates
     * to 18.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Snapshot that render reads once per call. error is shown only while rooms is empty, and
     * loading picks between the spinner card and the footer line depending on whether rooms is
     * empty.
     */
    data class State(
        val loading: Boolean = false,
        val error: String = "",
        val rooms: List<ChatAdminRoomManagementApiClient.Room> = emptyList(),
        val pendingAction: String = "",
    )

    /**
     * All user actions leave the screen through these functions; render and its helpers only
     * attach them to click listeners. loadRoomIcon instead runs during rendering, once for each
     * room with a non-blank iconUrl, receiving the URL, the hidden image view and the fallback
     * letter view.
     */
    data class Callbacks(
        val onBack: () -> Unit,
        val onReload: () -> Unit,
        val onCreateRoom: () -> Unit,
        val onToggleSecret: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onPickRoomIcon: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onRemoveRoomIcon: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onDeleteRoom: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onCreateChat: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onDeleteChat: (ChatAdminRoomManagementApiClient.Room, ChatAdminRoomManagementApiClient.RoomChat) -> Unit,
        val onAddMember: (ChatAdminRoomManagementApiClient.Room) -> Unit,
        val onRemoveMember: (ChatAdminRoomManagementApiClient.Room, ChatAdminRoomManagementApiClient.Member) -> Unit,
        val loadRoomIcon: (String, ImageView, TextView) -> Unit,
    )
}
