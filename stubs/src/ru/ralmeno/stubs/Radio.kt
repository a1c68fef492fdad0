// A replacement of the app's backend for local runs and tests (stubs/): the live radio on every radio
// host: what is on air at /api/now-playing.php and the stream at /. On air is the newest public track;
// before any upload, the seeded record and a tone the server makes itself (Audio.kt).
package ru.ralmeno.stubs

class Radio(private val stubs: Stubs) {
    /** What is announced while no track was uploaded (seeded). */
    var title = ""
    var artist = ""
    var startedAt = 0L
    private val tone by lazy { Mp3.tone(30) }

    fun onAir(): Track? = stubs.music.tracks.values.filter { stubs.music.visible(it, null) }.maxByOrNull { it.id }

    fun register(router: Router) {
        router.on("radio", "/api/now-playing.php") {
            val music = stubs.music
            val t = onAir()
            ok(
                "title" to (t?.title ?: title),
                "artist" to (t?.let { music.artistName(it.userId, it.profileId) } ?: artist),
                "cover" to (t?.cover?.takeIf { it.isNotEmpty() }?.let { stubs.origin("music") + it } ?: ""),
                // relative: the app resolves it against https://stream.radio.example
                "stream_url" to "/",
                "started_at" to (t?.let { it.createdAt / 1000 } ?: startedAt),
            )
        }
        router.on("radio", "/") {
            file(onAir()?.let { stubs.files.get(it.audio)?.bytes } ?: tone, "audio/mpeg")
        }
    }
}
