/*
 * Shows a bottom sheet that loads the current user's recent activity items, lists them, and lets
 * the user clear them. show builds the dialog with header, divider and a body that first holds a
 * spinner. It then launches one coroutine to fetch up to 100 items, and showItems or showMessage
 * replaces the spinner with the result. The caller's isRequestCurrent is checked after every
 * suspension and again on confirm and item tap, so a stale sheet closes or stays silent.
 * onItemsLoaded reports the list and count after a successful load or clear. The private adapter
 * binds each item into a card whose labels come from the item's type, room fields and timestamp.
 */
package ru.ralmeno.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.max

object ActivityCenterSheet {
    fun show(
        context: Context,
        scope: CoroutineScope,
        palette: ChatThemePalette,
        isRequestCurrent: () -> Boolean,
        loadAvatar: (String, ImageView, TextView) -> Unit,
        onItemClick: (ActivityCenterItem) -> Unit,
        onItemsLoaded: (List<ActivityCenterItem>, Int?) -> Unit,
    ) {
        // With no cached user the sheet is never shown. The id is captured once, so the load and
        // any later clear both target the user who was signed in when the sheet opened.
        val snapshotUserId = ApiClient.cachedUser()?.id ?: return
        val dialog = Dialog(context)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            background = gradient(
                palette.drawerHeaderTop,
                palette.drawerBottomBottom,
                dp(context, 22),
                palette.drawerHeaderStroke,
                dp(context, 1),
            )
        }

