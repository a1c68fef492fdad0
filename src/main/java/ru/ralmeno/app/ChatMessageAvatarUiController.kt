/*
 * Builds the avatar cell for a chat message. A centered letter always sits at the bottom of the
 * stack. When the avatar URL is not blank, a hidden, center-cropped image is stacked on top, and
 * the caller's loader is given the URL, the image and the letter view. The cell responds to taps
 * only when the user id is positive and a click handler is given.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

internal object ChatMessageAvatarUiController {
    data class Palette(
        val fallbackTextColor: Int
    )

    fun createAvatarCell(
        context: Context,
        author: String,
        avatarUrl: String,
        userId: Long,
        palette: Palette,
        createBackground: () -> Drawable,
        onAvatarClick: ((View) -> Unit)?,
        onLoadAvatar: ((String, ImageView, TextView) -> Unit)?
    ): FrameLayout {
        return FrameLayout(context).apply {
            background = createBackground()
            // A user id of zero or below, or a null handler, leaves the cell neither clickable nor
            // focusable.
            if (userId > 0L && onAvatarClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onAvatarClick(this) }
            }
            addView(
                TextView(context).apply {
                    // The first character of the author is shown in upper case, and a blank result
                    // falls back to a bullet: "anna" gives "A", while "" and " x" both give "•".
                    text = author.firstOrNull()?.uppercaseChar()?.toString().orEmpty().ifBlank { "•" }
                    textSize = 12.8f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setTextColor(palette.fallbackTextColor)
                    includeFontPadding = false
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            if (avatarUrl.isNotBlank()) {
                val imageView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // The image starts invisible, so the letter beneath it shows until something
                    // later changes the image's visibility.
                    visibility = View.INVISIBLE
                }
                addView(
                    imageView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // The letter view is child 0 only because it was added before the image, and this
                // cast depends on that order.
                onLoadAvatar?.invoke(avatarUrl, imageView, getChildAt(0) as TextView)
            }
        }
    }
}
