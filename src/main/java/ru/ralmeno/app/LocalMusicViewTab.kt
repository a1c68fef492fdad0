/*
 * Enumerates three local music tabs, each paired with a Russian label string.
 */
package ru.ralmeno.app

enum class LocalMusicViewTab(val label: String) {
    TRACKS("Треки"),
    FOLDERS("Папки / Альбомы"),
    PLAYLISTS("Плейлисты")
}
