package ru.ralmeno.app

/**
 * Colours of the chat header area; the pinned bar under the header takes its look from here so
 * both restyle together on a theme change.
 */
internal object ChatHeaderUiController {
    data class Palette(
        val pinnedTopColor: Int,
        val pinnedBottomColor: Int,
        val pinnedStrokeColor: Int,
        val iconTintColor: Int,
        val accentColor: Int,
        val textColor: Int,
    )

    fun palette(theme: ChatThemePalette): Palette = Palette(
        pinnedTopColor = theme.pinnedTop,
        pinnedBottomColor = theme.pinnedBottom,
        pinnedStrokeColor = theme.pinnedStroke,
        iconTintColor = theme.headerIconTint,
        accentColor = theme.accentSoft,
        textColor = theme.textMain,
    )
}
