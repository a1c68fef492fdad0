/*
 * Lists the two sites the app can target; each entry bundles a host, an origin, display titles and
 * an auth preferences name.
 */
package ru.ralmeno.app

enum class SiteMode(
    val id: String,
    val host: String,
    val origin: String,
    val brandTitle: String,
    val contestMenuTitle: String,
    val authPrefsName: String
) {
    GRIND(
        id = "grind",
        host = "media.example",
        origin = "https://media.example",
        brandTitle = "RADIO SAMPLE",
        contestMenuTitle = "Мясорубка",
        authPrefsName = "grind_media_auth"
    ),
    DREAM(
        id = "dream",
        host = "alt.media.example",
        origin = "https://alt.media.example",
        brandTitle = "RADIO ALT",
        contestMenuTitle = "Ивенты ALT",
        authPrefsName = "dream_media_auth"
    );

    companion object {
        /**
         * Compares ids ignoring case, so "DREAM" gives DREAM; a null or unmatched id falls back to
         * GRIND.
         */
        fun fromId(id: String?): SiteMode = entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: GRIND
    }
}
