/*
 * Sort options for the local track list, each with its display label.
 */
package ru.ralmeno.app

enum class LocalTrackSortMode(val label: String) {
    TITLE("А — Я"),
    ARTIST("Исполнитель"),
    RECENT("Свежие"),
    DURATION("Длительность"),
    FAVORITES("★ Избранное"),
}
