/*
 * Lists the four built-in chat wallpapers, each an id constant paired with Russian display texts,
 * and answers lookups by id.
 */
package ru.ralmeno.app

object ChatWallpaperCatalog {
    const val MIDNIGHT_MESH = "midnight_mesh"
    const val GRAPHITE_WAVES = "graphite_waves"
    const val ARCTIC_GLOW = "arctic_glow"
    const val CRIMSON_EMBER = "crimson_ember"

    val items: List<ChatBuiltInWallpaper> = listOf(
        ChatBuiltInWallpaper(MIDNIGHT_MESH, "Полночная сетка", "Холодный синий свет и тонкая геометрия"),
        ChatBuiltInWallpaper(GRAPHITE_WAVES, "Графитовые волны", "Спокойный тёмный рельеф"),
        ChatBuiltInWallpaper(ARCTIC_GLOW, "Северное сияние", "Бирюзово-синие мягкие потоки"),
        ChatBuiltInWallpaper(CRIMSON_EMBER, "Красный импульс", "Тёмный графит с красным свечением")
    )

    /**
     * Linear search returning the first entry with exactly this id, or null for an unknown id;
     * isSupported is true only when this finds one.
     */
    fun find(id: String): ChatBuiltInWallpaper? =
        items.firstOrNull { it.id == id }

    fun isSupported(id: String): Boolean =
        find(id) != null
}
