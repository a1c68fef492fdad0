/*
 * Builds Android view trees for chat poll bubbles entirely in code. renderPollCard stacks the
 * question, badges, options and footer into one card, and it picks a tappable voting list or a
 * read-only results list from the poll's hasVoted and isClosed flags. User actions never change
 * the poll here. They only go out through the onVote, onRetract and onClose callbacks, so the
 * caller has to render a new card from fresh poll data to show the new state.
 * renderPollFallbackCard draws a placeholder inside the same frame, and all shapes and sizes come
 * from the shared drawable and dp helpers at the end.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Holds only constant colors. Each render call creates its own views and listener state, so a
 * selection made on one card never reaches another card.
 */
object ChatPollCardUiController {

    // Цвета карточки опроса
    private const val COLOR_CARD_BG = -15459286 // #141C2A
    private const val COLOR_OPTION_BG = -14800581 // #1E293B
    private const val COLOR_CARD_STROKE = -14800581 // #1E293B
    private const val COLOR_OPTION_STROKE = -14011064 // #2A3548
    private const val COLOR_TEXT_PRIMARY = -722949 // #F4F7FB
    private const val COLOR_TEXT_SECONDARY = -7035976 // #94A3B8
    private const val COLOR_TEXT_MUTED = -10193781 // #64748B
    private const val COLOR_ACCENT = -14326805 // #2563EB
    private const val COLOR_ACCENT_TEXT = -10443270 // #60A5FA
    private const val COLOR_SUCCESS = -15681151 // #10B981
    private const val COLOR_DANGER = -1096636 // #EF4444

    /**
     * Форматирует количество голосов с корректными русскими окончаниями.
     */
    fun formatVotesCount(count: Int): String {
        // A zero or negative count returns a phrase with no number in it, so an empty poll never
        // shows "0 голосов".
        if (count <= 0) return "Нет голосов"
        val n = count
        // Only the last two digits decide the noun. For 112, lastTwoDigits is 12 and lastDigit is
        // 2. For 21, they are 21 and 1.
        val lastTwoDigits = n % 100
        val lastDigit = n % 10

        // The order of the branches matters. The 11..19 check must come first so that 11-14 get
        // "голосов". Examples: 1 and 21 give "голос", 3 and 104 give "голоса", 12 and 112 give
        // "голосов", 25 gives "голосов".
        val noun = when {
            lastTwoDigits in 11..19 -> "голосов"
            lastDigit == 1 -> "голос"
            lastDigit in 2..4 -> "голоса"
            else -> "голосов"
        }
        return "$count $noun"
    }

    /**
     * Проверяет, имеет ли текущий пользователь право завершить/закрыть опрос.
     */
    fun isUserAllowedToClose(poll: ChatNativeApiClient.Poll, currentUserId: Long, canManage: Boolean): Boolean {
        // A closed poll never offers closing again, not even when canManage is true.
        if (poll.isClosed) return false
        // A currentUserId of 0 or below never counts as the creator, even if creatorUserId holds
        // the same value. Otherwise, either being the creator or having canManage is enough.
        return (currentUserId > 0 && poll.creatorUserId == currentUserId) || canManage
    }

    /**
     * Динамически генерирует нативный интерактивный пузырь опроса.
     */
    fun renderPollCard(
        context: Context,
        poll: ChatNativeApiClient.Poll,
        currentUserId: Long,
        canManage: Boolean,
        maxBubbleWidthPx: Int,
        onVote: (pollId: Long, optionIds: List<Int>) -> Unit,
        onRetract: (pollId: Long) -> Unit,
        onClose: (pollId: Long) -> Unit
    ): View {
        // minimumWidth only sets a lower bound, so the card is at least maxBubbleWidthPx wide and
        // can grow wider with content.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            minimumWidth = maxBubbleWidthPx
            background = roundedDrawable(COLOR_CARD_BG, dp(context, 12), COLOR_CARD_STROKE, dp(context, 1))
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            isClickable = true
            isFocusable = true
            // The empty listener makes the card consume taps. Touches on gaps between options are
            // handled here and do not fall through to views under or around the card.
            setOnClickListener { /* поглощаем клик по карточке */ }
        }

