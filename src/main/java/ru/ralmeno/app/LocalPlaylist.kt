/*
 * Models a local playlist by id and name, keeping its track URIs as strings; createdMs defaults to
 * the time of construction.
 */
package ru.ralmeno.app

data class LocalPlaylist(
    val id: String,
    val name: String,
    val trackUris: List<String> = emptyList(),
    val createdMs: Long = System.currentTimeMillis()
) {
    val trackCountWord: String
        get() = trackUris.size.localTrackCountWord()
}
