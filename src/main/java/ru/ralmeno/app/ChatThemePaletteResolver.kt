/*
 * Picks one of two hard-coded chat palettes from a theme mode and the system dark flag. SYSTEM
 * follows the caller's systemDark value. dark() and light() each build a new ChatThemePalette from
 * positional colour values and pass in a ChatNewsPalette from darkNews() or lightNews(). Every
 * colour goes through argb, which turns an eight-digit hex string into a packed Int. Nothing is
 * cached, so each call creates new palette objects.
 */
package ru.ralmeno.app

object ChatThemePaletteResolver {
    /**
     * The when has no else branch, so adding a ChatThemeMode value stops this from compiling until
     * it gets its own branch. Example: SYSTEM with systemDark = false returns light().
     */
    fun resolve(mode: ChatThemeMode, systemDark: Boolean): ChatThemePalette = when (mode) {
        ChatThemeMode.LIGHT -> light()
        ChatThemeMode.DARK -> dark()
        ChatThemeMode.SYSTEM -> if (systemDark) dark() else light()
    }

    /**
     * Arguments are positional, so each must sit at the index of the matching ChatThemePalette
     * parameter. light() uses the same layout, so a slot added or moved here must be changed there
     * too. The leading Boolean is false here and true in light().
     */
    fun dark(): ChatThemePalette {
        return ChatThemePalette(
            false, argb("FF000000"), argb("FF0E0E10"), argb("FF09090B"), argb("FF17171A"),
            argb("FF1C1C21"), argb("FF0D263A"), argb("FF081826"), argb("FF2B2B31"), argb("FF356384"),
            argb("FFFFFFFF"), argb("FFA7A7B0"), argb("FF74747E"), argb("FF4F89B3"), argb("FF87B3D3"), darkNews(),
            argb("FF242A34"), argb("FF1B212B"), argb("FF201C2E"), argb("FF17171A"), argb("FF3E3660"),
            argb("FF31485F"), argb("FF061F34"), argb("FF03101D"), argb("FF124267"), argb("FF98B0C6"),
            argb("FF1C1C21"), argb("FF33D68A"), argb("FFF44958"), argb("FF060D16"), argb("FF03080E"),
            argb("FF0B1826"), argb("FF03080E"), argb("FF02060B"), argb("FFCFC9F0"), argb("FF1C1C21"),
            argb("FFCDD4E0"), argb("FF07090D"), argb("24FFFFFF"), argb("FFAFB9CA"), argb("840C1924"),
            argb("964F89B3"), argb("223997EC"), argb("4870CDFF"), argb("FF121216"), argb("FF121216"),
            argb("FF121216"), argb("FF0E2232"), argb("FF201D18"), argb("FF0E0E10"), argb("FFCDE0EE"),
            argb("FF0C1924"), argb("FFD7D3EB"), argb("FF1C1C21"), argb("FF524680"), argb("FF0C1924"),
            argb("FF090E14"), argb("FF22425C"), argb("FF19191E"), argb("FF0E2232"), argb("FFD5E8F4"),
            argb("FF0A4578"), argb("FF0A1826"), argb("8259B5FF"), argb("69467CB0"), argb("FFD6E2F3"),
            argb("FF083762"), argb("FF0A1C32"), argb("FF070F18"), argb("FF122032"), argb("FF04121E"),
            argb("FF03080E"), argb("FF0C2234"), argb("FF070F18"), argb("FF122032"), argb("FF0F1F2C"),
            argb("FF06101A"), argb("FF03080E"), argb("FF0C1F2F"), argb("FF526984"), argb("FFFFFFFF"),
            argb("FFFFFFFF"), argb("FFFFFFFF"), argb("FFFFACB6"), argb("FFFFC278"), argb("FFFF97A0"),
            argb("FF6C9FCF"),
        )
    }