        // 1. Вопрос
        val questionTv = TextView(context).apply {
            text = poll.question
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(COLOR_TEXT_PRIMARY)
            includeFontPadding = false
        }
        // The 6dp bottom margin separates the question from the badge row.
        container.addView(questionTv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(context, 6)
        })

        // 2. Бейджи (Анонимность и множественность)
        val badgesLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Exactly one privacy badge is always shown first. Every later badge gets a 6dp left
        // margin, so only the first one sits flush left.
        val anonText = if (poll.isAnonymous) "Анонимный опрос" else "Публичный опрос"
        badgesLayout.addView(createBadge(context, anonText, COLOR_OPTION_BG, COLOR_TEXT_SECONDARY))
        if (poll.allowsMultipleAnswers) {
            val multipleBadge = createBadge(context, "Несколько ответов", COLOR_OPTION_BG, COLOR_ACCENT_TEXT)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.leftMargin = dp(context, 6)
            badgesLayout.addView(multipleBadge, lp)
        }
        // The closed badge is added independently of the multiple-answers badge, so a closed
        // multi-answer poll shows all three badges.
        if (poll.isClosed) {
            val closedBadge = createBadge(context, "Опрос завершён", COLOR_OPTION_BG, COLOR_DANGER)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.leftMargin = dp(context, 6)
            badgesLayout.addView(closedBadge, lp)
        }
        container.addView(badgesLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(context, 10)
        })

        // 3. Опции опроса
        val hasVoted = poll.hasVoted
        val isClosed = poll.isClosed

        // Voting mode is used only when the user has not voted and the poll is open. A closed poll
        // shows results even to a user who never voted. The options are added here, before the
        // footer, so they sit between the badges and the summary.
        if (!hasVoted && !isClosed) {
            // Режим голосования
            renderVotingOptions(context, container, poll, onVote)
        } else {
            // Режим результатов
            renderResultOptions(context, container, poll)
        }

        // 4. Подвал (Резюме и кнопки управления)
        val footerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(context, 8), 0, 0)
        }

        // totalVoters is used when it is positive, and otherwise totalVotes is used. For example,
        // totalVoters 0 with totalVotes 7 shows "7 голосов", and both at 0 shows "Нет голосов".
        val totalVoters = if (poll.totalVoters > 0) poll.totalVoters else poll.totalVotes
        // Closed polls get a status prefix, giving for example "Опрос завершён • 5 голосов". Open
        // polls show the count alone.
        val totalSuffix = if (isClosed) "Опрос завершён • ${formatVotesCount(totalVoters)}" else formatVotesCount(totalVoters)

        val summaryLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val summaryTv = TextView(context).apply {
            text = totalSuffix
            textSize = 12f
            setTextColor(COLOR_TEXT_SECONDARY)
            includeFontPadding = false
        }
        // Width 0 with weight 1 makes the summary text take all the horizontal space in its row.
        summaryLayout.addView(summaryTv, LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ))
        footerLayout.addView(summaryLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Closing depends on the poll being open plus creator or manager rights. Retracting
        // depends only on having voted in an open poll. A user can therefore get either button,
        // both, or neither.
        val allowClose = isUserAllowedToClose(poll, currentUserId, canManage)
        val canRetract = hasVoted && !isClosed

        // Кнопки управления в подвале (отозвать голос / закрыть)
        if (canRetract || allowClose) {
            // The action row is created only when at least one button applies. END gravity pushes
            // the buttons to the right side of the footer.
            val actionsLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }

            if (canRetract) {
                val retractBtn = TextView(context).apply {
                    text = "Отозвать голос"
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(COLOR_ACCENT_TEXT)
                    setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
                    // The pill ripple background uses the card color as its fill, so the button
                    // blends into the card until it is pressed.
                    background = roundRippleDrawable(COLOR_CARD_BG)
                    isClickable = true
                    isFocusable = true
                    // Only the poll id is passed on. The card keeps showing results until the
                    // caller replaces it.
                    setOnClickListener {
                        onRetract(poll.id)
                    }
                }
                actionsLayout.addView(retractBtn, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }

            if (allowClose) {
                val closeBtn = TextView(context).apply {
                    text = "Завершить опрос"
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(COLOR_DANGER)
                    setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
                    background = roundRippleDrawable(COLOR_CARD_BG)
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        onClose(poll.id)
                    }
                }
                val closeLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // The 8dp gap is added only when a retract button comes before the close button. A
                // lone close button sits flush at the end.
                if (canRetract) {
                    closeLp.leftMargin = dp(context, 8)
                }
                actionsLayout.addView(closeBtn, closeLp)
            }
            footerLayout.addView(actionsLayout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(context, 6)
            })
        }

        // The footer is added last, so it is always the bottom child of the card.
        container.addView(footerLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        return container
    }

    /**
     * Отрисовывает варианты ответов в режиме выбора (голосования).
     */
    private fun renderVotingOptions(
        context: Context,
        container: LinearLayout,
        poll: ChatNativeApiClient.Poll,
        onVote: (pollId: Long, optionIds: List<Int>) -> Unit
    ) {
        // All option rows go into this vertical wrapper, which is then appended to the card as one
        // child.
        val optionsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // In single-choice mode there is no confirm step. A tap on a row submits right away.
        if (!poll.allowsMultipleAnswers) {
            // Одиночный выбор — по тапу на вариант вызываем колбэк голосования
            for (option in poll.options) {
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = roundedRippleDrawable(COLOR_OPTION_BG, COLOR_OPTION_STROKE, dp(context, 8), dp(context, 1))
                    setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        // Each listener captures its own option from the loop, so a tap always
                        // sends a one-element list with that row's id.
                        onVote(poll.id, listOf(option.id))
                    }
                }
                // Иконка радиокнопки
                val radio = View(context).apply {
                    // A fill of 0 is fully transparent, so only the 2dp accent stroke shows, drawn
                    // as a rounded outline on the 18dp square.
                    background = roundedDrawable(0, dp(context, 10), COLOR_ACCENT, dp(context, 2))
                }
                row.addView(radio, LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)).apply {
                    rightMargin = dp(context, 10)
                })

                val optTv = TextView(context).apply {
                    text = option.text
                    textSize = 13.5f
                    setTextColor(COLOR_TEXT_PRIMARY)
                    includeFontPadding = false
                }
                // Width 0 with weight 1 lets the option text fill the space left after the radio
                // icon, and long text wraps instead of pushing the row wider.
                row.addView(optTv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                optionsLayout.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(context, 6)
                })
            }
        } else {
            // Множественный выбор (с кнопкой "Проголосовать")
            val selectedOptions = mutableSetOf<Int>()
            val optionCheckboxsMap = mutableMapOf<Int, TextView>()

            // The vote button is built before the rows because every row listener updates it.
            // selectedOptions, declared above, exists only in these closures, so the selection is
            // lost whenever the card is rebuilt.
            val votingBtnTv = TextView(context).apply {
                text = "Проголосовать"
                textSize = 13.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                // The button starts disabled, and a disabled view does not deliver clicks. It is
                // enabled only after the first option is ticked.
                isEnabled = false
                setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
                // The initial look is set to match the disabled state, so the button looks
                // inactive before any tap.
                updateVoteButtonVisual(this, false, context)
            }

            for (option in poll.options) {
                val itemRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = roundedRippleDrawable(COLOR_OPTION_BG, COLOR_OPTION_STROKE, dp(context, 8), dp(context, 1))
                    setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
                    isClickable = true
                    isFocusable = true
                }

                // Визуальный чекбокс
                val checkbox = TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 11f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    // Every checkbox starts empty. Its white text color, set above, is what makes
                    // the check mark visible on the accent fill.
                    updateCheckboxVisual(this, false, context)
                }
                optionCheckboxsMap[option.id] = checkbox
                itemRow.addView(checkbox, LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)).apply {
                    rightMargin = dp(context, 10)
                })

                val optText = TextView(context).apply {
                    text = option.text
                    textSize = 13.5f
                    setTextColor(COLOR_TEXT_PRIMARY)
                    includeFontPadding = false
                }
                itemRow.addView(optText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                // Each tap toggles the option in or out of the set and then updates the button's
                // enabled state and look. For example: tap A gives {A} and enables the button, tap
                // B gives {A,B}, tap A again gives {B}, and tap B again gives {} and disables it.
                itemRow.setOnClickListener {
                    if (selectedOptions.contains(option.id)) {
                        selectedOptions.remove(option.id)
                        updateCheckboxVisual(checkbox, false, context)
                    } else {
                        selectedOptions.add(option.id)
                        updateCheckboxVisual(checkbox, true, context)
                    }
                    val isActive = selectedOptions.isNotEmpty()
                    // Enabling the view and restyling it are two separate steps.
                    // updateVoteButtonVisual only changes colors and never touches isEnabled.
                    votingBtnTv.isEnabled = isActive
                    updateVoteButtonVisual(votingBtnTv, isActive, context)
                }

                optionsLayout.addView(itemRow, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(context, 6)
                })
            }

            votingBtnTv.setOnClickListener {
                if (selectedOptions.isNotEmpty()) {
                    // mutableSetOf keeps insertion order, so the ids are sent in the order they
                    // were ticked. The emptiness check is a second guard on top of the disabled
                    // state.
                    onVote(poll.id, selectedOptions.toList())
                }
            }
            // The vote button is added after all option rows, so it always appears below the list.
            optionsLayout.addView(votingBtnTv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(context, 4)
                bottomMargin = dp(context, 4)
            })
        }
        container.addView(optionsLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Отрисовывает варианты ответов в нативном режиме результатов (прогресс-бары).
     */
    private fun renderResultOptions(
        context: Context,
        container: LinearLayout,
        poll: ChatNativeApiClient.Poll
    ) {
        val optionsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        for (option in poll.options) {
            // An option counts as the user's choice if either option.isVoted or poll.myVotes says
            // so. Either source alone is enough.
            val hasVotedOnThisOption = option.isVoted || poll.myVotes.contains(option.id)

            val itemRow = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Only the stroke changes for the user's choice. It becomes the accent color while
                // the fill stays the same as other rows.
                background = roundedDrawable(
                    COLOR_OPTION_BG,
                    dp(context, 8),
                    if (hasVotedOnThisOption) COLOR_ACCENT else COLOR_OPTION_STROKE,
                    dp(context, 1)
                )
                setPadding(dp(context, 9), dp(context, 9), dp(context, 9), dp(context, 9))
            }

            // Верхняя строка: текст варианта и процент
            val topRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val infoLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // The check-mark prefix is added only for chosen options. Other titles start flush
            // left.
            if (hasVotedOnThisOption) {
                val checkTv = TextView(context).apply {
                    text = "✓ "
                    textSize = 13.5f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(COLOR_ACCENT_TEXT)
                    includeFontPadding = false
                }
                infoLayout.addView(checkTv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }

            val optTitle = TextView(context).apply {
                text = option.text
                textSize = 13.5f
                typeface = if (hasVotedOnThisOption) Typeface.create("sans-serif-medium", Typeface.BOLD) else Typeface.create("sans-serif", Typeface.NORMAL)
                setTextColor(COLOR_TEXT_PRIMARY)
                includeFontPadding = false
            }
            infoLayout.addView(optTitle, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // The title group takes the flexible width, so the percentage stays pinned at the
            // right edge of the top row.
            topRow.addView(infoLayout, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val percentTv = TextView(context).apply {
                // The label shows option.percent exactly as it is given. Only the bar below clamps
                // the value.
                text = "${option.percent}%"
                textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(if (hasVotedOnThisOption) COLOR_ACCENT_TEXT else COLOR_TEXT_SECONDARY)
                includeFontPadding = false
            }
            topRow.addView(percentTv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = dp(context, 8)
            })
            itemRow.addView(topRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            // Полоса прогресса из двух View с весами
            val progressContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // The container's own background draws the empty track. The filled segment is
                // drawn on top of it.
                background = roundedDrawable(0xFF0B0F19.toInt(), dp(context, 3), 0, 0)
            }

            val filledBar = View(context).apply {
                background = roundedDrawable(
                    if (hasVotedOnThisOption) COLOR_ACCENT else 0xFF38BDF8.toInt(),
                    dp(context, 3),
                    0, 0
                )
            }
            // Заполняем пропорционально проценту голосов
            val safePercent = option.percent.coerceIn(0, 100)
            // The two segments share the width by weight out of 100. For example, 30% gives
            // weights 30 and 70, so the fill covers 30% of the track. At 0 the fill is left out,
            // and at 100 the remainder is left out. Each segment is 6dp tall, and that sets the
            // height of the bar.
            if (safePercent > 0) {
                progressContainer.addView(filledBar, LinearLayout.LayoutParams(
                    0,
                    dp(context, 6),
                    safePercent.toFloat()
                ))
            }

            // The remainder has no background, so the container's track color shows through it.
            val remainingBar = View(context) // пустой остаток
            if (safePercent < 100) {
                progressContainer.addView(remainingBar, LinearLayout.LayoutParams(
                    0,
                    dp(context, 6),
                    (100 - safePercent).toFloat()
                ))
            }

            itemRow.addView(progressContainer, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(context, 6)
            })

            val votersTv = TextView(context).apply {
                // The per-option count uses the same wording rules, so an option with no votes
                // reads "Нет голосов".
                text = formatVotesCount(option.votesCount)
                textSize = 11f
                setTextColor(COLOR_TEXT_MUTED)
                includeFontPadding = false
            }
            itemRow.addView(votersTv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(context, 4)
            })

            optionsLayout.addView(itemRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(context, 6)
            })
        }
        container.addView(optionsLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Отрисовывает fallback карточку опроса, пока варианты ответов не загружены.
     */
    fun renderPollFallbackCard(
        context: Context,
        question: String,
        maxBubbleWidthPx: Int
    ): View {
        // This card uses the same frame, padding, minimum width and click-absorbing behavior as
        // the full poll card.
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            minimumWidth = maxBubbleWidthPx
            background = roundedDrawable(COLOR_CARD_BG, dp(context, 12), COLOR_CARD_STROKE, dp(context, 1))
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            isClickable = true
            isFocusable = true
            setOnClickListener { /* поглощаем клик по карточке */ }
        }

        val questionTv = TextView(context).apply {
            // A blank or whitespace-only question falls back to the word "Опрос".
            text = question.ifBlank { "Опрос" }
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(COLOR_TEXT_PRIMARY)
            includeFontPadding = false
        }
        card.addView(questionTv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(context, 6)
        })

        // Бейдж "Опрос"
        val badgeLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The single badge here stands in for the privacy and answer-mode badges, which need poll
        // data that this method does not receive.
        val ageBadge = createBadge(context, "📊 Опрос", COLOR_OPTION_BG, COLOR_ACCENT_TEXT)
        badgeLayout.addView(ageBadge)
        card.addView(badgeLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(context, 8)
        })

        // Заглушка варианта с подсказкой о загрузке
        val optionLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The placeholder row has no ripple and is not clickable, so taps on it are absorbed
            // by the card.
            background = roundedDrawable(COLOR_OPTION_BG, dp(context, 8), COLOR_OPTION_STROKE, dp(context, 1))
            setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
        }
        val stubTv = TextView(context).apply {
            text = "Загрузка вариантов опроса..."
            textSize = 13f
            setTextColor(COLOR_TEXT_SECONDARY)
            includeFontPadding = false
        }
        optionLayout.addView(stubTv, LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ))
        card.addView(optionLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        return card
    }

    // --- Вспомогательные методы ---

    private fun createBadge(context: Context, text: String, bgColor: Int, textColor: Int): TextView {
        // Badges stay on one line and are cut with an ellipsis at the end, so long text never
        // wraps the badge row.
        return TextView(context).apply {
            this.text = text
            textSize = 11f
            setTextColor(textColor)
            includeFontPadding = false
            setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2))
            // The 1dp stroke is always COLOR_OPTION_STROKE. Only the fill and text color vary
            // between callers.
            background = roundedDrawable(bgColor, dp(context, 4), COLOR_OPTION_STROKE, dp(context, 1))
            maxLines = 1
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Only changes colors and background. Callers must set isEnabled themselves, as the row
     * listener does right before calling this.
     */
    private fun updateVoteButtonVisual(button: TextView, isActive: Boolean, context: Context) {
        if (isActive) {
            button.setTextColor(COLOR_TEXT_PRIMARY)
            button.background = roundedDrawable(COLOR_ACCENT, dp(context, 8), 0, 0)
        } else {
            button.setTextColor(COLOR_TEXT_MUTED)
            button.background = roundedDrawable(COLOR_OPTION_BG, dp(context, 8), COLOR_OPTION_STROKE, dp(context, 1))
        }
    }

    /**
     * Unchecked means empty text with a transparent fill and a muted 1dp border. Checked means a
     * "✓" on a solid accent fill with no border.
     */
    private fun updateCheckboxVisual(checkbox: TextView, checked: Boolean, context: Context) {
        if (checked) {
            checkbox.text = "✓"
            checkbox.background = roundedDrawable(COLOR_ACCENT, dp(context, 4), 0, 0)
        } else {
            checkbox.text = ""
            checkbox.background = roundedDrawable(0, dp(context, 4), COLOR_TEXT_MUTED, dp(context, 1))
        }
    }

    /**
     * A fill of 0 gives a fully transparent body. The stroke is applied only when its width is
     * above 0, so with width 0 the strokeColor argument has no effect.
     */
    private fun roundedDrawable(
        fillColor: Int,
        radiusPx: Int,
        strokeColor: Int,
        strokeWidthPx: Int = 0
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx.toFloat()
            setColor(fillColor)
            if (strokeWidthPx > 0) {
                setStroke(strokeWidthPx, strokeColor)
            }
        }
    }

    /**
     * The mask has the same corner radius as the base, so the press ripple stays inside the
     * rounded row. Only the mask's shape matters here, not its color.
     */
    private fun roundedRippleDrawable(
        fillColor: Int,
        strokeColor: Int,
        radiusPx: Int,
        strokeWidthPx: Int
    ): RippleDrawable {
        val base = roundedDrawable(fillColor, radiusPx, strokeColor, strokeWidthPx)
        val mask = roundedDrawable(0xFFFFFFFF.toInt(), radiusPx, 0, 0)
        return RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), base, mask)
    }

    /**
     * A fixed 100px corner radius rounds short buttons into pills at any density. There is no
     * stroke, unlike roundedRippleDrawable.
     */
    private fun roundRippleDrawable(fillColor: Int): RippleDrawable {
        val base = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 100f
            setColor(fillColor)
        }
        val mask = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 100f
            setColor(0xFFFFFFFF.toInt())
        }
        return RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), base, mask)
    }

    /**
     * Multiplies by screen density and truncates toward zero. For example, 12 at density 2.75
     * gives 33. At density 0.75, 1 becomes 0, and roundedDrawable then draws no stroke at all.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
