package ru.ralmeno.app

/**
 * Возвращает длину префикса, совпадающего с отправленным текстом, или 0. Всё
 * добавленное после снимка остаётся обычным черновиком пользователя.
 */
internal object ChatComposerDurableSubmissionPolicy {
    /**
     * Example: submitted "hi" with current "hi there" returns 2; current "ho" or "h" returns 0. An
     * empty submission always returns 0.
     */
    internal fun retirePrefixLength(currentText: CharSequence, submittedText: String): Int {
        if (submittedText.isEmpty() || currentText.length < submittedText.length) return 0
        for (index in submittedText.indices) {
            if (currentText[index] != submittedText[index]) return 0
        }
        return submittedText.length
    }
}
