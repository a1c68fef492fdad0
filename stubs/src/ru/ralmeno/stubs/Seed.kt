// A replacement of the app's backend for local runs and tests (stubs/): every seed, in this one file.
// Only what no job of the app creates is seeded: an admin account, the genres, one active contest, the
// about text, the lyrics rights notice, the app-update record and the radio's own announcement.
// Everything else (accounts, tracks, albums, playlists, contest entries and votes) comes from requests.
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
}
