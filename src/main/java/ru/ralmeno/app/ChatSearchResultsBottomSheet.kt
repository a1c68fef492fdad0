package ru.ralmeno.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Searches the messages of one room chat on the server and lists the hits; tapping a hit closes
 * the sheet and hands the message to the caller, which jumps to it in the list.
 */
internal class ChatSearchResultsBottomSheet(
    activity: Activity,
    private val scope: CoroutineScope,
    internal val roomId: Long,
    internal val roomChatId: Long,
    private val chatTitle: String,
    private val onResultClick: (ChatNativeApiClient.Message) -> Unit,
) : ChatBottomSheetDialog(activity) {
    private val queryInput = EditText(activity)
    private val status = TextView(activity)
    private val progress = ProgressBar(activity)
    private val results = LinearLayout(activity)
    private var searchJob: Job? = null
    /** Bumped per query, so a slow answer for an old query never replaces a newer one. */
    private var requestToken = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        containerLayout.addView(
            TextView(context).apply {
                text = "Поиск в «$chatTitle»"
                textSize = 16f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dpInt(18)
                rightMargin = dpInt(18)
            },
        )
        queryInput.apply {
            hint = "Текст сообщения"
            textSize = 15f
            maxLines = 1
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#74747E"))
            setPadding(dpInt(14), dpInt(10), dpInt(14), dpInt(10))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#17171A"))
                cornerRadius = dp(12f)
                setStroke(dpInt(1), Color.parseColor("#2B2B31"))
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = scheduleSearch(s?.toString().orEmpty(), debounce = true)
            })
            setOnEditorActionListener { view, actionId, _ ->
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
                scheduleSearch(view.text?.toString().orEmpty(), debounce = false)
                true
            }
        }
        containerLayout.addView(queryInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dpInt(14)
            rightMargin = dpInt(14)
            topMargin = dpInt(12)
        })
        val statusRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(progress, LinearLayout.LayoutParams(dpInt(18), dpInt(18)).apply { rightMargin = dpInt(8) })
            addView(status)
        }
        status.apply {
            textSize = 12f
            setTextColor(Color.parseColor("#A7A7B0"))
            text = "Введите минимум 2 символа"
        }
        progress.visibility = View.GONE
        containerLayout.addView(statusRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dpInt(18)
            rightMargin = dpInt(18)
            topMargin = dpInt(10)
            bottomMargin = dpInt(6)
        })
        results.orientation = LinearLayout.VERTICAL
        // The list height is capped, so the sheet never covers the whole screen.
        val maxHeight = (activity.resources.displayMetrics.heightPixels * 0.6f).toInt()
        containerLayout.addView(
            ScrollView(context).apply {
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(results)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight).apply { bottomMargin = dpInt(12) },
        )
        setOnDismissListener {
            requestToken += 1L
            searchJob?.cancel()
            searchJob = null
        }
        queryInput.requestFocus()
    }

    private fun scheduleSearch(raw: String, debounce: Boolean) {
        val trimmed = raw.trim()
        requestToken += 1L
        val token = requestToken
        searchJob?.cancel()
        if (trimmed.length < 2) {
            progress.visibility = View.GONE
            results.removeAllViews()
            status.text = "Введите минимум 2 символа"
            return
        }
        progress.visibility = View.VISIBLE
        status.text = "Ищу…"
        searchJob = scope.launch {
            // Typing is debounced, so one request goes out per pause instead of per letter.
            if (debounce) delay(350L)
            val result = try {
                searchRemoteMessages(this@ChatSearchResultsBottomSheet, trimmed)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                ChatNativeApiClient.SearchMessagesResult(ok = false, error = "network_error")
            }
            if (token != requestToken || !isShowing) return@launch
            showResult(trimmed, result)
        }
    }

    private fun showResult(query: String, result: ChatNativeApiClient.SearchMessagesResult) {
        progress.visibility = View.GONE
        results.removeAllViews()
        if (!result.ok) {
            status.text = if (result.error == "too_short") "Введите минимум 2 символа" else "Не удалось выполнить поиск"
            return
        }
        status.text = when {
            result.messages.isEmpty() -> "Ничего не найдено"
            result.hasMore -> "Найдено больше ${result.messages.size}, уточните запрос"
            else -> "Найдено: ${result.messages.size}"
        }
        result.messages.forEach { message -> results.addView(resultRow(query, message)) }
    }

    private fun resultRow(query: String, message: ChatNativeApiClient.Message): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpInt(18), dpInt(10), dpInt(18), dpInt(10))
        isClickable = true
        isFocusable = true
        setOnClickListener {
            dismiss()
            onResultClick(message)
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(TextView(context).apply {
                text = message.author
                textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.parseColor("#87B3D3"))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = message.time
                textSize = 11f
                setTextColor(Color.parseColor("#74747E"))
            })
        })
        addView(TextView(context).apply {
            text = highlighted(message.content.ifBlank { if (message.media != null) "Медиа" else "" }, query)
            textSize = 14f
            setTextColor(Color.parseColor("#E6E6EB"))
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpInt(3)
        })
    }

    /** Colours every case-insensitive occurrence of the query inside the message text. */
    private fun highlighted(text: String, query: String): CharSequence {
        val spannable = SpannableString(text)
        val haystack = text.lowercase(Locale.ROOT)
        val needle = query.lowercase(Locale.ROOT)
        if (needle.isEmpty() || haystack.length != text.length) return spannable
        var from = 0
        while (true) {
            val index = haystack.indexOf(needle, from)
            if (index < 0) break
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFC278")),
                index,
                index + needle.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            from = index + needle.length
        }
        return spannable
    }
}
