package ru.ralmeno.app

/**
 * Colours of the message list itself (background gradient, unread and date dividers), handed to
 * ChatTextMessageRecyclerSurface at creation and again through applySurface on a theme change.
 */
internal object ChatMessageListUiController {
    data class Palette(
        val listTopColor: Int,
        val listBottomColor: Int,
        val unreadDividerColor: Int,
        val dateTextColor: Int,
        val dateBackgroundColor: Int,
        val dateBorderColor: Int,
    )

    fun palette(theme: ChatThemePalette): Palette = Palette(
        listTopColor = theme.listTop,
        listBottomColor = theme.listBottom,
        unreadDividerColor = theme.accentSoft,
        dateTextColor = theme.dateText,
        dateBackgroundColor = theme.dateBackground,
        dateBorderColor = theme.dateBorder,
    )
}
