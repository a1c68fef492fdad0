// A replacement of the app's backend for local runs and tests (stubs/): the chat's files — photos,
// video, audio, stickers and documents sent with send_media.php and served back at
// uploads.app.example/api/chat_media.php to those who may see them, the GIF and sticker libraries on
// chat.sample-app.example, personal sticker packs and saved stickers.
package ru.ralmeno.stubs

private val EXTENSIONS = mapOf(
    "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif", "video/mp4" to "mp4",
    "audio/mpeg" to "mp3", "audio/mp3" to "mp3", "audio/x-mp3" to "mp3", "audio/ogg" to "ogg", "audio/wav" to "wav", "audio/x-wav" to "wav",
    "application/pdf" to "pdf", "application/zip" to "zip", "text/plain" to "txt", "application/msword" to "doc",
    "application/vnd.ms-excel" to "xls", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
)

/** Which file extensions each send_media.php presentation takes. */
private val PRESENTATIONS = mapOf(
    "image" to setOf("jpg", "png", "webp", "gif"), "sticker" to setOf("png", "webp"), "video" to setOf("mp4"),
    "audio" to setOf("mp3", "ogg", "wav"), "file" to setOf("pdf", "zip", "txt", "doc", "xls", "docx", "xlsx"),
)

private const val MAX_PERSONAL_STICKER_BYTES = 2 * 1024 * 1024

fun Chat.media() {
    stubs.router.on("chat-media", "/api/chat_media.php") { call ->
        val user = caller(call)
        val m = messages[call.long("message_id")]?.takeIf { !it.deleted && it.upload?.ext == call.text("ext") } ?: throw ApiError("file_not_found", 404)
        room(user, m.roomId)
        file(m.upload!!.bytes, m.upload!!.mime)
    }
    stubs.router.onPrefix("chat-assets", "/assets/chat-media/") { call ->
        assets[call.path]?.let { file(it.bytes, it.type) } ?: throw ApiError("file_not_found", 404)
    }
    on("send_media.php") { call, user ->
        val part = call.file("image") ?: throw ApiError("media_required")
        val presentation = call.text("presentation").takeIf { it in PRESENTATIONS } ?: "image"
        // Images by their first bytes, whatever the part says; other files by the part's type.
        val mime = imageType(part.bytes) ?: part.type.orEmpty().substringBefore(';').trim().lowercase()
        val ext = EXTENSIONS[mime]?.takeIf { it in PRESENTATIONS.getValue(presentation) } ?: throw ApiError("unsupported_media_type")
        if (call.text("client_message_id").isEmpty()) throw ApiError("bad_client_message_id")
        post(call, user, call.text("message")) { it.upload = Upload(part.bytes, mime, ext, presentation, part.filename.orEmpty()) }
    }
    fun sendLibrary(call: Call, user: User, type: String): Map<String, Any?> {
        val item = library[call.long("media_library_id").takeIf { it > 0 } ?: throw ApiError("media_required")]
            ?.takeIf { it.type == type && (it.ownerId == 0L || it.ownerId == user.id) } ?: throw ApiError("media_unavailable", 404)
        if (call.text("client_message_id").isEmpty()) throw ApiError("bad_client_message_id")
        return post(call, user, "") { it.library = item }
    }
    on("send_library_media.php") { call, user -> sendLibrary(call, user, "gif") }
    on("send_sticker.php") { call, user -> sendLibrary(call, user, "sticker") }
    on("media_library.php") { call, _ ->
        val type = call.text("type").ifEmpty { "gif" }
        mapOf("type" to type, "items" to library.values.filter { it.type == type && it.ownerId == 0L }.take(call.int("limit").coerceIn(1, 300)).map { libraryJson(it) })
    }
    on("sticker_library.php") { call, _ ->
        val limit = call.int("limit").takeIf { it > 0 }?.coerceAtMost(300) ?: 120
        mapOf("type" to "sticker", "items" to library.values.filter { it.type == "sticker" && it.ownerId == 0L }.take(limit).map { libraryJson(it) })
    }
    stickers()
}

