/*
 * Builds and shows two anchored popup menus for a chat screen: one for a message and one for a
 * user's avatar. Both menus use a rounded vertical container from menuContainer, filled with
 * header, divider and action rows from the private builders. The container is wrapped by
 * actionPopup and placed by showPopupNearAnchor, which measures it and picks a position inside the
 * window's visible frame. The message menu swaps its content between an actions page and a
 * reaction picker page in the same container, then resizes the open popup. The avatar menu returns
 * a handle whose callback redraws the moderation section in place. Every clickable row dismisses
 * the popup before it runs its own callback.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Holds no mutable state. Each call builds new views and a new PopupWindow, and nothing is kept
 * between calls.
 */
internal object ChatMessageActionsUiController {
    /**
     * Every action row gets this height, and its icon and label are centered vertically inside it.
     */
    private const val menuRowHeightDp = 48
    private const val menuHeaderHeightDp = 40
    private const val menuHeaderTextSizeSp = 14f
    private const val menuItemTextSizeSp = 16f

    /**
     * These are light-theme colors. When Palette.isLight is true, these fixed values are used in
     * place of the palette's textColor, dividerColor and dangerTextColor.
     */
    private val menuBackgroundColor = Color.rgb(255, 255, 255)
    private val menuBorderColor = Color.rgb(224, 228, 234)
    private val menuTextColor = Color.rgb(18, 20, 24)
    private val menuDividerColor = Color.rgb(229, 232, 237)
    private val menuDangerTextColor = Color.rgb(199, 39, 52)
    /**
     * Dark container fill and border, chosen in menuContainer when isLight is false. Unlike text
     * and divider colors, these are not taken from the palette.
     */
    private val darkMenuBackgroundColor = Color.rgb(23, 30, 40)
    private val darkMenuBorderColor = Color.rgb(55, 73, 91)

    /**
     * textColor, dividerColor and dangerTextColor style rows only when isLight is false. The
     * reaction picker page always receives textColor, mutedTextColor and dividerColor (passed as
     * its borderColor), whatever isLight is.
     */
    data class Palette(
        val borderColor: Int,
        val textColor: Int,
        val mutedTextColor: Int,
        val dividerColor: Int = Color.rgb(24, 39, 58),
        val dangerTextColor: Int = Color.rgb(255, 151, 160),
        val isLight: Boolean = true,
    )

    /**
     * canEdit defaults to isMine, so the caller's own messages show Edit unless the caller
     * overrides it. canDelete and canPin default to false. A null or blank
     * personalMediaActionLabel hides the save-media row.
     */
    data class State(
        val headerText: String,
        val isMine: Boolean,
        val isPinned: Boolean,
        val canDelete: Boolean = false,
        val canPin: Boolean = false,
        val canEdit: Boolean = isMine,
        val personalMediaActionLabel: String? = null,
    )

    /**
     * Row handlers call popup.dismiss() before the action callback, and the dismiss listener calls
     * onDismiss. onDismiss therefore also runs for outside taps and other dismissals, not only for
     * row taps.
     */
    data class Callbacks(
        val onDismiss: () -> Unit,
        val onReaction: (String) -> Unit,
        val onReply: () -> Unit,
        val onCopy: () -> Unit,
        val onEdit: () -> Unit,
        val onDelete: () -> Unit,
        val onForward: () -> Unit,
        val onPinToggle: () -> Unit,
        val onSavePersonalMedia: () -> Unit,
        val onSelectMode: () -> Unit = {},
    )

