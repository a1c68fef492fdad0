/*
 * Sends one chat media file and its message fields to a fixed HTTPS endpoint as a
 * multipart/form-data POST. The file is streamed from disk, and the server's reply is parsed into
 * a send result. upload first runs validateRequest, then checks the chat token and that the cached
 * user still owns the request. It then builds the part headers with multipartPrefix, streams the
 * file in 64 KiB chunks and reads the reply through readResponseLimited. The caller and the
 * running upload share an UploadControl: cancel() sets a flag that is checked between chunks and
 * disconnects the attached connection. Failures return ok=false with a short error code;
 * cancellation is rethrown as CancellationException.
 */
package ru.ralmeno.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object ChatMediaUploadApiClient {
    private const val ENDPOINT = "https://chat.example/api/mobile/chat/send_media.php"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; a reply body longer than this is treated as empty.
     */
    private const val MAX_RESPONSE_BYTES = 2L * 1024L * 1024L

    /**
     * presentation is normalized through ChatMediaPresentationPolicy before it is validated and
     * sent; clientMessageId and message are trimmed only when used, not at construction.
     */
    data class Request(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val message: String,
        val replyToMessageId: Long?,
        val mentionUserIds: List<Long>,
        val clientMessageId: String,
        val source: ChatMediaUploadSource,
        val presentation: String = "image"
    )

    /**
     * Cancellation is one-way: the flag is never cleared, so after cancel() every later attach or
     * throwIfCancelled on this instance throws.
     */
    class UploadControl {
        private val cancelled = AtomicBoolean(false)
        private val connection = AtomicReference<HttpURLConnection?>(null)

        fun cancel() {
            cancelled.set(true)
            // getAndSet(null) hands the connection to this call alone, so cancel() disconnects a
            // given attached connection at most once.
            connection.getAndSet(null)?.disconnect()
        }

        /**
         * upload calls this after configuring the connection and before opening its output stream,
         * so a cancel() during the body write disconnects the socket under the blocked write.
         */
        internal fun attach(value: HttpURLConnection) {
            if (cancelled.get()) {
                value.disconnect()
                throw CancellationException("upload_cancelled")
            }
            connection.set(value)
            // cancel() may have run between the first check and set(); re-check so the connection is not leaked
            if (cancelled.get() && connection.compareAndSet(value, null)) {
                value.disconnect()
                throw CancellationException("upload_cancelled")
            }
        }

        /**
         * Clears the slot only while it still holds this exact connection, leaving it untouched if
         * cancel() already took it.
         */
        internal fun detach(value: HttpURLConnection) {
            connection.compareAndSet(value, null)
        }

        internal fun throwIfCancelled() {
            if (cancelled.get()) throw CancellationException("upload_cancelled")
        }
    }

    suspend fun upload(
        request: Request,
        control: UploadControl,
        onProgress: (Int) -> Unit
    ): ChatNativeApiClient.SendMessageResult = withContext(Dispatchers.IO) {
        // A non-null result from validation is returned as is, before any token lookup or network
        // work.
        validateRequest(request)?.let { return@withContext it }
        control.throwIfCancelled()
        coroutineContext.ensureActive()
        val token = ChatNativeApiClient.currentChatToken().trim()
        if (token.isBlank()) {
            return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "auth_required")
        }
        // A missing cached user (null id) also fails this check, so the upload is refused unless
        // the signed-in user matches the owner.
        if (ApiClient.cachedUser()?.id != request.ownerAppUserId) {
            return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "owner_changed")
        }
        // The random UUID without dashes adds 32 hex characters, making the boundary unlikely to
        // appear in the field values or file bytes.
        val boundary = "----SampleChatMedia${UUID.randomUUID().toString().replace("-", "")}"
        // Keeps positive ids in first-seen order, without duplicates, capped at 20; for example
        // [5, 0, 5, 7] becomes [5, 7].
        val mentions = request.mentionUserIds
            .asSequence()
            .filter { it > 0L }
            .distinct()
            .take(20)
            .toList()
        val fields = buildList {
            add("room_id" to request.roomId.toString())
            add("room_chat_id" to request.roomChatId.toString())
            add("client_message_id" to request.clientMessageId.trim())
            add("message" to request.message.trim())
            add("presentation" to ChatMediaPresentationPolicy.normalize(request.presentation))
            // A null or non-positive reply id leaves the reply_to part out entirely.
            request.replyToMessageId?.takeIf { it > 0L }?.let { add("reply_to" to it.toString()) }
            if (mentions.isNotEmpty()) add("mention_user_ids" to JSONArray(mentions).toString())
        }
        val prefix = multipartPrefix(boundary, fields, request.source.mimeType, request.source.displayName)
        val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // Fixed-length mode needs this exact byte count, so it uses the file's current length;
        // validateRequest already required that length to equal sizeBytes.
        val total = prefix.size.toLong() + request.source.file().length() + suffix.size.toLong()
        var conn: HttpURLConnection? = null
        try {
            control.throwIfCancelled()
            coroutineContext.ensureActive()
            conn = URL(ENDPOINT).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            // A 3xx reply is not followed to another location; it is read through errorStream like
            // any other non-2xx code.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("User-Agent", "SAMPLE-APP-Android/0.2.2 NativeChat")
            conn.setRequestProperty("X-Grind-App", "android")
            conn.setRequestProperty("X-Grind-Chat-Media-Auth", "1")
            conn.setRequestProperty("Authorization", "Bearer $token")
            // The body is streamed with this declared length rather than buffered in memory;
            // writing a different number of bytes makes the write fail.
            conn.setFixedLengthStreamingMode(total)
            control.attach(conn)
            // Reports 0 before the first byte so the caller sees the upload start.
            onProgress(0)
            conn.outputStream.use { output ->
                output.write(prefix)
                request.source.file().inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var sent = 0L
                    // -1 ensures the first computed percentage is published; afterwards only
                    // changed values trigger a callback.
                    var lastPublished = -1
                    while (true) {
                        control.throwIfCancelled()
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-byte read is skipped without writing or reporting.
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        // Example: with sizeBytes 1,000,000, after two 64 KiB chunks sent is
                        // 131,072, giving 13; the final chunk gives 100, which is clipped to 99.
                        sent += read.toLong()
                        // 100 is only reported once the server has confirmed the message
                        val progress = ((sent * 100L) / request.source.sizeBytes.coerceAtLeast(1L))
                            .toInt()
                            .coerceIn(0, 99)
                        if (progress != lastPublished) {
                            lastPublished = progress
                            onProgress(progress)
                        }
                    }
                }
                // The closing boundary must follow the file bytes for the multipart body to end
                // exactly at the declared total length.
                output.write(suffix)
                output.flush()
            }
            control.throwIfCancelled()
            coroutineContext.ensureActive()
            // Reading the response code waits for the server's reply; for non-2xx codes
            // errorStream may be null, which readResponseLimited turns into "".
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readResponseLimited(stream)
            // A blank body covers both an empty reply and one dropped for exceeding
            // MAX_RESPONSE_BYTES; only 401 and 404 get specific codes.
            if (body.isBlank()) {
                return@withContext ChatNativeApiClient.SendMessageResult(
                    false,
                    0L,
                    null,
                    false,
                    when (code) {
                        401 -> "auth_required"
                        404 -> "mobile_api_not_installed"
                        else -> "empty_response"
                    }
                )
            }
            val json = runCatching { JSONObject(body) }.getOrElse {
                return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "invalid_json")
            }
            // Any non-blank "error" field is reported with the owner id, whether or not the send
            // succeeded, and before the owner is checked again.
            val roomAccessError = json.optString("error", "").trim()
            if (roomAccessError.isNotBlank()) {
                ChatAccessRevocationBoundary.report(request.ownerAppUserId, roomAccessError)
            }
            // The user may have changed while the file was uploading; if so, the server's result
            // is discarded.
            if (ApiClient.cachedUser()?.id != request.ownerAppUserId) {
                return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "owner_changed")
            }
            val result = ChatNativeApiClient.parseSendMessageResult(json)
            // Completes the progress range only on success; failures leave the last reported value
            // at most 99.
            if (result.ok) onProgress(100)
            result
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: SocketTimeoutException) {
            ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "network_timeout")
        } catch (e: InterruptedIOException) {
            // An interrupted worker thread is treated as cancellation rather than a network
            // failure.
            if (Thread.currentThread().isInterrupted) throw CancellationException("upload_cancelled")
            ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "network_error")
        } catch (e: Throwable) {
            ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "network_error")
        } finally {
            // Runs on every exit path, including cancellation, so the connection is always
            // released and cleared from the control.
            conn?.let {
                control.detach(it)
                it.disconnect()
            }
        }
    }

    /**
     * Checks run in a fixed order without network access; the first failure returns its error
     * code, and null means the request may be sent.
     */
    internal fun validateRequest(request: Request): ChatNativeApiClient.SendMessageResult? {
        if (request.ownerAppUserId <= 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "auth_required")
        if (request.roomId <= 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_room_id")
        if (request.roomChatId < 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_room_chat_id")
        if (request.message.trim().length > 5000) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "message_too_long")
        // The id must be 16 to 64 characters and start with a letter or digit; a 15-character id
        // is rejected.
        if (!Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}").matches(request.clientMessageId.trim())) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_client_message_id")
        }
        if (request.source.ownerAppUserId != request.ownerAppUserId) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "owner_changed")
        }
        val presentation = ChatMediaPresentationPolicy.normalize(request.presentation)
        if (!ChatMediaPresentationPolicy.isValidForMime(
                presentation,
                request.source.mimeType.lowercase(Locale.US),
                request.source.sizeBytes
            )
        ) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "unsupported_image_type")
        }
        val file = request.source.file()
        // The file must exist, be non-empty and have exactly the recorded sizeBytes; the size is
        // checked here because the declared upload length depends on it.
        if (!file.isFile || file.length() != request.source.sizeBytes || file.length() <= 0L) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "draft_file_missing")
        }
        if (file.length() > ChatAttachmentPolicy.maxBytesForMime(request.source.mimeType)) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "file_too_large")
        }
        return null
    }

    /**
     * Writes each text field as its own part, then only the headers of the file part named
     * "image"; upload appends the file bytes and the closing boundary.
     */
    internal fun multipartPrefix(
        boundary: String,
        fields: List<Pair<String, String>>,
        mimeType: String,
        displayName: String = ""
    ): ByteArray = ByteArrayOutputStream().apply {
        fields.forEach { (name, value) ->
            write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            write("Content-Disposition: form-data; name=\"$name\"\r\n".toByteArray(Charsets.UTF_8))
            write("Content-Type: text/plain; charset=UTF-8\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(value.toByteArray(Charsets.UTF_8))
            write("\r\n".toByteArray(Charsets.UTF_8))
        }
        // The filename sent in the header comes from ChatAttachmentPolicy.safeDisplayName, not
        // straight from displayName.
        val fileName = ChatAttachmentPolicy.safeDisplayName(displayName, mimeType)
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write(
            ("Content-Disposition: form-data; name=\"image\"; filename=\"$fileName\"\r\n")
                .toByteArray(Charsets.UTF_8)
        )
        write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
    }.toByteArray()

    /**
     * Returns "" for a null stream; otherwise closes the stream, decodes the bytes as UTF-8 and
     * trims the text.
     */
    internal fun readResponseLimited(stream: InputStream?): String {
        stream ?: return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // Both end of stream (-1) and a zero-byte read stop the loop.
                if (read <= 0) break
                total += read.toLong()
                // Oversized responses are dropped entirely
                if (total > MAX_RESPONSE_BYTES) return ""
                output.write(buffer, 0, read)
            }
            return output.toString(Charsets.UTF_8.name()).trim()
        }
    }
}
