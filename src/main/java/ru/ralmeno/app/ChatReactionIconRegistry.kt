/*
 * Maps only the six quick-reaction keys to a drawable and a content-description string, reusing
 * the catalog's label strings. Every other catalog key, such as "😮", has no icon here.
 */
package ru.ralmeno.app

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

object ChatReactionIconRegistry {
    data class Icon(
        @param:DrawableRes val drawableRes: Int,
        @param:StringRes val contentDescriptionRes: Int,
    )

    private val icons: Map<String, Icon> = mapOf(
        "❤️" to Icon(R.drawable.reaction_heart_premium, R.string.chat_reaction_heart),
        "😂" to Icon(R.drawable.reaction_laugh_premium, R.string.chat_reaction_laugh),
        "🤝" to Icon(R.drawable.reaction_handshake_premium, R.string.chat_reaction_handshake),
        "💯" to Icon(R.drawable.reaction_hundred_premium, R.string.chat_reaction_hundred),
        "🔥" to Icon(R.drawable.reaction_fire_premium, R.string.chat_reaction_fire),
        "👍" to Icon(R.drawable.reaction_like_premium, R.string.chat_reaction_like),
    )

    /**
     * Returns null for keys outside the six mapped above, so callers need their own fallback.
     */
    fun resolve(key: String): Icon? = icons[key]
}
