package ru.ralmeno.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Compact popup-диалог для пересылки сообщения в личный чат.
 *
 * Тонкая рамка, одна строка на собеседника.
 */
internal object ChatMessageForwardDialog {
    /**
     * Shows the picker for one message, with a preview line built from the message by
     * messagePreview; picking a room is handled by showInternal.
     */
    fun show(
        context: Context,
        directRooms: List<ChatNativeApiClient.Room>,
        message: ChatNativeApiClient.Message,
        showDialog: ((Dialog) -> Unit)? = null,
        onRoomSelected: (ChatNativeApiClient.Room) -> Unit,
    ) {
        showInternal(
            context = context,
            directRooms = directRooms,
            previewText = messagePreview(message),
            onRoomSelected = onRoomSelected,
            showDialog = showDialog,
        )
    }

    /**
     * Batch variant: the preview shows only how many messages there are, not their text.
     */
    fun show(
        context: Context,
        directRooms: List<ChatNativeApiClient.Room>,
        messages: List<ChatNativeApiClient.Message>,
        showDialog: ((Dialog) -> Unit)? = null,
        onRoomSelected: (ChatNativeApiClient.Room) -> Unit,
    ) {
        val count = messages.size
        // The preview is the count, a space, then the word from
        // ChatMultiselectUiController.pluralizeMessages for that count, e.g. count 3 gives "3 "
        // followed by that word.
        val preview = "$count ${ChatMultiselectUiController.pluralizeMessages(count)}"
        // Positional arguments follow showInternal's order, with showDialog before onRoomSelected,
        // not the order of this method's own parameters.
        showInternal(context, directRooms, preview, showDialog, onRoomSelected)
    }