    /**
     * Follows dark() slot for slot, with the leading flag set to true and lightNews() in the
     * position where dark() passes darkNews().
     */
    fun light(): ChatThemePalette {
        return ChatThemePalette(
            true, argb("FFF4F7FB"), argb("FFF4F7FB"), argb("FFEAF0F6"), argb("FFFFFFFF"),
            argb("FFF1F4F8"), argb("FFE8F2FA"), argb("FFDCEAF5"), argb("FFD7DEE8"), argb("FF8DB4D1"),
            argb("FF17202A"), argb("FF5D6B7A"), argb("FF8592A1"), argb("FF3F7FAE"), argb("FF2F6F9B"), lightNews(),
            argb("FFF9FCFA"), argb("FFF0F8F3"), argb("FFF7FCF8"), argb("FFEDF6F0"), argb("FFC2DDD0"),
            argb("FFB7D8C7"), argb("FFE6F1FB"), argb("FFD6E9FA"), argb("FF8DB9DE"), argb("FF4F7798"),
            argb("FFFFFFFF"), argb("FF249A67"), argb("FFD94A59"), argb("FFFFFFFF"), argb("FFF3F6FA"),
            argb("FFD9E0E9"), argb("FFEEF4F9"), argb("FFF8FAFC"), argb("FF5A5F79"), argb("FFFFFFFF"),
            argb("FF2F6F9B"), argb("FFFFFFFF"), argb("2E2F6F9B"), argb("FF536171"), argb("D9EDF5FB"),
            argb("FF8DB4D1"), argb("263F7FAE"), argb("704F89B3"), argb("FFFFFFFF"), argb("FFFFFFFF"),
            argb("FFF2F5F8"), argb("FFDCEAF5"), argb("FF4F89B3"), argb("FF2F6F9B"), argb("FF315F7D"),
            argb("FFE7F2F9"), argb("FF5F5673"), argb("FFF2EEF7"), argb("FFB7A6CA"), argb("FFE9F3FA"),
            argb("FFDDEBF5"), argb("FF8DB4D1"), argb("FFFFFFFF"), argb("FFDCEAF5"), argb("FF315F7D"),
            argb("FF4F89B3"), argb("FFE5ECF3"), argb("FF7FB5DA"), argb("FFB9C7D5"), argb("FF314454"),
            argb("FFDCEAF5"), argb("FFE8F2FA"), argb("FFFFFFFF"), argb("FFD6E0EA"), argb("FFF7FAFD"),
            argb("FFEAF0F6"), argb("FFD4DFE9"), argb("FFFFFFFF"), argb("FFD6E0EA"), argb("FFE8F2FA"),
            argb("FFFFFFFF"), argb("FFF4F7FB"), argb("FFD7DEE8"), argb("FF7A8998"), argb("FF315F7D"),
            argb("FF315F7D"), argb("FFFFFFFF"), argb("FFFFB8C0"), argb("FFB66A16"), argb("FFD14350"),
            argb("FF3F7FAE"),
        )
    }

    /**
     * Positional like the theme palettes, so darkNews and lightNews must keep ChatNewsPalette's
     * constructor order. It is private and used only by dark().
     */
    private fun darkNews(): ChatNewsPalette = ChatNewsPalette(
        argb("FF080F19"), argb("FF0B131E"), argb("FF1C2D40"), argb("FF2D597E"),
        argb("FFB2BECF"), argb("FFC4CDDA"), argb("FFCDD4DE"), argb("FF91BEE0"), argb("FF9DE7C3"),
        argb("FF114137"), argb("FFA0B0C5"), argb("FF162231"), argb("FFF4979F"), argb("FF231418"),
        argb("FF4B282F"), argb("FF2A1418"), argb("FF5E2D34"), argb("FFDDE7F0"), argb("FF142A3D"),
        argb("FF2F5776"), argb("FF0D1927"), argb("FF597C9D"), argb("FF050B12"), argb("FFA9C6DE"),
        argb("FF000000"),
    )

    /**
     * Light counterpart of darkNews(), used only by light().
     */
    private fun lightNews(): ChatNewsPalette = ChatNewsPalette(
        argb("FFFFFFFF"), argb("FFF1F4F8"), argb("FFD7DEE8"), argb("FF8DB4D1"),
        argb("FF5D6B7A"), argb("FF536171"), argb("FF425466"), argb("FF2F6F9B"), argb("FF166A49"),
        argb("FFE4F5EC"), argb("FF5D6B7A"), argb("FFE7EDF3"), argb("FFB93343"), argb("FFFCE8EA"),
        argb("FFE9AAB2"), argb("FFFFF1F2"), argb("FFE7A1AA"), argb("FFFFFFFF"), argb("FF2F6F9B"),
        argb("FF245979"), argb("FFE8F2FA"), argb("FF5E86A3"), argb("FFF3F6FA"), argb("FF2F6F9B"),
        argb("FFF4F7FB"),
    )

    /**
     * Parses through Long because an opaque value such as FFFFFFFF is above Int.MAX_VALUE, and
     * String.toInt(16) would throw on it. toInt() then keeps the low 32 bits, so FFFFFFFF becomes
     * -1 and FF000000 becomes -16777216. Input that is not valid hex throws NumberFormatException.
     */
    private fun argb(hex: String): Int = hex.toLong(16).toInt()
}
