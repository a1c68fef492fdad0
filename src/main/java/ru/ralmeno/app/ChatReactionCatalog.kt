/*
 * Holds the fixed list of 30 chat reactions, each pairing a lookup key with the emoji shown and a
 * string resource for its label, and indexes that list by key. The first six entries also serve as
 * the quick reactions. The init block checks counts, key uniqueness and that order when the object
 * is first accessed, throwing IllegalStateException if any check fails. Callers look up a key
 * through resolve.
 */
package ru.ralmeno.app

import androidx.annotation.StringRes

object ChatReactionCatalog {
    data class Entry(
        val key: String,
        val emoji: String,
        @param:StringRes val labelRes: Int,
    )

    /**
     * Must equal the first six keys of all, in the same order, or init fails.
     */
    val quickKeys: List<String> = listOf("❤️", "😂", "🤝", "💯", "🔥", "👍")

    val all: List<Entry> = listOf(
        Entry("❤️", "❤️", R.string.chat_reaction_heart),
        Entry("😂", "😂", R.string.chat_reaction_laugh),
        Entry("🤝", "🤝", R.string.chat_reaction_handshake),
        Entry("💯", "💯", R.string.chat_reaction_hundred),
        Entry("🔥", "🔥", R.string.chat_reaction_fire),
        Entry("👍", "👍", R.string.chat_reaction_like),
        Entry("😮", "😮", R.string.chat_reaction_surprised),
        Entry("😢", "😢", R.string.chat_reaction_sad),
        Entry("😡", "😡", R.string.chat_reaction_angry),
        Entry("👏", "👏", R.string.chat_reaction_applause),
        Entry("🤔", "🤔", R.string.chat_reaction_thinking),
        Entry("🤯", "🤯", R.string.chat_reaction_mind_blown),
        Entry("🎉", "🎉", R.string.chat_reaction_party),
        Entry("🙏", "🙏", R.string.chat_reaction_thanks),
        Entry("👎", "👎", R.string.chat_reaction_dislike),
        Entry("💀", "💀", R.string.chat_reaction_skull),
        Entry("🤘", "🤘", R.string.chat_reaction_rock),
        Entry("🖤", "🖤", R.string.chat_reaction_black_heart),
        Entry("👀", "👀", R.string.chat_reaction_watch),
        Entry("🫡", "🫡", R.string.chat_reaction_salute),
        Entry("🤦", "🤦", R.string.chat_reaction_facepalm),
        Entry("🤷", "🤷", R.string.chat_reaction_shrug),
        Entry("🙄", "🙄", R.string.chat_reaction_skeptical),
        Entry("😬", "😬", R.string.chat_reaction_awkward),
        Entry("🥹", "🥹", R.string.chat_reaction_touched),
        Entry("🫠", "🫠", R.string.chat_reaction_melting),
        Entry("😎", "😎", R.string.chat_reaction_cool),
        Entry("✅", "✅", R.string.chat_reaction_confirm),
        Entry("⚡", "⚡", R.string.chat_reaction_lightning),
        Entry("🤗", "🤗", R.string.chat_reaction_hug),
    )

    /**
     * Built before the init block runs; a duplicate key would keep only its last entry here, but
     * the uniqueness check then fails initialization.
     */
    private val byKey: Map<String, Entry> = all.associateBy(Entry::key)

    /**
     * Returns null for any key not in all.
     */
    fun resolve(key: String): Entry? = byKey[key]

    // Quick reactions must be the leading, unique entries of the catalog.
    init {
        check(quickKeys.size == 6)
        check(all.size == 30)
        // distinct shrinks the list below 30 if any key repeats.
        check(all.map(Entry::key).distinct().size == all.size)
        check(all.take(quickKeys.size).map(Entry::key) == quickKeys)
    }
}
