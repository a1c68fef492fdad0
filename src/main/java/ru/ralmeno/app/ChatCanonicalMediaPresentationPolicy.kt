/*
 * Maps one chat message to a single presentation Kind without touching the file itself. The
 * message overload only copies fields into an Input, and every decision is made by resolve(Input).
 * That method tries a usable explicit kind first, then the sticker and emoji types, then gif
 * rules, then the image URL's extension, and finally MIME, media URL extension and type.
 * extensionOf supplies both extensions, preferring ChatUploadedMediaUrlPolicy and falling back to
 * plain URL parsing.
 */
package ru.ralmeno.app

import java.net.URI
import java.util.Locale

/**
 * Превращает медиаданные сообщения в лёгкий класс презентации. Явный
 * `media.kind` имеет приоритет; иначе класс выводится из типа, MIME и
 * расширений URL. Байты файла не читаются.
 */
internal object ChatCanonicalMediaPresentationPolicy {
    internal enum class Kind(val wireName: String) {
        STATIC_IMAGE("static_image"),
        ANIMATED_IMAGE("animated_image"),
        VIDEO_GIF("video_gif"),
        VIDEO("video"),
        AUDIO("audio"),
        STICKER("sticker"),
        EMOJI("emoji"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matching ignores case and surrounding spaces, so " Video " gives VIDEO; any unlisted
             * string gives null.
             */
            fun fromWire(raw: String): Kind? {
                val clean = raw.trim().lowercase(Locale.US)
                return entries.firstOrNull { kind -> kind.wireName == clean }
            }
        }
    }

    internal data class Input(
        val explicitKind: String = "",
        val imageUrl: String = "",
        val mediaType: String = "",
        val mediaMimeType: String = "",
        val mediaUrl: String = "",
    )

    /**
     * The message's own mediaKind wins unless blank, then media.kind is used; a null media turns
     * every media field into an empty string.
     */
    internal fun resolve(message: ChatNativeApiClient.Message): Kind =
        resolve(
            Input(
                explicitKind = message.mediaKind.ifBlank { message.media?.kind.orEmpty() },
                imageUrl = message.imageUrl,
                mediaType = message.media?.type.orEmpty(),
                mediaMimeType = message.media?.mimeType.orEmpty(),
                mediaUrl = message.media?.url.orEmpty(),
            ),
        )

    internal fun resolve(input: Input): Kind {
        // An explicit "unknown" is discarded here, so inference still runs instead of returning
        // UNKNOWN at once.
        Kind.fromWire(input.explicitKind)
            ?.takeIf { kind -> kind != Kind.UNKNOWN }
            ?.let { return it }

        val type = input.mediaType.trim().lowercase(Locale.US)
        val mime = input.mediaMimeType.trim().lowercase(Locale.US)
        val mediaExt = extensionOf(input.mediaUrl)
        val imageExt = extensionOf(input.imageUrl)

        if (type == "sticker") return Kind.STICKER
        if (type == "emoji") return Kind.EMOJI
        // A "gif" delivered in a video container is played as a looping video.
        val gifSemantic = type == "gif"
        val videoContainer = mediaExt in setOf("mp4", "webm") || mime == "video/mp4" || mime == "video/webm"
        // For example, type "gif" with media URL "clip.mp4" gives VIDEO_GIF, while type "gif" with
        // MIME "image/webp" gives ANIMATED_IMAGE below; a gif type matching neither rule falls
        // through.
        if (gifSemantic && videoContainer) {
            return Kind.VIDEO_GIF
        }
        if (gifSemantic && (mediaExt in setOf("gif", "webp") || mime == "image/gif" || mime == "image/webp")) {
            return Kind.ANIMATED_IMAGE
        }
        // The image URL is checked before MIME and media URL, so image URL "a.png" gives
        // STATIC_IMAGE even when the MIME type is "video/mp4".
        if (imageExt == "gif") return Kind.ANIMATED_IMAGE
        if (imageExt in setOf("mp4", "webm", "mov")) return Kind.VIDEO
        if (imageExt in setOf("jpg", "jpeg", "png", "webp")) return Kind.STATIC_IMAGE
        if (imageExt in setOf("mp3", "wav", "ogg", "m4a", "aac", "flac")) return Kind.AUDIO

        // Branch order matters: "image/gif" must come before the generic "image/" test, and the
        // bare type words apply only when MIME and media URL say nothing, e.g. type "photo" alone
        // gives STATIC_IMAGE.
        return when {
            mime == "image/gif" || mediaExt == "gif" -> Kind.ANIMATED_IMAGE
            mime.startsWith("image/") -> Kind.STATIC_IMAGE
            mediaExt in setOf("jpg", "jpeg", "png", "webp") -> Kind.STATIC_IMAGE
            mime.startsWith("audio/") || mediaExt in setOf("mp3", "wav", "ogg", "m4a", "aac", "flac") -> Kind.AUDIO
            mime.startsWith("video/") || mediaExt in setOf("mp4", "webm", "mov") -> Kind.VIDEO
            type == "image" || type == "photo" -> Kind.STATIC_IMAGE
            type == "video" -> Kind.VIDEO
            type == "audio" -> Kind.AUDIO
            else -> Kind.UNKNOWN
        }
    }

    /**
     * Returns the lowercased extension, or an empty string for blank input or a name without a
     * dot.
     */
    private fun extensionOf(raw: String): String {
        val clean = raw.trim()
        if (clean.isBlank()) return ""
        ChatUploadedMediaUrlPolicy.parse(clean)?.extension?.let { return it.lowercase(Locale.US) }
        // URI rejects strings such as "a b.gif?x=1"; the fallback strips the query and fragment by
        // hand and still yields "gif".
        return runCatching {
            URI(clean).path.orEmpty().substringAfterLast('.', "").lowercase(Locale.US)
        }.getOrElse {
            clean.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase(Locale.US)
        }
    }
}
