// A replacement of the app's backend for local runs and tests (stubs/): uploaded files (audio,
// covers, avatars), kept in memory as sent and served back at the paths handed out, plus the checks
// of what a file is (image kinds by their first bytes; MP3 in Audio.kt).
package ru.ralmeno.stubs

class StoredFile(val bytes: ByteArray, val type: String)

class Files {
    private val byName = HashMap<String, StoredFile>()
    private var next = 1L

    /** Keeps [bytes] as they are; returns the path they are served at, e.g. "/uploads/7.webp". */
    fun put(bytes: ByteArray, type: String): String {
        val name = "${next++}." + type.substringAfter('/').substringBefore(';').replace("mpeg", "mp3").replace("jpeg", "jpg")
        byName[name] = StoredFile(bytes, type)
        return "/uploads/$name"
    }

    fun get(path: String): StoredFile? = byName[path.removePrefix("/uploads/")]

    fun remove(path: String) {
        byName.remove(path.removePrefix("/uploads/"))
    }

    /** GET /uploads/… on every role that serves stored files. */
    fun register(router: Router, vararg roles: String) = roles.forEach { role ->
        router.onPrefix(role, "/uploads/") { call ->
            val f = get(call.path) ?: throw ApiError("file_not_found", 404)
            file(f.bytes, f.type)
        }
    }
}

/** The image kind of [bytes] from their first bytes (JPEG, PNG, WebP, GIF), or null. */
fun imageType(bytes: ByteArray): String? {
    fun at(i: Int, s: String) = bytes.size >= i + s.length && s.indices.all { bytes[i + it] == s[it].code.toByte() }
    return when {
        bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size > 8 && bytes[0] == 0x89.toByte() && at(1, "PNG\r\n") -> "image/png"
        at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
        at(0, "GIF8") -> "image/gif"
        else -> null
    }
}

/** Stores an uploaded image part, or fails with [typeError] / [sizeError] (over [maxBytes]). */
fun Files.putImage(part: Part, typeError: String, sizeError: String, maxBytes: Int = 5 * 1024 * 1024): String {
    val type = imageType(part.bytes) ?: throw ApiError(typeError)
    if (part.bytes.size > maxBytes) throw ApiError(sizeError)
    return put(part.bytes, type)
}