        // The clear button starts disabled and is only enabled once a successful load returns at
        // least one item.
        val header = header(context, dialog, palette)
        root.addView(header.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 58)))
        setClearEnabled(header.clearButton, false)

        val divider = View(context).apply {
            setBackgroundColor(palette.drawerHeaderStroke)
        }
        root.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)))

        val body = FrameLayout(context)
        val progress = ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(palette.accentSoft)
        }
        body.addView(progress, FrameLayout.LayoutParams(dp(context, 34), dp(context, 34), Gravity.CENTER))
        // A height of 0 with weight 1 lets the body take all space left under the fixed 58dp
        // header and the 1dp divider.
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                // A lighter dim is used over light palettes so the screen behind is not darkened
                // too much.
                dimAmount = if (palette.isLight) 0.22f else 0.48f
            }
            setGravity(Gravity.BOTTOM)
        }
        dialog.show()
        // The size is applied after show(), when the window has been created. The height is 78% of
        // the screen, for example 2400 px gives 1872 px.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.78f).toInt(),
        )
        // Only the load job is tracked and cancelled on dismiss. A clear request already launched
        // keeps running after dismissal, which is why its result path checks dialog.isShowing
        // before touching views.
        var loadJob: Job? = null
        var clearInFlight = false
        dialog.setOnDismissListener {
            loadJob?.cancel()
            loadJob = null
        }
        // setOnClickListener marks the view clickable again after the earlier
        // setClearEnabled(false). The enabled flag is therefore what the guard below relies on to
        // keep a disabled button inert.
        header.clearButton.setOnClickListener {
            if (
                clearInFlight ||
                !header.clearButton.isEnabled ||
                !dialog.isShowing
            ) {
                return@setOnClickListener
            }
            AlertDialog.Builder(context)
                .setTitle("Очистить активность?")
                .setMessage(
                    "Текущий список цитат, реакций и упоминаний будет очищен. " +
                        "Сообщения и реакции в чатах не удалятся.",
                )
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Очистить") { _, _ ->
                    if (clearInFlight || !isRequestCurrent()) {
                        return@setPositiveButton
                    }
                    // The flag and the disabled button together block a second clear until this
                    // request finishes.
                    clearInFlight = true
                    setClearEnabled(header.clearButton, false)
                    scope.launch {
                        val result = ActivityCenterApi.dismissAll(snapshotUserId)
                        // After the network call, a stale request returns without touching the UI.
                        // clearInFlight then stays true, so this sheet cannot start another clear.
                        if (!isRequestCurrent()) {
                            return@launch
                        }
                        // Success needs both ok and a count. The caller receives an empty list
                        // plus the server's count, and the sheet closes with a toast only if it is
                        // still open.
                        if (result.ok && result.activityCount != null) {
                            onItemsLoaded(emptyList(), result.activityCount)
                            if (dialog.isShowing) {
                                Toast.makeText(
                                    context,
                                    "Текущая активность очищена",
                                    Toast.LENGTH_SHORT,
                                ).show()
                                dialog.dismiss()
                            }
                        } else {
                            // On failure the flag is reset so the user can retry. The button is
                            // re-enabled only if the sheet is still visible.
                            clearInFlight = false
                            if (dialog.isShowing) {
                                setClearEnabled(header.clearButton, true)
                                Toast.makeText(
                                    context,
                                    "Не удалось очистить активность",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    }
                }
                .show()
        }

        loadJob = scope.launch {
            val result = ActivityCenterApi.recent(snapshotUserId, 100)
            // If the user closed the sheet while the request ran, the result is dropped.
            // Cancellation via the dismiss listener normally ends the coroutine before this point.
            if (!dialog.isShowing) return@launch
            // A request that is no longer current closes the sheet instead of showing data.
            if (!isRequestCurrent()) {
                dialog.dismiss()
                return@launch
            }
            // A failed load keeps the clear button disabled and puts an error message in place of
            // the spinner.
            if (!result.ok) {
                setClearEnabled(header.clearButton, false)
                showMessage(
                    context = context,
                    body = body,
                    palette = palette,
                    title = "Не удалось загрузить активность",
                    subtitle = "Попробуйте открыть раздел ещё раз",
                )
                return@launch
            }
            setClearEnabled(header.clearButton, result.items.isNotEmpty())
            // The caller is told about the items and count before they are rendered, including
            // when the list is empty.
            onItemsLoaded(result.items, result.activityCount)
            showItems(
                context = context,
                body = body,
                items = result.items,
                palette = palette,
                loadAvatar = loadAvatar,
                onItemClick = { item ->
                    if (!isRequestCurrent()) {
                        dialog.dismiss()
                    } else {
                        dialog.dismiss()
                        onItemClick(item)
                    }
                },
            )
        }
    }

    /**
     * Builds the header row: a title block stretched by weight, a fixed 82x36dp clear button and a
     * 42x42dp close button. Only the root and the clear button are returned, because show attaches
     * the clear button's behaviour and toggles its enabled state. The close button dismisses the
     * dialog directly.
     */
    private fun header(
        context: Context,
        dialog: Dialog,
        palette: ChatThemePalette,
    ): HeaderViews {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val titles = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        titles.addView(
            TextView(context).apply {
                text = "АКТИВНОСТЬ"
                textSize = 16f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                letterSpacing = 0.07f
                setTextColor(palette.textMain)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        titles.addView(
            TextView(context).apply {
                text = "Цитаты · реакции · упоминания"
                textSize = 10.5f
                setTextColor(palette.textMuted)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 3)
            },
        )
        // Weight 1 on zero width lets the titles absorb free space, which pushes both buttons to
        // the end of the row.
        root.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        // No click handler is set here; show installs it after header returns.
        val clear = FrameLayout(context).apply {
            isFocusable = true
            contentDescription = "Очистить активность"
            background = rounded(
                palette.screenButtonBackground,
                dp(context, 4),
                palette.screenButtonStroke,
                dp(context, 1),
            )
            addView(
                TextView(context).apply {
                    text = "Очистить"
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(palette.screenButtonText)
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        }
        root.addView(
            clear,
            LinearLayout.LayoutParams(dp(context, 82), dp(context, 36)).apply {
                marginEnd = dp(context, 8)
            },
        )

        val close = FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            contentDescription = "Закрыть активность"
            background = rounded(
                palette.drawerChip,
                dp(context, 18),
                palette.drawerRowBorder,
                dp(context, 1),
            )
            setOnClickListener { dialog.dismiss() }
        }
        close.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_chat_close_premium)
                imageTintList = ColorStateList.valueOf(palette.textMain)
                scaleType = ImageView.ScaleType.CENTER
            },
            FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER),
        )
        root.addView(close, LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)))
        return HeaderViews(root = root, clearButton = clear)
    }

    /**
     * Clears the body, so whatever it held before, such as the spinner, is removed. A centred
     * title and subtitle are then placed in it, filling the whole body.
     */
    private fun showMessage(
        context: Context,
        body: FrameLayout,
        palette: ChatThemePalette,
        title: String,
        subtitle: String,
    ) {
        body.removeAllViews()
        val wrapper = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 24), dp(context, 24), dp(context, 24), dp(context, 24))
        }
        wrapper.addView(
            TextView(context).apply {
                text = title
                textSize = 15f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(palette.textMain)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        wrapper.addView(
            TextView(context).apply {
                text = subtitle
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(palette.textMuted)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 8)
            },
        )
        body.addView(wrapper, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * The body is cleared first so the spinner never remains under the list. An empty list is
     * shown as a message rather than an empty RecyclerView.
     */
    private fun showItems(
        context: Context,
        body: FrameLayout,
        items: List<ActivityCenterItem>,
        palette: ChatThemePalette,
        loadAvatar: (String, ImageView, TextView) -> Unit,
        onItemClick: (ActivityCenterItem) -> Unit,
    ) {
        body.removeAllViews()
        if (items.isEmpty()) {
            showMessage(
                context = context,
                body = body,
                palette = palette,
                title = "Активностей пока нет",
                subtitle = "Здесь появятся сообщения с цитатами, реакциями и упоминаниями",
            )
            return
        }

        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ActivityAdapter(context, palette, items, loadAvatar, onItemClick)
            // Animations are off because the list is built once and never changes.
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(0, dp(context, 10), 0, dp(context, 8))
            // With clipping off, rows scroll through the top and bottom padding instead of being
            // cut at its edge.
            clipToPadding = false
            setBackgroundColor(Color.TRANSPARENT)
        }
        body.addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Adapter over a fixed list handed in at construction, with no update methods, so a new list
     * needs a new adapter. Each row is built in code in onCreateViewHolder and filled in
     * onBindViewHolder.
     */
    private class ActivityAdapter(
        private val context: Context,
        private val palette: ChatThemePalette,
        private val items: List<ActivityCenterItem>,
        private val loadAvatar: (String, ImageView, TextView) -> Unit,
        private val onItemClick: (ActivityCenterItem) -> Unit,
    ) : RecyclerView.Adapter<ActivityAdapter.Holder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Rows are at least 104dp tall even when text is short, so cards keep a uniform
                // height.
                minimumHeight = dp(context, 104)
                setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
                background = gradient(
                    palette.drawerCard,
                    palette.drawerRow,
                    dp(context, 16),
                    palette.drawerCardBorder,
                    dp(context, 1),
                )
                isClickable = true
                isFocusable = true
            }

            val avatarWrap = FrameLayout(context)
            // The fallback letter sits under the avatar image in the same frame. It shows through
            // while the image view is invisible.
            val fallback = TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(palette.textMuted)
                background = rounded(palette.avatarBackground, dp(context, 24), palette.drawerRowBorder, dp(context, 1))
                includeFontPadding = false
            }
            val avatar = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Starts invisible so the fallback letter is what appears until an avatar is
                // actually loaded.
                visibility = View.INVISIBLE
            }
            avatarWrap.addView(fallback, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            avatarWrap.addView(avatar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            val eventIconPlate = FrameLayout(context).apply {
                background = rounded(
                    palette.drawerChip,
                    dp(context, 9),
                    palette.strokeBlue,
                    dp(context, 1),
                )
            }
            val eventIcon = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER
            }
            eventIconPlate.addView(
                eventIcon,
                FrameLayout.LayoutParams(dp(context, 12), dp(context, 12), Gravity.CENTER),
            )
            // The 20dp event badge is pinned to the bottom-end corner of the 48dp avatar frame and
            // overlaps it.
            avatarWrap.addView(
                eventIconPlate,
                FrameLayout.LayoutParams(dp(context, 20), dp(context, 20), Gravity.END or Gravity.BOTTOM),
            )
            row.addView(avatarWrap, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)).apply {
                rightMargin = dp(context, 12)
            })

            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val eventTitle = TextView(context).apply {
                textSize = 11f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                letterSpacing = 0.045f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                setTextColor(palette.accentSoft)
            }
            content.addView(eventTitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val preview = TextView(context).apply {
                textSize = 14f
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                setTextColor(palette.textMain)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
            content.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 6)
            })

            val eventPreview = TextView(context).apply {
                textSize = 10.5f
                setTextColor(palette.textMuted)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                // Hidden by default; bind shows it only for replies that carry a preview.
                visibility = View.GONE
            }
            content.addView(eventPreview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 5)
            })

            val footer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val room = TextView(context).apply {
                textSize = 9.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(palette.accentSoft)
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3))
                background = rounded(palette.drawerChip, dp(context, 8), palette.drawerRowBorder, dp(context, 1))
            }
            footer.addView(room, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val time = TextView(context).apply {
                textSize = 10f
                setTextColor(palette.textDim)
                includeFontPadding = false
                gravity = Gravity.END
            }
            footer.addView(time, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(context, 10)
            })
            content.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 9)
            })
            row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // The holder keeps direct references to every view bind writes to, so binding needs no
            // view lookups.
            return Holder(row, avatar, fallback, eventIcon, eventTitle, preview, eventPreview, room, time)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.eventTitle.text = eventTitle(item)
            holder.preview.text = item.messagePreview.ifBlank { "Сообщение" }
            // The text is filled for any non-blank preview, but the next line shows it only for
            // the reply type, so other types never display it.
            holder.eventPreview.text = item.eventPreview.takeIf { it.isNotBlank() }?.let { "Ответ: $it" }.orEmpty()
            holder.eventPreview.visibility = if (item.type == "reply" && item.eventPreview.isNotBlank()) View.VISIBLE else View.GONE
            holder.roomTag.text = placeTag(item)
            holder.time.text = dateTimeLabel(item)

            // Recycled holders may still show a previous item's avatar. Resetting the image and
            // visibility before the optional load keeps it from leaking into this row.
            holder.avatar.setImageDrawable(null)
            holder.avatar.visibility = View.INVISIBLE
            holder.avatarFallback.visibility = View.VISIBLE
            // The first non-space character of the sender name, upper-cased. For example " anna"
            // gives "A", and a blank name gives "?".
            holder.avatarFallback.text = item.senderName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            // loadAvatar is called only for a non-blank URL and gets both views; otherwise the
            // fallback letter stays in place.
            if (item.actorAvatarUrl.isNotBlank()) {
                loadAvatar(item.actorAvatarUrl, holder.avatar, holder.avatarFallback)
            }

            // Reaction icons are looked up by reaction key. Reply and mention use fixed icons, and
            // any other case, including an unknown reaction, falls back to a generic icon.
            val iconSpec = if (item.type == "reaction") ChatReactionIconRegistry.resolve(item.reactionKey) else null
            holder.eventIcon.setImageResource(
                when {
                    item.type == "reply" -> R.drawable.ic_chat_reply_premium
                    item.type == "mention" -> R.drawable.ic_chat_mention_premium
                    iconSpec != null -> iconSpec.drawableRes
                    else -> R.drawable.ic_chat_premium
                },
            )
            // The accent tint is applied only when there is no reaction icon spec, so resolved
            // reaction icons keep their own colours.
            holder.eventIcon.imageTintList =
                if (iconSpec == null) ColorStateList.valueOf(palette.accentSoft) else null

            // The listener is rebound on every bind so a recycled row always reports the item it
            // currently shows.
            holder.itemView.setOnClickListener { onItemClick(item) }
            (holder.itemView.layoutParams as? RecyclerView.LayoutParams)?.bottomMargin = dp(context, 9)
        }

        /**
         * Prefers the item's own date and time fields and falls back to parsing createdAt for a
         * missing part. It joins whichever parts are present, and returns createdAt unchanged when
         * neither can be produced.
         */
        private fun dateTimeLabel(item: ActivityCenterItem): String {
            val datePart = item.date.ifBlank { fallbackDate(item.createdAt) }
            val timePart = item.time.ifBlank { fallbackTime(item.createdAt) }
            return when {
                datePart.isNotBlank() && timePart.isNotBlank() -> "$datePart · $timePart"
                datePart.isNotBlank() -> datePart
                timePart.isNotBlank() -> timePart
                else -> item.createdAt
            }
        }

        private fun fallbackDate(createdAt: String): String {
            val normalized = createdAt.trim()
            // Expects createdAt to start with a YYYY-MM-DD date. The first 10 characters are split
            // on dashes and reordered to DD.MM.YYYY. Nothing checks that the parts are numeric;
            // only the count of three is verified.
            if (normalized.length < 10) return ""
            val parts = normalized.substring(0, 10).split('-')
            return if (parts.size != 3) "" else "${parts[2]}.${parts[1]}.${parts[0]}"
        }

        private fun fallbackTime(createdAt: String): String {
            val normalized = createdAt.trim()
            // Takes characters 11 to 15, which for a YYYY-MM-DDTHH:MM... string is the HH:MM part.
            // Shorter strings give an empty time.
            return if (normalized.length >= 16) normalized.substring(11, 16) else ""
        }

        /**
         * Builds the upper-case label above the preview. Any type other than mention or reaction,
         * including reply, gets the quote label.
         */
        private fun eventTitle(item: ActivityCenterItem): String {
            val sender = item.senderName.ifBlank { "Пользователь" }
            return when (item.type) {
                "mention" -> "УПОМИНАНИЕ · $sender"
                "reaction" -> {
                    // reactionCount includes the first sender, so 3 gives "+2" with the plural
                    // label, and 1 gives the singular label. Zero or negative counts are clamped
                    // to 0 and also give the singular label.
                    val extra = (item.reactionCount - 1).coerceAtLeast(0)
                    if (extra > 0) "РЕАКЦИИ · $sender +$extra" else "РЕАКЦИЯ · $sender"
                }
                else -> "ЦИТАТА · $sender"
            }
        }

        /**
         * Uses the trimmed room and chat titles. Both present gives "# room · chat", one present
         * gives just that one, and neither gives a fixed default tag.
         */
        private fun placeTag(item: ActivityCenterItem): String {
            val room = item.roomTitle.trim()
            val chat = item.roomChatTitle.trim()
            return when {
                room.isNotBlank() && chat.isNotBlank() -> "# $room · $chat"
                room.isNotBlank() -> "# $room"
                chat.isNotBlank() -> "# $chat"
                else -> "# GRIND CHAT"
            }
        }

        class Holder(
            itemView: View,
            val avatar: ImageView,
            val avatarFallback: TextView,
            val eventIcon: ImageView,
            val eventTitle: TextView,
            val preview: TextView,
            val eventPreview: TextView,
            val roomTag: TextView,
            val time: TextView,
        ) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Solid rounded-rectangle background; a stroke is added only for a positive width.
     */
    private fun rounded(
        fillColor: Int,
        radius: Int,
        strokeColor: Int,
        strokeWidth: Int,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fillColor)
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

    /**
     * Top-to-bottom two-colour gradient with rounded corners; as with rounded, a stroke is drawn
     * only for a positive width.
     */
    private fun gradient(
        top: Int,
        bottom: Int,
        radius: Int,
        strokeColor: Int,
        strokeWidth: Int,
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(top, bottom),
    ).apply {
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

    /**
     * Enabled state, clickability and alpha are changed together, so a disabled button looks faded
     * at 42% opacity as well as ignoring taps.
     */
    private fun setClearEnabled(button: FrameLayout, enabled: Boolean) {
        button.isEnabled = enabled
        button.isClickable = enabled
        button.alpha = if (enabled) 1f else 0.42f
    }

    /**
     * Returned by header so show can reach the clear button without searching the view tree.
     */
    private data class HeaderViews(
        val root: LinearLayout,
        val clearButton: FrameLayout,
    )

    /**
     * Converts dp to pixels but never returns less than the raw value. On density 0.75, 14 gives
     * 10.5, truncated to 10, so 14 is kept. On density 2.75, 14 gives 38.
     */
    private fun dp(context: Context, value: Int): Int = max(value, (value * context.resources.displayMetrics.density).toInt())
}