    fun showMessageActions(
        context: Context,
        window: Window,
        anchor: View,
        state: State,
        palette: Palette,
        callbacks: Callbacks,
    ) {
        // The decor view's visible display frame bounds both the menu width and the menu position.
        val visibleFrame = Rect().also { window.decorView.getWindowVisibleDisplayFrame(it) }
        // The dpInt(320) floor keeps the width math meaningful when the reported frame is very
        // narrow or zero wide.
        val screenWidth = visibleFrame.width().coerceAtLeast(context.dpInt(320))
        // The width is dpInt(340) capped at 82% of the frame, then raised to at least dpInt(208),
        // so the floor beats the cap. Example: with dpInt(340)=1020 and dpInt(208)=624 on a 1080
        // frame, the cap is 885 and the menu is 885 wide.
        val menuWidth = context.dpInt(340)
            .coerceAtMost((screenWidth * 0.82f).toInt())
            .coerceAtLeast(context.dpInt(208))
        // Rows use the menu width minus the container's dpInt(6) padding on each side, floored at
        // dpInt(196).
        val contentWidth = (menuWidth - context.dpInt(12)).coerceAtLeast(context.dpInt(196))

        // A single container serves both pages. Switching pages replaces its children rather than
        // creating a new popup.
        val menu = menuContainer(context, palette)
        // This stays null until the popup is created below. Row handlers and refreshPopupSize
        // capture the var, so they reach the popup once it exists.
        var popup: PopupWindow? = null

        // Re-measures the menu after a page switch so the open popup fits its new content.
        fun refreshPopupSize() {
            // The first showActionsPage call runs before the popup exists, so it returns here. The
            // first size comes from showPopupNearAnchor instead.
            val currentPopup = popup ?: return
            // An EXACTLY width with an UNSPECIFIED height yields the page's natural height at the
            // fixed menu width.
            menu.measure(
                View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            // This uses the same dpInt(120) minimum height as showPopupNearAnchor, so switching
            // pages never drops the popup below that floor.
            currentPopup.update(menuWidth, menu.measuredHeight.coerceAtLeast(context.dpInt(120)))
        }

        // lateinit lets the reaction page's back action and the actions page refer to each other.
        // It is assigned before its first call.
        lateinit var showActionsPage: () -> Unit
        fun showReactionPage() {
            // Clearing first makes the picker replace the whole actions page instead of appending
            // below it.
            menu.removeAllViews()
            menu.addView(
                ChatReactionPickerUiController.page(
                    context = context,
                    width = contentWidth,
                    onBack = { showActionsPage() },
                    onSelect = { label ->
                        popup?.dismiss()
                        callbacks.onReaction(label)
                    },
                    isDark = !palette.isLight,
                    textColor = palette.textColor,
                    mutedTextColor = palette.mutedTextColor,
                    borderColor = palette.dividerColor,
                ),
                LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            // The picker page can differ in height from the actions page, so the open popup is
            // resized to fit it.
            refreshPopupSize()
        }
        // Rebuilds the entire actions page from state each time, including when the user returns
        // from the picker. Order: header, quick reactions, divider, reply, copy, optional
        // save-media, optional edit/delete group, divider, forward, optional select, optional pin.
        showActionsPage = {
            menu.removeAllViews()
            menu.addView(
                actionMenuHeader(context, state.headerText, palette),
                LinearLayout.LayoutParams(contentWidth, context.dpInt(40)),
            )
            menu.addView(
                ChatReactionRowController.quickRow(
                    context = context,
                    width = contentWidth,
                    onReaction = { label ->
                        popup?.dismiss()
                        callbacks.onReaction(label)
                    },
                    onOpenPicker = { showReactionPage() },
                    isDark = !palette.isLight,
                    mutedTextColor = palette.mutedTextColor,
                ),
                LinearLayout.LayoutParams(contentWidth, context.dpInt(48)),
            )
            menu.addView(
                actionMenuDivider(context, palette),
                LinearLayout.LayoutParams(contentWidth, 1).apply {
                    // Dividers are 1 pixel tall. Their height comes only from these layout params,
                    // with dpInt(3) of space above and below.
                    topMargin = context.dpInt(3)
                    bottomMargin = context.dpInt(3)
                },
            )
            menu.addView(
                actionMenuRow(context, palette, R.drawable.ic_chat_reply_premium, "Ответить") {
                    // Dismissing first means the dismiss listener's onDismiss runs before onReply.
                    // The same order applies to every row below.
                    popup?.dismiss()
                    callbacks.onReply()
                },
                LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
            )
            menu.addView(
                actionMenuRow(context, palette, R.drawable.ic_chat_copy_premium, "Копировать") {
                    popup?.dismiss()
                    callbacks.onCopy()
                },
                LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
            )
            state.personalMediaActionLabel
                ?.takeIf { it.isNotBlank() }
                ?.let { label ->
                    menu.addView(
                        actionMenuRow(context, palette, R.drawable.ic_chat_attach_premium, label) {
                            popup?.dismiss()
                            callbacks.onSavePersonalMedia()
                        },
                        LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
                    )
                }
            if (state.canEdit || state.canDelete) {
                menu.addView(
                    actionMenuDivider(context, palette),
                    LinearLayout.LayoutParams(contentWidth, 1).apply {
                        topMargin = context.dpInt(3)
                        bottomMargin = context.dpInt(3)
                    },
                )
            }
            if (state.canEdit) {
                menu.addView(
                    actionMenuRow(context, palette, R.drawable.ic_chat_edit_premium, "Редактировать") {
                        popup?.dismiss()
                        callbacks.onEdit()
                    },
                    LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
                )
            }
            if (state.canDelete) {
                // danger=true switches both the icon tint and the label to the danger color.
                menu.addView(
                    actionMenuRow(context, palette, R.drawable.ic_chat_delete_premium, "Удалить", danger = true) {
                        popup?.dismiss()
                        callbacks.onDelete()
                    },
                    LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
                )
            }
            menu.addView(
                actionMenuDivider(context, palette),
                LinearLayout.LayoutParams(contentWidth, 1).apply {
                    // This divider is always added, so Forward always starts a new group.
                    topMargin = context.dpInt(3)
                    bottomMargin = context.dpInt(3)
                },
            )
            menu.addView(
                actionMenuRow(context, palette, R.drawable.ic_chat_forward_premium, "Переслать") {
                    popup?.dismiss()
                    callbacks.onForward()
                },
                LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
            )
            if (state.isMine) {
                menu.addView(
                    actionMenuRow(context, palette, R.drawable.ic_chat_select_premium, "Выделить") {
                        popup?.dismiss()
                        callbacks.onSelectMode()
                    },
                    LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
                )
            }
            if (shouldShowPinAction(state)) {
                val pinLabel = if (state.isPinned) "Открепить" else "Закрепить"
                menu.addView(
                    actionMenuRow(context, palette, R.drawable.ic_chat_pin_premium, pinLabel) {
                        popup?.dismiss()
                        callbacks.onPinToggle()
                    },
                    LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
                )
            }
            refreshPopupSize()
        }

        // Builds the first page before the popup exists so the popup can be created around real
        // content. refreshPopupSize does nothing on this call.
        showActionsPage()

        // After this assignment, row handlers can dismiss the popup and page switches can resize
        // it.
        popup = actionPopup(context, menu, menuWidth)
        // The listener fires on any dismissal: row taps, outside taps or focus loss.
        popup.setOnDismissListener { callbacks.onDismiss() }
        showPopupNearAnchor(context, window, popup, menu, anchor, menuWidth, visibleFrame)
    }

    /**
     * Only canPin decides whether the pin row appears. isMine and isPinned do not affect it.
     */
    internal fun shouldShowPinAction(state: State): Boolean = state.canPin

    /**
     * Returns a handle whose callback redraws the moderation section with pending cleared. A
     * caller that opens the menu with moderationPending=true can then fill in the result while the
     * popup stays open.
     */
    fun showAvatarActions(
        context: Context,
        window: Window,
        anchor: View,
        author: String,
        palette: Palette,
        contactAction: ChatAvatarContactAction,
        moderationAction: ChatAvatarModerationAction? = null,
        moderationPending: Boolean = false,
        onStartDirect: () -> Unit,
        onMention: () -> Unit,
        onToggleContact: (ChatAvatarContactAction) -> Unit,
        onModerationAction: (ChatAvatarModerationAction) -> Unit = {},
    ): ChatAvatarActionsPopupHandle {
        val visibleFrame = Rect().also { window.decorView.getWindowVisibleDisplayFrame(it) }
        val screenWidth = visibleFrame.width().coerceAtLeast(context.dpInt(320))
        // This menu is narrower than the message menu: dpInt(300) capped at 78% of the frame,
        // floored at dpInt(210). Example: with 900 and 630 on a 1080 frame, the cap is 842 (from
        // 842.4) and the menu is 842 wide.
        val menuWidth = context.dpInt(300)
            .coerceAtMost((screenWidth * 0.78f).toInt())
            .coerceAtLeast(context.dpInt(210))
        val contentWidth = (menuWidth - context.dpInt(12)).coerceAtLeast(context.dpInt(190))

        // A section is created here only when there is moderation content to show, so that the
        // handle keeps a reference to it. If it is null, the handle's callback does nothing.
        val moderationSection = if (moderationPending || moderationAction != null) {
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
        } else {
            null
        }
        // The lambdas below read this var lazily, so onDismissRequest works once the popup is
        // assigned.
        var popup: PopupWindow? = null
        val menu = avatarActionsMenu(
            context = context,
            author = author,
            palette = palette,
            rowWidth = contentWidth,
            contactAction = contactAction,
            moderationAction = moderationAction,
            moderationPending = moderationPending,
            moderationSection = moderationSection,
            onDismissRequest = { popup?.dismiss() },
            onStartDirect = onStartDirect,
            onMention = onMention,
            onToggleContact = onToggleContact,
            onModerationAction = onModerationAction,
        )
        // Rendering with moderationPending=false replaces the "checking" row with either the
        // unavailable row (when the action is null) or a clickable action row.
        val handle = ChatAvatarActionsPopupHandle { resolvedAction ->
            if (moderationSection != null) {
                renderAvatarModerationSection(
                    context = context,
                    palette = palette,
                    contentWidth = contentWidth,
                    section = moderationSection,
                    moderationAction = resolvedAction,
                    moderationPending = false,
                    onDismissRequest = { popup?.dismiss() },
                    onModerationAction = onModerationAction,
                )
            }
        }
        popup = actionPopup(context, menu, menuWidth)
        // On any dismissal the handle's release() is called. This function exposes no separate
        // onDismiss callback.
        popup.setOnDismissListener {
            handle.release()
        }
        showPopupNearAnchor(context, window, popup, menu, anchor, menuWidth, visibleFrame)
        return handle
    }

    /**
     * Builds the avatar menu view tree without showing it. Dismissal is left to onDismissRequest,
     * which each clickable row calls before its own callback.
     */
    internal fun avatarActionsMenu(
        context: Context,
        author: String,
        palette: Palette,
        rowWidth: Int,
        contactAction: ChatAvatarContactAction,
        moderationAction: ChatAvatarModerationAction? = null,
        moderationPending: Boolean = false,
        moderationSection: LinearLayout? = null,
        onDismissRequest: () -> Unit,
        onStartDirect: () -> Unit,
        onMention: () -> Unit,
        onToggleContact: (ChatAvatarContactAction) -> Unit,
        onModerationAction: (ChatAvatarModerationAction) -> Unit = {},
    ): LinearLayout {
        val menu = menuContainer(context, palette)
        val headerText = TextView(context).apply {
            // A blank author falls back to a generic label. The header is a single line,
            // ellipsized at the end.
            text = author.ifBlank { "Пользователь" }
            textSize = menuHeaderTextSizeSp
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(if (palette.isLight) menuTextColor else palette.textColor)
            setIncludeFontPadding(false)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(context.dpInt(10), 0, context.dpInt(10), 0)
        }
        menu.addView(headerText, LinearLayout.LayoutParams(rowWidth, context.dpInt(40)))
        menu.addView(
            actionMenuDivider(context, palette),
            LinearLayout.LayoutParams(rowWidth, 1).apply {
                topMargin = context.dpInt(2)
                bottomMargin = context.dpInt(2)
            },
        )
        menu.addView(
            actionMenuRow(context, palette, R.drawable.ic_chat_envelope_premium, "Отправить сообщение") {
                onDismissRequest()
                onStartDirect()
            },
            LinearLayout.LayoutParams(rowWidth, context.dpInt(menuRowHeightDp)),
        )
        menu.addView(
            actionMenuRow(context, palette, R.drawable.ic_chat_mention_premium, "Упомянуть") {
                onDismissRequest()
                onMention()
            },
            LinearLayout.LayoutParams(rowWidth, context.dpInt(menuRowHeightDp)),
        )
        menu.addView(
            actionMenuDivider(context, palette),
            LinearLayout.LayoutParams(rowWidth, 1).apply {
                topMargin = context.dpInt(2)
                bottomMargin = context.dpInt(2)
            },
        )
        // The contact row takes its icon, label and danger styling from
        // ChatAvatarContactActionPolicy, and passes the same contactAction back to
        // onToggleContact.
        val actionSpec = ChatAvatarContactActionPolicy.spec(contactAction)
        menu.addView(
            actionMenuRow(
                context = context,
                palette = palette,
                iconRes = actionSpec.iconRes,
                label = actionSpec.label,
                danger = actionSpec.danger,
            ) {
                onDismissRequest()
                onToggleContact(contactAction)
            },
            LinearLayout.LayoutParams(rowWidth, context.dpInt(menuRowHeightDp)),
        )
        // A section supplied by the caller is reused so that it can be redrawn later; otherwise a
        // new one is made here. With no pending flag, no action and no section, the whole
        // moderation block is left out.
        if (moderationPending || moderationAction != null || moderationSection != null) {
            val section = moderationSection ?: LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            renderAvatarModerationSection(
                context = context,
                palette = palette,
                contentWidth = rowWidth,
                section = section,
                moderationAction = moderationAction,
                moderationPending = moderationPending,
                onDismissRequest = onDismissRequest,
                onModerationAction = onModerationAction,
            )
            menu.addView(
                section,
                LinearLayout.LayoutParams(rowWidth, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        return menu
    }

    /**
     * Clears the section, then adds a divider and one row. The row is chosen in this order:
     * pending, then unavailable, then actionable. Because it clears first, it can be called
     * repeatedly on the same section.
     */
    private fun renderAvatarModerationSection(
        context: Context,
        palette: Palette,
        contentWidth: Int,
        section: LinearLayout,
        moderationAction: ChatAvatarModerationAction?,
        moderationPending: Boolean,
        onDismissRequest: () -> Unit,
        onModerationAction: (ChatAvatarModerationAction) -> Unit,
    ) {
        // Without this clear, each redraw from the handle would append another divider and row.
        section.removeAllViews()
        section.addView(
            actionMenuDivider(context, palette),
            LinearLayout.LayoutParams(contentWidth, 1).apply {
                topMargin = context.dpInt(2)
                bottomMargin = context.dpInt(2)
            },
        )
        if (moderationPending) {
            section.addView(
                actionMenuRow(
                    context = context,
                    palette = palette,
                    iconRes = R.drawable.ic_chat_block_premium,
                    label = "Проверяем блокировку…",
                    danger = false,
                ) {},
                LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
            )
            // The last child is the row just added. Disabling it and dimming it to 0.58 alpha
            // leaves the placeholder visible but inert, despite its empty click handler.
            section.getChildAt(section.childCount - 1)?.apply {
                isClickable = false
                isEnabled = false
                alpha = 0.58f
            }
            // A pending state takes precedence even when a moderation action is already known.
            return
        }
        if (moderationAction == null) {
            section.addView(
                actionMenuRow(
                    context = context,
                    palette = palette,
                    iconRes = R.drawable.ic_chat_block_premium,
                    label = "Статус блокировки недоступен",
                    danger = false,
                ) {},
                LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
            )
            section.getChildAt(section.childCount - 1)?.apply {
                isClickable = false
                isEnabled = false
                alpha = 0.58f
            }
            // The same disabled, dimmed placeholder style marks the unavailable state.
            return
        }
        // Only the resolved case gets a real click handler, which dismisses the popup and then
        // forwards that same action.
        val moderationSpec = ChatAvatarModerationActionPolicy.spec(moderationAction)
        section.addView(
            actionMenuRow(
                context = context,
                palette = palette,
                iconRes = moderationSpec.iconRes,
                label = moderationSpec.label,
                danger = moderationSpec.danger,
            ) {
                onDismissRequest()
                onModerationAction(moderationAction)
            },
            LinearLayout.LayoutParams(contentWidth, context.dpInt(menuRowHeightDp)),
        )
    }

    /**
     * Applies dpInt(6) padding on all sides inside a rounded background. The fill and border come
     * from fixed constants chosen by isLight.
     */
    private fun menuContainer(context: Context, palette: Palette): LinearLayout {
        val isLightMenu = palette.isLight
        val menu = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dpInt(6), context.dpInt(6), context.dpInt(6), context.dpInt(6))
            background = roundedDrawable(
                fill = if (isLightMenu) menuBackgroundColor else darkMenuBackgroundColor,
                radius = context.dpInt(12),
                stroke = if (isLightMenu) menuBorderColor else darkMenuBorderColor,
                strokeWidth = 1,
            )
        }
        return menu
    }

    /**
     * focusable=true lets the popup take focus, and isOutsideTouchable makes taps outside it
     * dismiss it. The popup's own background is transparent, so the container's rounded fill and
     * border are what appear.
     */
    private fun actionPopup(
        context: Context,
        menu: View,
        menuWidth: Int,
    ): PopupWindow = PopupWindow(menu, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
        isOutsideTouchable = true
        elevation = context.dpInt(12).toFloat()
        setBackgroundDrawable(roundedDrawable(Color.TRANSPARENT, context.dpInt(12), 0, 0))
    }

    private fun showPopupNearAnchor(
        context: Context,
        window: Window,
        popup: PopupWindow,
        menu: View,
        anchor: View,
        menuWidth: Int,
        visibleFrame: Rect,
    ) {
        // The menu is measured at its final width before showing, because choosing above or below
        // needs its height.
        menu.measure(
            View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // The dpInt(8) edge serves both as the gap to the anchor and as the margin to the frame's
        // edges.
        val menuHeight = menu.measuredHeight.coerceAtLeast(context.dpInt(120))
        val edge = context.dpInt(8)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorLeft = location[0]
        val anchorTop = location[1]
        val anchorRight = anchorLeft + anchor.width
        val anchorBottom = anchorTop + anchor.height
        // If the anchor's center lies left of the frame's center, the menu aligns with the
        // anchor's left edge; otherwise its right edge aligns with the anchor's right edge.
        val preferredX = if (anchorLeft + anchor.width / 2 < visibleFrame.centerX()) {
            anchorLeft
        } else {
            anchorRight - menuWidth
        }
        // Example: frame 0 to 1080, edge 24, menu 885, anchor from 600 to 1000. The anchor's
        // center of 800 is right of 540, so preferredX is 115, which is clamped to the range 24 to
        // 171 and stays 115. The upper bound is applied last, so it wins when the menu is too wide
        // for the frame.
        val x = preferredX
            .coerceAtLeast(visibleFrame.left + edge)
            .coerceAtMost(visibleFrame.right - menuWidth - edge)
        val spaceBelow = visibleFrame.bottom - anchorBottom
        val spaceAbove = anchorTop - visibleFrame.top
        // Tries below, then above, each needing the menu plus the edge gap. Example: frame 0 to
        // 2000, menu 900, edge 24, anchor from 1200 to 1300. Below offers 700, which is less than
        // 924; above offers 1200, so y = 1200 - 900 - 24 = 276.
        val y = when {
            spaceBelow >= menuHeight + edge -> anchorBottom + edge
            spaceAbove >= menuHeight + edge -> anchorTop - menuHeight - edge
            // When neither side fits, the menu is pinned to the roomier end of the frame and may
            // cover the anchor. coerceAtLeast keeps a very tall menu from starting above the
            // frame's top.
            spaceBelow >= spaceAbove -> (visibleFrame.bottom - menuHeight - edge).coerceAtLeast(visibleFrame.top + edge)
            else -> visibleFrame.top + edge
        }
        // getLocationOnScreen and the visible frame both give screen coordinates, and NO_GRAVITY
        // treats x and y as absolute offsets.
        popup.showAtLocation(window.decorView, Gravity.NO_GRAVITY, x, y)
    }

    /**
     * Single-line header, ellipsized at the end, in the same style as the avatar menu's header.
     */
    private fun actionMenuHeader(context: Context, textValue: String, palette: Palette): TextView = TextView(context).apply {
        text = textValue
        textSize = menuHeaderTextSizeSp
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setIncludeFontPadding(false)
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(context.dpInt(10), 0, context.dpInt(10), 0)
        setTextColor(if (palette.isLight) menuTextColor else palette.textColor)
    }

    /**
     * A plain colored view whose size comes entirely from the caller's layout params.
     */
    private fun actionMenuDivider(context: Context, palette: Palette): View = View(context).apply {
        setBackgroundColor(if (palette.isLight) menuDividerColor else palette.dividerColor)
    }

    /**
     * A horizontal row: a dpInt(30) icon slot with a centered dpInt(22) icon, then a label that
     * takes the rest of the width. The icon tint and label color follow the same rule: the danger
     * color when danger is set, otherwise the text color, taken from the light constants or the
     * palette by isLight.
     */
    private fun actionMenuRow(
        context: Context,
        palette: Palette,
        iconRes: Int,
        label: String,
        danger: Boolean = false,
        onClick: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dpInt(10), 0, context.dpInt(10), 0)
        isClickable = true
        background = roundedDrawable(Color.TRANSPARENT, context.dpInt(9), 0, 0)
        setOnClickListener { onClick() }

        val iconHost = FrameLayout(context)
        val iconView = ImageView(context).apply {
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Danger icons are drawn slightly translucent, while other icons stay fully opaque.
            alpha = if (danger) 0.95f else 1f
            imageTintList = ColorStateList.valueOf(
                if (danger) {
                    if (palette.isLight) menuDangerTextColor else palette.dangerTextColor
                } else if (palette.isLight) {
                    menuTextColor
                } else {
                    palette.textColor
                },
            )
        }
        iconHost.addView(
            iconView,
            FrameLayout.LayoutParams(context.dpInt(22), context.dpInt(22), Gravity.CENTER),
        )
        // The slot fills the row's height, so the centered icon lines up vertically with the
        // label.
        addView(iconHost, LinearLayout.LayoutParams(context.dpInt(30), ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightMargin = context.dpInt(8)
        })

        val labelView = TextView(context).apply {
            text = label
            textSize = menuItemTextSizeSp
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setIncludeFontPadding(false)
            setTextColor(
                if (danger) {
                    if (palette.isLight) menuDangerTextColor else palette.dangerTextColor
                } else if (palette.isLight) {
                    menuTextColor
                } else {
                    palette.textColor
                },
            )
        }
        // Zero width with weight 1 lets the label fill whatever width remains after the icon slot
        // and its margin.
        addView(labelView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
