/*
 * Shows one month of a chat as a Monday-first day grid in a bottom sheet and lets the user step
 * between months and jump to a day that has messages. onCreate builds the header, weekday row,
 * grid and status line once, then calls load; the chevrons call shift, which moves year and month
 * and calls load again. load redraws the title, clears the grid, fetches the month's days and
 * hands them to render, dropping any answer that comes back for a month no longer shown or after
 * the sheet has closed. Only days returned by the server get a click handler.
 */
package ru.ralmeno.app

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Jump to a date: one month of the chat (messages_calendar.php) with the days that have messages
 * marked; a marked day closes the sheet and hands its first message id to the caller's jump path.
 */
internal class ChatMessagesCalendarBottomSheet(
    activity: Activity,
    private val scope: CoroutineScope,
    private val roomId: Long,
    private val roomChatId: Long,
    private var year: Int,
    /** 1..12, as the server takes it. */
    private var month: Int,
    private val onDayClick: (firstMessageId: Long) -> Unit,
) : ChatBottomSheetDialog(activity) {
    private val title = TextView(activity)
    private val status = TextView(activity)
    private val grid = LinearLayout(activity)
    /**
     * The one fetch in flight; load cancels it before starting another, and dismissing the sheet
     * cancels it too.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        containerLayout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(chevron(R.drawable.ic_chat_chevron_left_premium, "Предыдущий месяц") { shift(-1) })
            addView(title.apply {
                textSize = 16f
                gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(chevron(R.drawable.ic_chat_chevron_right_premium, "Следующий месяц") { shift(1) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dpInt(10)
            rightMargin = dpInt(10)
        })
        containerLayout.addView(week(listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").map { cell(it, muted = true) }))
        grid.orientation = LinearLayout.VERTICAL
        containerLayout.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        status.apply {
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#A7A7B0"))
        }
        containerLayout.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpInt(6)
            bottomMargin = dpInt(16)
        })
        // Cancelling here stops the request once the sheet closes; the isShowing check in load
        // also drops any answer that still arrives.
        setOnDismissListener { loadJob?.cancel() }
        load()
    }

    private fun shift(months: Int) {
        // Flattens year and month into a single month count so that crossing a year needs no
        // special case: year 2024, month 1, shift -1 gives 24287, which becomes year 2023, month
        // 12.
        val index = year * 12 + month - 1 + months
        year = index / 12
        month = index % 12 + 1
        load()
    }

    private fun load() {
        // clear() wipes the current time first, and the day is set to 1 so that render can read
        // the weekday the month starts on; Calendar months are 0-based, hence month - 1.
        val calendar = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
        // Formats the month name in Russian followed by the year, with the first letter made upper
        // case.
        title.text = String.format(Locale("ru"), "%tB %d", calendar, year).replaceFirstChar { it.uppercase() }
        // The old days are removed before the fetch so they never sit under the new month's title
        // while it loads.
        grid.removeAllViews()
        status.text = "Загружаем…"
        loadJob?.cancel()
        // Captured at launch so the stale check below compares against the month this request was
        // made for, even if shift ran in the meantime.
        val requested = year to month
        loadJob = scope.launch {
            val result = try {
                ChatNativeApiClient.messagesCalendar(roomId, roomChatId, requested.first, requested.second)
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of being turned into
                // network_error and writing a failure message over the newer month's status.
                throw cancelled
            } catch (_: Throwable) {
                ChatNativeApiClient.MessagesCalendarResult(false, error = "network_error")
            }
            if (requested != year to month || !isShowing) return@launch
            if (!result.ok) {
                status.text = "Не удалось загрузить календарь"
                return@launch
            }
            // If the server sends the same day twice, distinctBy keeps the first entry.
            render(calendar, result.days.distinctBy { it.day }.associateBy { it.day })
            status.text = if (result.days.isEmpty()) "В этом месяце сообщений нет" else "Выберите день"
        }
    }

    /** Weeks from Monday; a day with messages is marked and jumps to its first message. */
    private fun render(calendar: Calendar, days: Map<Int, ChatNativeApiClient.CalendarDay>) {
        // Calendar numbers Sunday as 1 through Saturday as 7, so this gives the count of blank
        // cells before day 1 in a Monday-first row: Monday (2) gives 0, Sunday (1) gives 6.
        val lead = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val cells = List(lead) { cell("", muted = true) } + (1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)).map { day ->
            val entry = days[day] ?: return@map cell(day.toString(), muted = true)
            cell(day.toString(), muted = false).apply {
                contentDescription = "$day: ${entry.count}"
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#1F3A52"))
                    cornerRadius = dp(10f)
                }
                setOnClickListener {
                    // The sheet is dismissed before the callback, so the caller's jump runs with
                    // the calendar already closed.
                    dismiss()
                    onDayClick(entry.firstMessageId)
                }
            }
        }
        // The last week is padded with blanks to 7 cells so its columns line up: a 31-day month
        // with 6 leading blanks makes 37 cells, and the sixth row holds 1 day plus 6 blanks.
        cells.chunked(7).forEach { grid.addView(week(it + List(7 - it.size) { cell("", muted = true) })) }
    }

    private fun week(cells: List<TextView>) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dpInt(10), dpInt(2), dpInt(10), dpInt(2))
        // Every cell gets weight 1 and width 0, so the seven columns split the row evenly.
        cells.forEach { addView(it, LinearLayout.LayoutParams(0, dpInt(38), 1f).apply { setMargins(dpInt(2), 0, dpInt(2), 0) }) }
    }

    private fun cell(value: String, muted: Boolean) = TextView(context).apply {
        text = value
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(if (muted) Color.parseColor("#74747E") else Color.WHITE)
    }

    private fun chevron(icon: Int, description: String, onClick: () -> Unit) = ImageView(context).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(Color.parseColor("#87B3D3"))
        contentDescription = description
        scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(dpInt(42), dpInt(42))
    }
}
