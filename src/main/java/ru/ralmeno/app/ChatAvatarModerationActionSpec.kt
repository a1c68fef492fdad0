/*
 * Display data for a moderation action: label, drawable icon and danger styling flag.
 */
package ru.ralmeno.app

import androidx.annotation.DrawableRes

internal data class ChatAvatarModerationActionSpec(
    val label: String,
    @param:DrawableRes val iconRes: Int,
    val danger: Boolean
)