private fun Chat.stickers() {
    fun ownPack(call: Call, user: User) = packs[call.long("pack_id")]?.takeIf { it.ownerId == user.id } ?: throw ApiError("pack_not_found", 404)
    fun packName(call: Call) = call.text("name").takeIf { it.length in 1..64 } ?: throw ApiError("invalid_name")
    fun remove(item: LibItem) {
        library.remove(item.id)
        assets.remove(item.path)
        saved.values.forEach { it.remove(item.id) }
    }
    on("personal_sticker_packs.php") { _, user ->
        mapOf(
            "limits" to mapOf("max_packs" to 10, "max_per_pack" to 50, "max_per_user" to 500, "max_files_per_request" to 12, "max_file_bytes" to MAX_PERSONAL_STICKER_BYTES),
            "packs" to packs.values.filter { it.ownerId == user.id }.map { pack ->
                val items = library.values.filter { it.packId == pack.id }
                linkedMapOf("id" to pack.id, "name" to pack.name, "sort_order" to pack.sortOrder, "stickers_count" to items.size, "items" to items.mapIndexed { i, it ->
                    linkedMapOf(
                        "media_library_id" to it.id, "pack_id" to pack.id, "file_url" to assetUrl(it.path), "path" to it.path, "mime_type" to it.mime,
                        "file_size" to it.bytes.size, "width" to it.pixels.first, "height" to it.pixels.second, "sort_order" to i,
                    )
                })
            },
        )
    }
    on("personal_sticker_pack_create.php") { call, user ->
        val name = packName(call)
        val mine = packs.values.count { it.ownerId == user.id }
        if (mine >= 10) throw ApiError("pack_limit_reached")
        val pack = Pack(nextId("pack"), user.id, name, mine)
        packs[pack.id] = pack
        mapOf("pack_id" to pack.id)
    }
    on("personal_sticker_pack_update.php") { call, user ->
        ownPack(call, user).name = packName(call)
        emptyMap()
    }
    on("personal_sticker_pack_delete.php") { call, user ->
        val pack = ownPack(call, user)
        library.values.filter { it.packId == pack.id }.forEach(::remove)
        packs.remove(pack.id)
        emptyMap()
    }
    on("personal_sticker_upload.php") { call, user ->
        val pack = ownPack(call, user)
        val files = call.partList.filter { it.name == "stickers[]" && it.filename != null }
        val inPack = library.values.count { it.packId == pack.id }
        val mine = library.values.count { it.ownerId == user.id }
        when {
            files.isEmpty() -> throw ApiError("media_required")
            files.size > 12 || inPack + files.size > 50 || mine + files.size > 500 -> throw ApiError("sticker_limit_reached")
        }
        val kinds = files.map { f ->
            val type = imageType(f.bytes)?.takeIf { it == "image/png" || it == "image/webp" } ?: throw ApiError("unsupported_sticker_type")
            if (f.bytes.size > MAX_PERSONAL_STICKER_BYTES) throw ApiError("sticker_too_large")
            type
        }
        val ids = files.zip(kinds).map { (f, type) ->
            val id = nextId("library")
            val path = "/assets/chat-media/stickers/personal/$id." + type.substringAfter('/')
            assets[path] = StoredFile(f.bytes, type)
            library[id] = LibItem(id, "sticker", "Стикер", path, type, f.bytes).apply {
                ownerId = user.id
                packId = pack.id
            }
            id
        }
        mapOf("media_library_ids" to ids)
    }
    on("personal_sticker_delete.php") { call, user ->
        remove(library[call.long("media_library_id")]?.takeIf { it.ownerId == user.id } ?: throw ApiError("media_unavailable", 404))
        emptyMap()
    }
    on("saved_stickers.php") { call, user ->
        val mine = saved.getOrPut(user.id) { LinkedHashSet() }
        if (call.method != "POST") return@on mapOf("items" to mine.mapNotNull(library::get).map { libraryJson(it, "saved_sticker") })
        val id = call.long("media_library_id")
        val item = library[id]?.takeIf { it.type == "sticker" } ?: throw ApiError("media_unavailable", 404)
        // Personal stickers stay their owner's; only library stickers can be saved.
        val exclusive = item.ownerId != 0L
        when (call.text("action").ifEmpty { "save" }) {
            "save" -> {
                if (exclusive) return@on mapOf("ok" to false, "error" to "exclusive_personal_sticker", "exclusive" to true, "message" to "Этот стикер нельзя сохранить")
                mapOf("saved" to true, "message" to if (mine.add(id)) "Стикер сохранён" else "Стикер уже сохранён")
            }
            "toggle" -> {
                if (exclusive) return@on mapOf("ok" to false, "error" to "exclusive_personal_sticker", "exclusive" to true)
                val now = if (id in mine) !mine.remove(id) else mine.add(id)
                mapOf("saved" to now)
            }
            "delete" -> mapOf("removed" to mine.remove(id))
            else -> throw ApiError("bad_action")
        }
    }
}