    private fun showInternal(
        context: Context,
        directRooms: List<ChatNativeApiClient.Room>,
        previewText: String,
        showDialog: ((Dialog) -> Unit)? = null,
        onRoomSelected: (ChatNativeApiClient.Room) -> Unit,
    ) {
        val density = context.resources.displayMetrics.density
        // Converts dp to whole pixels by truncating, e.g. at density 2.75, dp(12) = 33.0 → 33 and
        // dp(62) = 170.5 → 170.
        fun dp(value: Int): Int = (value * density).toInt()

        val listColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(4), dp(8), dp(8))
        }
        val scroller = ScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the list fills the width and grows in
            // height, and the ScrollView scrolls it when it is taller than the dialog.
            addView(listColumn, FrameLayout.LayoutParams(-1, -2))
        }
        // The dialog is created before the rows so that each row's click lambda can capture it and
        // dismiss it.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Переслать в личное сообщение")
            .setMessage(previewText)
            .setView(scroller)
            .setNegativeButton("Отмена", null)
            .create()

        // With an empty directRooms the dialog shows only the title, preview and "Отмена".
        // Separators go only between rows, so n rooms give n − 1 one-pixel lines.
        directRooms.forEachIndexed { index, room ->
            if (index > 0) {
                listColumn.addView(View(context).apply {
                    setBackgroundColor(Color.rgb(34, 47, 61))
                }, LinearLayout.LayoutParams(-1, 1))
            }
            listColumn.addView(
                recipientRow(context, room, ::dp) {
                    // The dialog closes before the callback runs, so the callback runs after the
                    // dismiss call.
                    dialog.dismiss()
                    onRoomSelected(room)
                },
                LinearLayout.LayoutParams(-1, dp(62)),
            )
        }
        // Styling waits for the show listener because AlertDialog creates its buttons when it is
        // shown, so getButton returns null before then.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(
                rounded(Color.rgb(8, 18, 29), dp(12), Color.rgb(53, 99, 132))
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.rgb(135, 179, 211))
        }
        // If the caller passes showDialog, the caller is responsible for showing the dialog. The
        // elvis branch runs only when showDialog is null, because invoke returns Unit, which is
        // never null.
        showDialog?.invoke(dialog) ?: dialog.show()
    }

    /**
     * Формирует единый текст для пересылки или копирования нескольких сообщений.
     *
     * Каждый элемент проходит через существующий [buildForwardText], чтобы
     * оформление отдельного сообщения не дублировалось. Итог обрезается
     * до 5000 символов.
     */
    fun buildBatchForwardText(messages: List<ChatNativeApiClient.Message>): String {
        // A message whose forward text is blank, e.g. one with only an author, is left out
        // completely, so it adds no empty "---" block. The 5000-character cut applies to the
        // joined text and can fall inside a message or a separator.
        return messages
            .mapNotNull { message -> buildForwardText(message).takeIf(String::isNotBlank) }
            .joinToString("\n\n---\n\n")
            .take(5_000)
            .trim()
    }

    /**
     * Builds the text as blocks separated by blank lines. The "Переслано от" header always comes
     * first, and a blank author becomes "Пользователь".
     */
    fun buildForwardText(message: ChatNativeApiClient.Message): String {
        val parts = ArrayList<String>(4)
        val author = message.author.trim().ifBlank { "Пользователь" }
        parts += "Переслано от $author"

        message.content.trim().takeIf { it.isNotBlank() }?.let(parts::add)
        message.poll?.let { poll ->
            val pollText = buildString {
                append("📊 Опрос: ").append(poll.question)
                if (poll.options.isNotEmpty()) {
                    poll.options.forEach { option ->
                        append("\n• ").append(option.text)
                    }
                }
            }
            parts += pollText
        }

        // The media title is skipped when the raw content already contains it, so it is not
        // repeated.
        val mediaTitle = message.media?.title?.trim().orEmpty()
        if (mediaTitle.isNotBlank() && !message.content.contains(mediaTitle)) {
            parts += mediaTitle
        }
        // The media URL is used first. If it is blank or there is no media, message.imageUrl is
        // used instead.
        val attachmentUrl = message.media?.url?.trim().orEmpty().ifBlank { message.imageUrl.trim() }
        if (attachmentUrl.isNotBlank() && !message.content.contains(attachmentUrl)) {
            parts += attachmentUrl
        } else if (
            message.media != null &&
            message.content.isBlank() &&
            message.poll == null &&
            mediaTitle.isBlank()
        ) {
            // The kind label falls back from media.kind to media.type. If both are blank, the
            // generic "[Вложение]" is used.
            val kind = message.media?.kind?.trim()?.ifBlank { message.media?.type?.trim().orEmpty() }.orEmpty()
            parts += if (kind.isNotBlank()) "[Медиа: $kind]" else "[Вложение]"
        }

        // If only the header is in parts, nothing was worth forwarding, so "" is returned;
        // buildBatchForwardText relies on this to drop the message.
        return if (parts.size == 1) "" else parts.joinToString("\n\n").take(5_000).trim()
    }

    /**
     * The preview falls back through content, poll question, media title, then a fixed label.
     * Newlines become spaces so the preview stays on one line, and it is capped at 120 characters.
     */
    private fun messagePreview(message: ChatNativeApiClient.Message): String = message.content
        .trim()
        .ifBlank { message.poll?.question?.trim().orEmpty() }
        .ifBlank { message.media?.title?.trim().orEmpty() }
        .ifBlank { "Медиа-сообщение" }
        .replace('\n', ' ')
        .take(120)

    private fun recipientRow(
        context: Context,
        room: ChatNativeApiClient.Room,
        dp: (Int) -> Int,
        onClick: () -> Unit,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(dp(10), 0, dp(8), 0)
            setOnClickListener { onClick() }
            addView(TextView(context).apply {
                // The avatar letter is the first character of the trimmed title with a leading "@"
                // removed, in upper case, e.g. "@alice" gives "A". An empty title gives "•".
                text = room.title.trim().removePrefix("@").firstOrNull()?.uppercaseChar()?.toString().orEmpty().ifBlank { "•" }
                textSize = 16f
                setTypeface(Typeface.DEFAULT_BOLD)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                background = rounded(Color.rgb(7, 30, 49), dp(22), Color.rgb(53, 99, 132))
            }, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = room.title
                    textSize = 15f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(Color.WHITE)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2))
                addView(TextView(context).apply {
                    text = "личное сообщение"
                    textSize = 12f
                    setTextColor(Color.rgb(167, 167, 176))
                    maxLines = 1
                }, LinearLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(0, -1, 1f))
            addView(ImageView(context).apply {
                setImageResource(android.R.drawable.ic_media_next)
                setColorFilter(Color.rgb(135, 179, 211))
                contentDescription = "Выбрать"
            }, LinearLayout.LayoutParams(dp(18), dp(18)))
        }
    }

    /**
     * radius is already in pixels, since callers pass dp(...). The stroke is always 1 raw pixel,
     * whatever the screen density.
     */
    private fun rounded(fill: Int, radius: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(fill)
        cornerRadius = radius.toFloat()
        setStroke(1, stroke)
    }
}
