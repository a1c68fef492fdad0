// A replacement of the app's backend for local runs and tests (stubs/): every seed, in this one file.
// Only what no job of the app creates is seeded: an admin account, the genres, one active contest, the
// about text, the lyrics rights notice, the app-update record, the radio's own announcement, and for the
// chat one open room with a default chat and one more, the GIF and sticker libraries (images the server
// draws itself, Images.kt) and the news. Everything else (accounts, tracks, albums, playlists, contest
// entries and votes, messages, direct rooms, personal stickers) comes from requests.
package ru.ralmeno.stubs

const val ADMIN_EMAIL = "admin@media.example"
const val ADMIN_PASSWORD = "admin-stubs-1"

fun seed(stubs: Stubs) {
    stubs.accounts.create(ADMIN_EMAIL, ADMIN_PASSWORD, "Администратор").apply {
        role = "admin"
        isChatAdmin = true
    }

    val music = stubs.music
    music.genres += listOf("Хип-хоп", "Рэп", "Поп", "Рок", "Электроника", "Инди", "Лоу-фай", "Джаз", "Эмбиент", "Другое")

    // Tracks come in and votes are taken at once, so that both jobs work on one contest.
    music.contest = Contest(
        id = music.nextId("contest"),
        title = "Мясорубка",
        rules = "Один трек от участника: MP3, обложка и текст песни. Голосуйте за три лучших трека: " +
            "1 место — 3 балла, 2 место — 2 балла, 3 место — 1 балл. За свой трек голосовать нельзя.",
        maxRanks = 3,
    ).apply {
        acceptingTracks = true
        votingEnabled = true
        finished = false
    }

    music.about = linkedMapOf(
        "enabled" to true,
        "title" to "О нас",
        "about_text" to "Музыка и радио от независимых авторов: слушайте, загружайте свои треки, " +
            "собирайте плейлисты и участвуйте в конкурсе.",
        "legal_text" to "Загружая трек, автор подтверждает, что владеет правами на музыку, текст и обложку.",
        "updated_at" to "2026-01-15",
    )
    music.lyricsRightsNotice = "Текст песни принадлежит её автору и показан с его согласия."

    // The app's own versionCode is 1: no update is offered.
    music.appUpdate = linkedMapOf(
        "latest_version_code" to 1,
        "latest_version_name" to "1.0",
        "min_supported_version_code" to 1,
        "force_update" to false,
        "apk_url" to "",
        "message" to "",
        "required_message" to "Эта версия приложения устарела. Установите новую, чтобы продолжить.",
    )

    stubs.radio.apply {
        title = "Эфир"
        artist = "RADIO GRIND"
        startedAt = System.currentTimeMillis() / 1000
    }

    seedChat(stubs.chat, stubs.files)
}

