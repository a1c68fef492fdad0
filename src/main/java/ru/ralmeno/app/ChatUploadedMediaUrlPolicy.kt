/*
 * Checks a stored chat-media delivery URL and extracts its message id and extension. The URL must
 * match a fixed https scheme, host and path and carry exactly two query parameters. parse runs
 * each check in order and returns null at the first one that fails. The is* helpers each call
 * parse again and compare the extension against the shared category sets, so a URL that fails
 * parsing is never classified as any media kind.
 */
package ru.ralmeno.app

import java.net.URI
import java.util.Locale

/**
 * Доверяет сохранённому сервером URL доставки только после строгого парсинга.
 */
object ChatUploadedMediaUrlPolicy {

    // Общий allowlist расширений для вложений/медиа в чате.
    // Extension переводится в нижний регистр с US locale —
    // гарантирует одинаковое поведение на разных locale (tr-TR и т.п.).
    // Extension не задаёт MIME-type, а только классифицирует тип медиа.
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val videoExtensions = setOf("mp4")
    private val audioExtensions = setOf("mp3", "ogg", "wav")
    private val documentExtensions = setOf("pdf", "zip", "docx", "xlsx", "txt", "doc", "xls")

    /**
     * The union of the four category sets. parse accepts only these, so an extension added to any
     * category set is also accepted as a delivery URL.
     */
    private val allowedExtensions: Set<String> =
        imageExtensions + videoExtensions + audioExtensions + documentExtensions

    private const val EXPECTED_HOST = "uploads.app.example"
    private const val EXPECTED_SCHEME = "https"
    private const val EXPECTED_PATH = "/api/chat_media.php"
    private const val MAX_URL_LENGTH = 2048

    data class Parsed(val messageId: Long, val extension: String)

    fun parse(rawUrl: String): Parsed? {
        val value = rawUrl.trim()
        if (value.isEmpty() || value.length > MAX_URL_LENGTH) return null
        /**
         * Any CR, LF or NUL character, including one inside a query value, rejects the URL before
         * URI parsing.
         */
        if (value.any { it == '\r' || it == '\n' || it == '\u0000' }) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.US) != EXPECTED_SCHEME) return null
        if (uri.host?.lowercase(Locale.US) != EXPECTED_HOST) return null
        /**
         * A port of -1 means none was written. Only the default https port may appear explicitly,
         * so ':443' passes and ':8443' fails.
         */
        if (uri.port != -1 && uri.port != 443) return null
        if (uri.rawUserInfo != null || uri.rawFragment != null) return null
        if (uri.rawPath != EXPECTED_PATH) return null

        // Обычный application/x-www-form-urlencoded не допускается: '+' и '%' означают
        // неоднозначное кодирование. Принимаем только два параметра: message_id и ext.
        val rawQuery = uri.rawQuery ?: return null
        /**
         * The 128-character limit bounds the query before it is split below.
         */
        if (rawQuery.isEmpty() || rawQuery.length > 128) return null
        if (rawQuery.contains('%') || rawQuery.contains('+')) return null
        val parameters = mutableMapOf<String, String>()
        for (pair in rawQuery.split('&')) {
            val parts = pair.split('=', limit = 2)
            if (parts.size != 2) return null
            val key = parts[0]
            val value = parts[1]
            // Unknown keys reject the URL. A repeated key also rejects it, because put returns the
            // previous value; for example, 'ext=png&ext=gif' fails on the second pair. Keys are
            // case-sensitive, so 'EXT=png' fails.
            if (key !in setOf("message_id", "ext") || parameters.put(key, value) != null) return null
        }
        /**
         * With only known, non-repeated keys allowed, a size of two means both message_id and ext
         * are present.
         */
        if (parameters.size != 2) return null
        /**
         * The regex allows 1 to 19 digits with no leading zero. Nineteen digits can still exceed
         * Long.MAX_VALUE (for example 9999999999999999999), and toLongOrNull turns that into null.
         */
        val messageId = parameters["message_id"]
            ?.takeIf { Regex("^[1-9][0-9]{0,18}$").matches(it) }
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?: return null
        /**
         * Only the extension is case-folded, so 'message_id=42&ext=PNG' yields Parsed(42, "png").
         * An empty 'ext=' is not in the allowed set.
         */
        val extension = parameters["ext"]?.lowercase(Locale.US) ?: return null
        if (extension !in allowedExtensions) return null
        return Parsed(messageId, extension)
    }

    /**
     * Every helper reparses on each call. A failed parse gives a null extension, which matches no
     * set and is not "gif", so every helper returns false.
     */
    fun isProtectedDeliveryUrl(rawUrl: String): Boolean = parse(rawUrl) != null

    fun isGif(rawUrl: String): Boolean = parse(rawUrl)?.extension == "gif"

    fun isVideo(rawUrl: String): Boolean = parse(rawUrl)?.extension in videoExtensions

    fun isAudio(rawUrl: String): Boolean = parse(rawUrl)?.extension in audioExtensions

    fun isDocument(rawUrl: String): Boolean = parse(rawUrl)?.extension in documentExtensions
}
