/*
 * Display data for a contact action: label, drawable icon and danger styling flag.
 */
package ru.ralmeno.app

import androidx.annotation.DrawableRes

internal data class ChatAvatarContactActionSpec(
    val label: String,
    @param:DrawableRes val iconRes: Int,
    val danger: Boolean
)