private fun seedChat(chat: Chat, files: Files) {
    val room = Room(chat.nextId("room"), "GRIND", "group").apply {
        slug = "grind"
        description = "Общая комната слушателей и авторов"
    }
    chat.rooms[room.id] = room
    listOf("Общий чат" to "general", "Музыка" to "music").forEachIndexed { i, (title, slug) ->
        val c = RoomChat(chat.nextId("room_chat"), room.id, title)
        c.slug = slug
        c.isDefault = i == 0
        c.sortOrder = i
        chat.chats[c.id] = c
    }

    fun add(type: String, title: String, path: String, mime: String, bytes: ByteArray) {
        val id = chat.nextId("library")
        chat.library[id] = LibItem(id, type, title, path, mime, bytes)
        chat.assets[path] = StoredFile(bytes, mime)
    }
    // Stickers: round faces in four colours.
    listOf("Радость" to 0xFFF2C14E.toInt(), "Огонь" to 0xFFE8553E.toInt(), "Спокойствие" to 0xFF4EA8DE.toInt(), "Лайк" to 0xFF57C785.toInt())
        .forEachIndexed { i, (title, colour) ->
            val png = Images.png(96, 96) { x, y ->
                fun within(cx: Int, cy: Int, r: Int) = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r
                val smile = within(48, 50, 26) && !within(48, 46, 22) && y > 56
                when {
                    within(34, 38, 6) || within(62, 38, 6) || smile -> 0xFF2B2B2B.toInt()
                    within(48, 48, 44) -> colour
                    else -> 0
                }
            }
            add("sticker", title, "/assets/chat-media/stickers/face-${i + 1}.png", "image/png", png)
        }
    // GIFs: a pulsing dot, a blinking heart shape and a moving stripe, two to four frames each.
    val palette = listOf(0x1E1E2E, 0xF2C14E, 0xE8553E, 0x4EA8DE)
    add("gif", "Пульс", "/assets/chat-media/gifs/pulse.gif", "image/gif", Images.gif(48, 48, palette, listOf(10, 18).map { r ->
        { x: Int, y: Int -> if ((x - 24) * (x - 24) + (y - 24) * (y - 24) <= r * r) 1 else 0 }
    }, 40))
    add("gif", "Сердце", "/assets/chat-media/gifs/heart.gif", "image/gif", Images.gif(48, 48, palette, listOf(2, 0).map { c ->
        { x: Int, y: Int ->
            val u = (x - 24) / 14.0
            val v = (20 - y) / 14.0
            if ((u * u + v * v - 1).let { it * it * it } - u * u * v * v * v <= 0) c else 0
        }
    }, 50))
    add("gif", "Волна", "/assets/chat-media/gifs/wave.gif", "image/gif", Images.gif(48, 48, palette, (0 until 4).map { f ->
        { x: Int, _: Int -> if ((x / 6 + f) % 4 == 0) 3 else 0 }
    }, 20))

    fun cover(top: Int, bottom: Int) = files.put(Images.png(320, 180) { _, y ->
        val t = y / 179.0
        fun mix(shift: Int) = ((top shr shift and 255) * (1 - t) + (bottom shr shift and 255) * t).toInt() shl shift
        0xFF000000.toInt() or mix(16) or mix(8) or mix(0)
    }, "image/png")
    val origin = chat.stubs.origin("files")
    chat.news += linkedMapOf(
        "id" to 1L, "status" to "active", "category_label" to "Конкурс", "title" to "Мясорубка",
        "subtitle" to "Конкурс треков независимых авторов", "cover_url" to origin + cover(0xE8553E, 0x1E1E2E),
        "short_description" to "Загрузите свой трек и голосуйте за лучшие работы.",
        "full_description" to "Один трек от участника: MP3, обложка и текст песни. Победителей выбирают слушатели.",
        "rules" to "Трек должен быть вашим. Голосовать за свой трек нельзя.", "accepted_genres" to "Хип-хоп, рэп, поп, рок, электроника",
        "rejected_genres" to "", "lyrics_language" to "Русский", "lyrics_theme" to "Свободная", "duration_text" to "До конца месяца",
        "voting_rules" to "1 место — 3 балла, 2 место — 2 балла, 3 место — 1 балл.",
        "discussion_url" to "", "broadcast_url" to "", "results_url" to "",
        "schedule" to listOf(
            linkedMapOf("id" to 1L, "date_text" to "1–20 число", "title" to "Приём треков", "description" to "Загрузка через приложение."),
            linkedMapOf("id" to 2L, "date_text" to "21–28 число", "title" to "Голосование", "description" to "Три голоса у каждого слушателя."),
        ),
    )
    chat.news += linkedMapOf(
        "id" to 2L, "status" to "completed", "category_label" to "Эфир", "title" to "Первый эфир радио",
        "subtitle" to "Итоги запуска", "cover_url" to origin + cover(0x4EA8DE, 0x1E1E2E),
        "short_description" to "Радио GRIND вышло в эфир с треками участников.", "full_description" to "Спасибо всем, кто слушал первый эфир.",
        "schedule" to emptyList<Any>(),
    )
}
