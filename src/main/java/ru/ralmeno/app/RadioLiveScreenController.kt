/*
 * Builds the live radio screen as a fresh view tree on each call and returns it; nothing is stored
 * between calls. The caller supplies the current track, the playback flag, colours, a cover loader
 * and a toggle callback. The tree is a scroll view around one centred column: square artwork in a
 * bordered frame, a badge row between two equalizer views, the title, the artist and a play or
 * pause button. Playback state is read only while building, so showing a new state or track means
 * building the surface again. The cover request is started last, after the artwork view exists.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object RadioLiveScreenController {
    /**
     * Nothing inside this object reads these identifiers; they are public constants for other
     * code.
     */
    const val MEDIA_ID = "radio_grind_live"
    const val PLAYBACK_SOURCE = "radio_live"
    const val STREAM_URL = "https://stream.media.example/"
    const val EXTRA_STARTED_AT = "radio_started_at"

    fun buildSurface(
        activity: MainActivity,
        now: ApiClient.RadioNowPlaying?,
        isPlaying: Boolean,
        accent: Int,
        textMain: Int,
        textMuted: Int,
        textFaint: Int,
        loadCover: (String, ImageView, Int, Int) -> Unit,
        onTogglePlayback: () -> Unit
    ): View {
        // Adds 0.5 before truncating, so the pixel value is rounded; for example, 20dp at density
        // 2.75 is 55.0 + 0.5 = 55.5, which becomes 55 pixels.
        fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

        val screenWidth = activity.resources.displayMetrics.widthPixels
        // The square side is the screen width minus 68dp of margins, clamped to between 260dp and
        // 360dp. For example, at 1080px wide and density 3 this is 1080 - 204 = 876, which lies
        // inside 780..1080. On very narrow screens the 260dp minimum can be wider than the space
        // available.
        val coverSize = (screenWidth - dp(68)).coerceIn(dp(260), dp(360))
        // This is assigned inside a nested apply but read after the tree is built, when the cover
        // load starts. Reading it before it is assigned would throw.
        lateinit var artwork: ImageView

        return ScrollView(activity).apply {
            // When the content is shorter than the screen, it is stretched to fill the viewport
            // height.
            setFillViewport(true)
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.rgb(0, 1, 4))

            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(20), dp(18), dp(20), dp(22))
                    setBackgroundColor(Color.rgb(0, 1, 4))

                    // The 2dp padding keeps a thin ring of the frame's own rounded border visible
                    // around the artwork.
                    val artworkFrame = FrameLayout(activity).apply {
                        background = roundedDrawable(Color.rgb(12, 15, 21), dp(16), Color.argb(36, 255, 255, 255), 1)
                        setPadding(dp(2), dp(2), dp(2), dp(2))
                    }
                    artwork = ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = roundedDrawable(Color.rgb(18, 22, 30), dp(14), Color.argb(40, 255, 255, 255), 1)
                        // Clips the image to the outline of its background, so the centre-cropped
                        // cover keeps the rounded shape.
                        clipToOutline = true
                    }
                    artworkFrame.addView(
                        artwork,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    addView(artworkFrame, LinearLayout.LayoutParams(coverSize, coverSize).apply {
                        bottomMargin = dp(18)
                    })

                    addView(
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER

                            // The accent colour at alpha 178 of 255, which is about 70% opacity;
                            // both equalizers use it.
                            val liveTint = Color.argb(178, Color.red(accent), Color.green(accent), Color.blue(accent))
                            addView(RadioLiveEqualizerView(activity).apply { bind(isPlaying, liveTint) }, LinearLayout.LayoutParams(dp(86), dp(30)))
                            addView(TextView(activity).apply {
                                text = activity.getString(R.string.radio_live_badge)
                                setTextColor(Color.WHITE)
                                textSize = 13f
                                typeface = Typeface.DEFAULT_BOLD
                                gravity = Gravity.CENTER
                                includeFontPadding = false
                                background = roundedDrawable(Color.rgb(12, 14, 19), dp(11), Color.argb(82, 255, 255, 255), 1)
                                setPadding(dp(16), 0, dp(16), 0)
                            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply {
                                leftMargin = dp(6)
                                rightMargin = dp(6)
                            })
                            // This equalizer differs from the first only by the extra true
                            // argument passed to bind.
                            addView(RadioLiveEqualizerView(activity).apply { bind(isPlaying, liveTint, true) }, LinearLayout.LayoutParams(dp(86), dp(30)))
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            bottomMargin = dp(16)
                        }
                    )

                    addView(TextView(activity).apply {
                        // Falls back to the fixed label when now is null or its title is null or
                        // blank; the same rule applies to the artist below.
                        text = now?.title?.takeIf { it.isNotBlank() } ?: "RADIO SAMPLE"
                        setTextColor(textMain)
                        textSize = 25f
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dp(8)
                    })

                    addView(TextView(activity).apply {
                        text = now?.artist?.takeIf { it.isNotBlank() } ?: "Прямой эфир SAMPLE MEDIA"
                        setTextColor(textMuted)
                        textSize = 16f
                        gravity = Gravity.CENTER
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dp(16)
                    })

                    addView(Button(activity).apply {
                        // The label reflects isPlaying at build time. Nothing here changes the
                        // text on click, so a new label only appears when a new surface is built.
                        text = if (isPlaying) "❚❚  Пауза" else "▶  Слушать эфир"
                        setTextColor(Color.argb(235, 255, 255, 255))
                        textSize = 16f
                        typeface = Typeface.DEFAULT_BOLD
                        isAllCaps = false
                        // The border reuses the accent colour at alpha 128, while the fill stays a
                        // fixed dark colour.
                        background = roundedDrawable(Color.rgb(7, 9, 13), dp(13), Color.argb(128, Color.red(accent), Color.green(accent), Color.blue(accent)), 1)
                        setOnClickListener { onTogglePlayback() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
                        leftMargin = dp(42)
                        rightMargin = dp(42)
                    })

                },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )

            val coverUrl = now?.coverUrl?.takeIf { it.isNotBlank() }
            // The corner radius is passed in pixels, but the size is converted back to dp; for
            // example, 876px at density 3 gives 292. The loader is called only for a non-blank
            // URL, so otherwise the artwork keeps just its background.
            if (coverUrl != null) loadCover(coverUrl, artwork, dp(14), (coverSize / activity.resources.displayMetrics.density).toInt())
        }
    }
}
