/*
 * Turns a track's stored stream URL into a public track page link and puts it on the clipboard.
 * copy first gets the public number through publicNumberFromStreamUrl, then builds the link on the
 * current origin, then writes it as labelled plain text. Each outcome is reported as a Result
 * value rather than thrown.
 */
package ru.ralmeno.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import java.util.Locale

/**
 * Копирование публичной ссылки на трек в буфер.
 * Публичный номер берется из пути media.php?type=track&n=NUM, сохраненного в streamUrl.
 */
object TrackShareClipboard {

    enum class Result {
        COPIED,
        INVALID_URL,
        CLIPBOARD_UNAVAILABLE
    }

    internal fun copy(context: Context, track: Track): Result {
        val publicNumber = publicNumberFromStreamUrl(track.streamUrl) ?: return Result.INVALID_URL
        // For public number 42 the result ends in /track.php?n=42; appendQueryParameter encodes
        // the value.
        val publicUrl = Uri.parse("${ApiClient.currentOrigin}/track.php").buildUpon()
            .appendQueryParameter("n", publicNumber.toString())
            .build()
            .toString()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return Result.CLIPBOARD_UNAVAILABLE
        // A title that is empty or only whitespace falls back to the brand title of the current
        // site mode.
        val label = track.title.trim().ifBlank { SiteModeManager.currentMode.brandTitle }
        // Any Throwable from setPrimaryClip maps to CLIPBOARD_UNAVAILABLE, so copy itself does not
        // throw from this call.
        return try {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, publicUrl))
            Result.COPIED
        } catch (_: Throwable) {
            Result.CLIPBOARD_UNAVAILABLE
        }
    }

    /**
     * Достает положительный номер трека из http(s)-ссылки вида media.php?type=track&n=NUM,
     * иначе возвращает null.
     */
    internal fun publicNumberFromStreamUrl(streamUrl: String): Long? {
        val value = streamUrl.trim()
        if (value.isBlank()) return null
        val parsed = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        val scheme = parsed.scheme.orEmpty().lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        if (parsed.host.isNullOrBlank()) return null
        // Only the path suffix is checked, so both /media.php and /api/media.php pass.
        if (!parsed.path.orEmpty().endsWith("/media.php")) return null
        if (!parsed.getQueryParameter("type").orEmpty().equals("track", ignoreCase = true)) return null
        // For example, n values "0", "-5" or "abc" all give null, while " 17 " gives 17 after
        // trimming.
        return parsed.getQueryParameter("n")?.trim()?.toLongOrNull()?.takeIf { it > 0 }
    }
}
