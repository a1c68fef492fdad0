/*
 * Builds the Android views for an events and news feed in code, using no layout resources. Each
 * public builder returns a fresh view: a hero header, loading, empty and error cards, a header and
 * cards for completed events, and a full card for one event. Views meant as list items get
 * RecyclerView.LayoutParams through itemMargins. Private helpers supply the shared pieces: flat
 * rectangular backgrounds from box, full-width stacking params from lpMatchWrap, text styles and
 * dp conversion. Covers load asynchronously through ImageLoader on the caller's CoroutineScope,
 * and a placeholder stays visible until the load callback hides it.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import ru.ralmeno.app.ChatHomeUiController.Palette

/**
 * Holds no fields. Every call builds a new view tree, so the returned views share no state, and
 * the expand flag in the rules toggle belongs to one card.
 */
object ChatNewsViews {

    /**
     * Builds a static header card with no inputs besides the palette: a small accent label, a 25sp
     * title and a muted body line, stacked inside a bordered surface.
     */
    fun hero(context: Context, palette: Palette): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 18), dp(context, 22), dp(context, 18), dp(context, 22))
            background = box(palette.news.surface, palette.news.border, strokeWidth = 1)
            addView(
                label(context, palette, "NOVA EVENTS"),
                lpMatchWrap(context, bottom = 12)
            )
            addView(
                title(context, "События Nova Studio", 25f, palette.textMainColor),
                lpMatchWrap(context)
            )
            addView(
                body(
                    context,
                    "Конкурсы, эфиры, релизы и новости сообщества.",
                    14f,
                    palette.news.secondaryText
                ),
                lpMatchWrap(context, top = 10)
            )
            // Among the builders here, only this one asks for a top margin (14dp), which separates
            // the first list item from the list's top edge.
            layoutParams = itemMargins(context, horizontal = 14, top = 14, bottom = 12)
        }

    /**
     * The loading and empty states both use stateCard, so they look the same. Only empty takes
     * caller-supplied body text.
     */
    fun loading(context: Context, palette: Palette): View = stateCard(
        context = context,
        palette = palette,
        titleText = "Загружаю события…",
        bodyText = "Получаю актуальную новость и архив завершённых конкурсов."
    )

    fun empty(context: Context, palette: Palette, text: String): View = stateCard(
        context = context,
        palette = palette,
        titleText = "Пока тихо",
        bodyText = text
    )

    /**
     * Builds an error card with a retry button. When compact is true, the message column and the
     * button sit side by side in one centred row. Otherwise the button sits under the message,
     * left-aligned.
     */
    fun error(
        context: Context,
        palette: Palette,
        text: String,
        compact: Boolean,
        onRetry: () -> Unit
    ): View = LinearLayout(context).apply {
        orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        gravity = if (compact) Gravity.CENTER_VERTICAL else Gravity.START
        setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
        background = box(palette.news.errorSurface, palette.news.errorBorder, strokeWidth = 1)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    title(context, "Не удалось обновить события", 14f, palette.textMainColor),
                    lpMatchWrap(context)
                )
                addView(
                    body(context, text, 12f, palette.news.dangerText),
                    lpMatchWrap(context, top = 5)
                )
            },
            if (compact) {
                // A width of 0 with weight 1 lets the text column take all the width the
                // fixed-size retry button leaves, so long messages wrap instead of pushing the
                // button off the card.
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            } else {
                lpMatchWrap(context)
            }
        )
        addView(
            action(context, palette, "ПОВТОРИТЬ", onRetry),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 36)).apply {
                // The gap goes on the side that faces the text: left in the horizontal compact
                // row, top in the vertical layout. In both cases the gap is 12dp.
                if (compact) leftMargin = dp(context, 12) else topMargin = dp(context, 12)
            }
        )
        layoutParams = itemMargins(context, horizontal = 14, bottom = 12)
    }

    /**
     * Builds an unframed section heading, with only padding and no background, placed above the
     * list of completed cards.
     */
    fun completedHeader(context: Context, palette: Palette): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 2), dp(context, 10), dp(context, 2), dp(context, 8))
        addView(
            label(context, palette, "ЗАВЕРШЁННЫЕ СОБЫТИЯ"),
            lpMatchWrap(context)
        )
        addView(
            body(
                context,
                "Предыдущие конкурсы и новости остаются доступными.",
                12.5f,
                palette.textMutedColor
            ),
            lpMatchWrap(context, top = 6)
        )
        layoutParams = itemMargins(context, horizontal = 14, bottom = 4)
    }

    /**
     * Builds a horizontal row with a 96dp cover on the left and a text column on the right. The
     * status tag always reads as completed, whatever the summary contains. The whole card is one
     * tap target that calls onClick.
     */
    fun completedCard(
        context: Context,
        scope: CoroutineScope,
        palette: Palette,
        news: ChatNewsApiClient.NewsSummary,
        onClick: () -> Unit
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 12), dp(context, 12), dp(context, 14), dp(context, 12))
        background = box(palette.news.raisedSurface, palette.news.border, strokeWidth = 1)
        // None of the child views set their own click listeners, so a tap anywhere on the card
        // reaches this row's listener.
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        addView(
            cover(context, scope, palette, news.coverUrl, 96),
            LinearLayout.LayoutParams(dp(context, 96), dp(context, 96)).apply {
                rightMargin = dp(context, 14)
            }
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    statusTag(context, palette, "ЗАВЕРШЕНО", active = false),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(context, 23)
                    ).apply { bottomMargin = dp(context, 8) }
                )
                addView(
                    title(context, news.title, 16f, palette.textMainColor).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    lpMatchWrap(context)
                )
                // A blank subtitle or short description adds no view at all, so the next text
                // keeps only its own top margin below the title.
                if (news.subtitle.isNotBlank()) {
                    addView(
                        body(context, news.subtitle, 12f, palette.news.accentText).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        lpMatchWrap(context, top = 5)
                    )
                }
                if (news.shortDescription.isNotBlank()) {
                    addView(
                        body(context, news.shortDescription, 12.5f, palette.textMutedColor).apply {
                            maxLines = 3
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        lpMatchWrap(context, top = 7)
                    )
                }
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        layoutParams = itemMargins(context, horizontal = 14, bottom = 10)
    }

    /**
     * Builds the detail card for one event: a full-width cover, tags, title and texts, link
     * buttons, optional requirement blocks, a schedule and collapsible rules. When outerMargins is
     * false, layoutParams is left unset so the parent that receives the view can supply its own.
     */
    fun fullNewsCard(
        context: Context,
        scope: CoroutineScope,
        palette: Palette,
        news: ChatNewsApiClient.NewsItem,
        onOpenDiscussion: () -> Unit,
        onOpenUrl: (String) -> Unit,
        outerMargins: Boolean = true
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = box(palette.news.surface, palette.news.strongBorder, strokeWidth = 1)

        // The cover is 270dp tall at full width. 360 is passed as targetDp for the image load.
        addView(
            cover(context, scope, palette, news.coverUrl, 360),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 270)
            )
        )

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 20))

                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        // The category label is uppercased before display. If it is blank,
                        // statusTag falls back to its default text.
                        addView(
                            statusTag(context, palette, news.categoryLabel.uppercase(), active = true),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                dp(context, 23)
                            ).apply { rightMargin = dp(context, 8) }
                        )
                        // Only the exact lowercase string "active" counts as active. Any other
                        // status, including a blank or differently cased one, shows the completed
                        // tag with inactive colours.
                        addView(
                            statusTag(
                                context,
                                palette,
                                if (news.status == "active") "АКТУАЛЬНО" else "ЗАВЕРШЕНО",
                                active = news.status == "active"
                            ),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                dp(context, 23)
                            )
                        )
                    },
                    lpMatchWrap(context, bottom = 13)
                )

                addView(title(context, news.title, 23f, palette.textMainColor), lpMatchWrap(context))
                if (news.subtitle.isNotBlank()) {
                    addView(
                        body(context, news.subtitle, 14f, palette.news.accentText),
                        lpMatchWrap(context, top = 8)
                    )
                }
                if (news.shortDescription.isNotBlank()) {
                    addView(
                        body(context, news.shortDescription, 14f, palette.news.bodyText),
                        lpMatchWrap(context, top = 13)
                    )
                }

                // Link buttons always appear in a fixed order: discussion, broadcast, results. A
                // button is added only for a non-blank URL. The discussion button calls
                // onOpenDiscussion without passing its URL, while the other two pass their URL to
                // onOpenUrl.
                val links = buildList<Pair<String, () -> Unit>> {
                    if (news.discussionUrl.isNotBlank()) add("ОБСУЖДЕНИЕ" to onOpenDiscussion)
                    if (news.broadcastUrl.isNotBlank()) add("ЭФИР" to { onOpenUrl(news.broadcastUrl) })
                    if (news.resultsUrl.isNotBlank()) add("РЕЗУЛЬТАТЫ" to { onOpenUrl(news.resultsUrl) })
                }
                if (links.isNotEmpty()) {
                    addView(
                        HorizontalScrollView(context).apply {
                            isHorizontalScrollBarEnabled = false
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    links.forEachIndexed { index, (value, onClick) ->
                                        addView(
                                            action(context, palette, value, onClick),
                                            LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                dp(context, 38)
                                            ).apply {
                                                // Only buttons after the first get an 8dp left gap,
                                                // so the first lines up with the text above it.
                                                if (index > 0) leftMargin = dp(context, 8)
                                            }
                                        )
                                    }
                                }
                            )
                        },
                        lpMatchWrap(context, top = 16)
                    )
                }

                // The order of these calls is the on-screen order. Each helper returns early on a
                // blank value, so missing fields leave no divider, heading or empty box.
                addSection(context, palette, this, "О КОНКУРСЕ", news.fullDescription)
                addRequirement(context, palette, this, "ПРИНИМАЕМЫЕ ЖАНРЫ", news.acceptedGenres, false)
                // Rejected genres are the only requirement drawn with the danger colours.
                addRequirement(context, palette, this, "НЕ ПРИНИМАЮТСЯ", news.rejectedGenres, true)
                addRequirement(context, palette, this, "ЯЗЫК ТЕКСТА", news.lyricsLanguage, false)
                addRequirement(context, palette, this, "ТЕМАТИКА ТЕКСТА", news.lyricsTheme, false)
                addRequirement(context, palette, this, "ХРОНОМЕТРАЖ", news.durationText, false)
                addRequirement(context, palette, this, "ГОЛОСОВАНИЕ", news.votingRules, false)

                // The schedule block appears only when there is at least one item. It starts with
                // the same divider and heading pattern as addSection.
                if (news.schedule.isNotEmpty()) {
                    addView(sectionDivider(context, palette), lpMatchWrap(context, top = 20, bottom = 18))
                    addView(label(context, palette, "РАСПИСАНИЕ"), lpMatchWrap(context, bottom = 12))
                    // Each row gets a 9dp gap below it except the last, which gets 0, so no space
                    // trails after the final row. With three items the gaps are 9, 9 and 0.
                    news.schedule.forEachIndexed { index, item ->
                        addView(
                            scheduleRow(context, palette, item),
                            lpMatchWrap(
                                context,
                                bottom = if (index == news.schedule.lastIndex) 0 else 9
                            )
                        )
                    }
                }

                if (news.rules.isNotBlank()) {
                    addView(sectionDivider(context, palette), lpMatchWrap(context, top = 20, bottom = 18))
                    addView(label(context, palette, "ПРАВИЛА"), lpMatchWrap(context, bottom = 10))
                    // Rules use 4dp extra line spacing, overriding the 3dp that body sets, to
                    // match the long texts built by addSection.
                    val rulesText = body(context, news.rules, 13.5f, palette.news.longBodyText).apply {
                        setLineSpacing(dp(context, 4).toFloat(), 1.0f)
                    }
                    // Long rules start collapsed to 12 lines with a toggle below
                    val collapsible = news.rules.length > 900 || news.rules.count { it == '\n' } > 12
                    if (collapsible) {
                        rulesText.maxLines = 12
                    }
                    addView(rulesText, lpMatchWrap(context))
                    if (collapsible) {
                        // The flag lives only in this click listener's closure. It starts false
                        // every time the card is built, so a rebuilt card shows the rules
                        // collapsed again.
                        var expanded = false
                        addView(
                            TextView(context).apply {
                                text = "ПОКАЗАТЬ ПОЛНОСТЬЮ"
                                textSize = 11f
                                typeface = Typeface.DEFAULT_BOLD
                                setTextColor(palette.news.accentText)
                                includeFontPadding = false
                                setPadding(0, dp(context, 11), 0, dp(context, 3))
                                setOnClickListener {
                                    expanded = !expanded
                                    // Int.MAX_VALUE removes the line limit when expanded.
                                    // Collapsing restores the same 12 lines the text starts with.
                                    rulesText.maxLines = if (expanded) Int.MAX_VALUE else 12
                                    text = if (expanded) "СВЕРНУТЬ" else "ПОКАЗАТЬ ПОЛНОСТЬЮ"
                                }
                            },
                            lpMatchWrap(context)
                        )
                    }
                }
            },
            lpMatchWrap(context)
        )

        // The margins match those of the other list items: 14dp on each side and 14dp below.
        if (outerMargins) layoutParams = itemMargins(context, horizontal = 14, bottom = 14)
    }

    /**
     * Adds a divider, a heading and a long body text to parent, in that order. It adds nothing
     * when value is blank.
     */
    private fun addSection(
        context: Context,
        palette: Palette,
        parent: LinearLayout,
        heading: String,
        value: String
    ) {
        if (value.isBlank()) return
        parent.addView(sectionDivider(context, palette), lpMatchWrap(context, top = 20, bottom = 18))
        parent.addView(label(context, palette, heading), lpMatchWrap(context, bottom = 10))
        parent.addView(
            body(context, value, 13.5f, palette.news.longBodyText).apply {
                setLineSpacing(dp(context, 4).toFloat(), 1.0f)
            },
            lpMatchWrap(context)
        )
    }

    /**
     * Adds a boxed heading and value to parent with a 10dp top gap, or adds nothing when value is
     * blank. The danger flag switches the fill, border and heading colours to the danger set.
     */
    private fun addRequirement(
        context: Context,
        palette: Palette,
        parent: LinearLayout,
        heading: String,
        value: String,
        danger: Boolean
    ) {
        if (value.isBlank()) return
        parent.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 12))
                background = box(
                    if (danger) palette.news.dangerSurface else palette.news.raisedSurface,
                    if (danger) palette.news.dangerBorder else palette.news.border,
                    strokeWidth = 1
                )
                addView(
                    TextView(context).apply {
                        text = heading
                        textSize = 10f
                        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                        letterSpacing = 0.08f
                        setTextColor(if (danger) palette.news.dangerText else palette.news.accentText)
                        includeFontPadding = false
                    },
                    lpMatchWrap(context, bottom = 7)
                )
                addView(
                    body(context, value, 13f, palette.textMainColor),
                    lpMatchWrap(context)
                )
            },
            lpMatchWrap(context, top = 10)
        )
    }

    /**
     * Builds one schedule entry. The date line is shown only when it is non-blank, while the title
     * is always added, even if it is empty. The description is optional.
     */
    private fun scheduleRow(
        context: Context,
        palette: Palette,
        item: ChatNewsApiClient.ScheduleItem
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 12))
        background = box(palette.news.raisedSurface, palette.news.border, strokeWidth = 1)
        if (item.dateText.isNotBlank()) {
            addView(
                TextView(context).apply {
                    text = item.dateText
                    textSize = 11.5f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(palette.news.accentText)
                    includeFontPadding = false
                },
                lpMatchWrap(context, bottom = 6)
            )
        }
        addView(title(context, item.title, 14.5f, palette.textMainColor), lpMatchWrap(context))
        if (item.description.isNotBlank()) {
            addView(
                body(context, item.description, 12.5f, palette.textMutedColor),
                lpMatchWrap(context, top = 6)
            )
        }
    }

    /**
     * Shared body of the loading and empty cards: a 16sp title over a 13sp muted text, with 18dp
     * padding on all sides.
     */
    private fun stateCard(
        context: Context,
        palette: Palette,
        titleText: String,
        bodyText: String
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18))
        background = box(palette.news.surface, palette.news.border, strokeWidth = 1)
        addView(title(context, titleText, 16f, palette.textMainColor), lpMatchWrap(context))
        addView(
            body(context, bodyText, 13f, palette.textMutedColor),
            lpMatchWrap(context, top = 8)
        )
        layoutParams = itemMargins(context, horizontal = 14, bottom = 14)
    }

    /**
     * Builds a frame with a placeholder letter and, if url is non-blank, an image view stacked
     * above it. Callers set the size through the layout params they pass. targetDp is handed on to
     * ImageLoader with the url.
     */
    private fun cover(
        context: Context,
        scope: CoroutineScope,
        palette: Palette,
        url: String,
        targetDp: Int
    ): View = FrameLayout(context).apply {
        background = box(palette.news.placeholderSurface, palette.news.border, 0)
        // With the box drawable as background, the outline follows the view bounds, so the cropped
        // image is clipped to the frame.
        clipToOutline = true
        val placeholder = TextView(context).apply {
            text = "G"
            textSize = 38f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(palette.news.placeholderText)
        }
        // -1 is MATCH_PARENT. The placeholder is added first, so the image view added later draws
        // on top of it.
        addView(placeholder, FrameLayout.LayoutParams(-1, -1))
        // A blank url starts no load and adds no image view, so the placeholder stays as the final
        // look.
        if (url.isNotBlank()) {
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "Обложка события"
            }
            addView(image, FrameLayout.LayoutParams(-1, -1))
            // The trailing lambda hides the placeholder. When, and whether, it runs depends on
            // ImageLoader.loadRounded.
            ImageLoader.loadRounded(context, scope, url, image, 0, targetDp) {
                placeholder.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a small tag that callers size to 23dp tall. The active flag picks the positive colour
     * set instead of the inactive one, and the tag has no border because the stroke width is 0.
     */
    private fun statusTag(
        context: Context,
        palette: Palette,
        value: String,
        active: Boolean
    ): TextView = TextView(context).apply {
        // A blank value falls back to a default label, so the tag never renders empty.
        text = value.ifBlank { "СОБЫТИЕ" }
        textSize = 9.5f
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
        includeFontPadding = false
        setPadding(dp(context, 9), 0, dp(context, 9), 0)
        setTextColor(if (active) palette.news.positiveText else palette.news.inactiveTagText)
        background = box(
            if (active) palette.news.positiveSurface else palette.news.inactiveTagSurface,
            0,
            0
        )
    }

    /**
     * Builds a bordered, clickable text button. Its height comes from the layout params callers
     * pass (36dp or 38dp here), so it has only horizontal padding.
     */
    private fun action(
        context: Context,
        palette: Palette,
        value: String,
        onClick: () -> Unit
    ): TextView = TextView(context).apply {
        text = value
        textSize = 10.5f
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        letterSpacing = 0.07f
        gravity = Gravity.CENTER
        setPadding(dp(context, 13), 0, dp(context, 13), 0)
        setTextColor(palette.news.actionText)
        background = box(palette.news.actionSurface, palette.news.actionBorder, strokeWidth = 1)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * Builds a small, widely letter-spaced accent heading used above sections and cards.
     */
    private fun label(context: Context, palette: Palette, value: String): TextView =
        TextView(context).apply {
            text = value
            textSize = 10.5f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            letterSpacing = 0.12f
            setTextColor(palette.news.accentText)
            includeFontPadding = false
        }

    /**
     * Builds bold black-weight text in the caller's size and colour. Unlike body, it adds no extra
     * line spacing.
     */
    private fun title(context: Context, value: String, size: Float, color: Int): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            setTextColor(color)
            includeFontPadding = false
        }

    /**
     * Builds regular-weight text with 3dp of extra line spacing. Callers that want looser text
     * call setLineSpacing again afterwards.
     */
    private fun body(context: Context, value: String, size: Float, color: Int): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            setLineSpacing(dp(context, 3).toFloat(), 1.0f)
        }

    private fun sectionDivider(context: Context, palette: Palette): View =
        View(context).apply {
            setBackgroundColor(palette.news.border)
            layoutParams = LinearLayout.LayoutParams(-1, dp(context, 1))
        }

    /**
     * Every background here has square corners. A strokeWidth of 0 or less skips the border
     * entirely.
     */
    private fun box(color: Int, strokeColor: Int, strokeWidth: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = 0f
            // The stroke width goes to setStroke without dp conversion, so a width of 1 is one
            // physical pixel on any screen density.
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The margins are given in dp and converted here,
     * and both default to 0.
     */
    private fun lpMatchWrap(
        context: Context,
        top: Int = 0,
        bottom: Int = 0
    ): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = dp(context, top)
        bottomMargin = dp(context, bottom)
    }

    /**
     * Returns RecyclerView.LayoutParams, so the views that receive them are meant to be direct
     * items of a RecyclerView. The horizontal value is applied to both the left and right margins.
     */
    private fun itemMargins(
        context: Context,
        horizontal: Int,
        top: Int = 0,
        bottom: Int = 0
    ): RecyclerView.LayoutParams = RecyclerView.LayoutParams(-1, -2).apply {
        leftMargin = dp(context, horizontal)
        rightMargin = dp(context, horizontal)
        topMargin = dp(context, top)
        bottomMargin = dp(context, bottom)
    }

    /**
     * The result is truncated rather than rounded. At density 2.75, 14dp gives 38.5, which becomes
     * 38 pixels, and 0 always gives 0.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
