package ru.ralmeno.app

/**
 * Colours of the home screen (the events feed shown while no chat is open); ChatNewsViews builds
 * the feed's views from this palette.
 */
object ChatHomeUiController {
    /**
     * The constructor is internal because news is of an internal type.
     */
    data class Palette internal constructor(
        val textMainColor: Int,
        val textMutedColor: Int,
        internal val news: ChatNewsPalette,
    )

    fun palette(theme: ChatThemePalette): Palette = Palette(
        textMainColor = theme.textMain,
        textMutedColor = theme.textMuted,
        news = theme.news,
    )
}
