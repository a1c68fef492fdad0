/*
 * Maps a message status string to the glyph, colour and accessibility label shown beside a chat
 * message, and writes them onto a TextView. Every lookup first goes through normalize, so case and
 * surrounding spaces are ignored and a blank status is read as "sent". Unknown values fall to each
 * mapping's else branch. configureStatusText fully sets up and tags a view, applyStatus rewrites
 * only the status-dependent properties, and hasVisualStatusChanged tells whether that rewrite
 * would show anything new.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import java.util.Locale

object ChatMessageStatusController {
    /**
     * Only muted lacks a default, so every caller must supply it; the other three colours are
     * fixed RGB defaults.
     */
    data class Palette(
        val muted: Int,
        val waitingNetwork: Int = Color.rgb(255, 194, 120),
        val failed: Int = Color.rgb(255, 151, 160),
        val delivered: Int = Color.rgb(108, 159, 207)
    )

    /**
     * queued, sending and waiting_network share one glyph, so on screen they differ only by colour
     * and label.
     */
    fun icon(status: String): String =
        when (normalize(status)) {
            "queued", "sending" -> "…"
            "waiting_network" -> "…"
            "failed" -> "!"
            "read" -> "✓✓"
            "delivered" -> "✓✓"
            "media_displayed" -> "✓✓ Фото доставлено"
            "media_displayed_read" -> "✓✓ Фото доставлено"
            else -> "✓"
        }

    fun color(status: String, palette: Palette): Int =
        when (normalize(status)) {
            "failed" -> palette.failed
            "read" -> palette.delivered
            "delivered" -> palette.delivered
            "media_displayed" -> palette.delivered
            "media_displayed_read" -> palette.delivered
            "waiting_network" -> palette.waitingNetwork
            "queued", "sending" -> palette.muted
            else -> palette.muted
        }

    fun label(status: String): String =
        when (normalize(status)) {
            "queued" -> "В очереди"
            "sending" -> "Отправляется"
            "failed" -> "Не отправлено"
            "waiting_network" -> "Ждёт подключения"
            "read" -> "Прочитано"
            "delivered" -> "Доставлено"
            "media_displayed" -> "Фото доставлено"
            "media_displayed_read" -> "Фото доставлено и прочитано"
            else -> "Отправлено"
        }

    /**
     * Builds the tag from the id alone, e.g. message 42 gives "message_status:42".
     */
    fun statusTextTag(messageId: Long): String =
        "message_status:$messageId"

    fun configureStatusText(
        view: TextView,
        messageId: Long,
        status: String,
        palette: Palette
    ) {
        view.text = " ${icon(status)}"
        view.textSize = 9f
        view.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        view.setTextColor(color(status, palette))
        view.includeFontPadding = false
        view.contentDescription = label(status)
        view.tag = statusTextTag(messageId)
    }

    fun applyStatus(
        view: TextView,
        status: String,
        palette: Palette
    ) {
        view.text = " ${icon(status)}"
        view.setTextColor(color(status, palette))
        view.contentDescription = label(status)
    }

    /**
     * Compares the three outputs rather than raw strings, e.g. " Sent " against "" gives false
     * since both normalize to sent, while media_displayed against media_displayed_read gives true
     * because only the labels differ.
     */
    fun hasVisualStatusChanged(
        oldStatus: String,
        newStatus: String,
        palette: Palette
    ): Boolean =
        icon(oldStatus) != icon(newStatus) ||
            color(oldStatus, palette) != color(newStatus, palette) ||
            label(oldStatus) != label(newStatus)

    /**
     * Locale.US keeps lowercasing independent of the device locale.
     */
    private fun normalize(status: String): String =
        status.trim().lowercase(Locale.US).ifBlank { "sent" }
}
