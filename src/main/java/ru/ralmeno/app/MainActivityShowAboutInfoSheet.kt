/*
 * Loads the about and legal info and fills the given sheet views. A failed load shows an error
 * line; disabled or empty content shows a placeholder; otherwise each non-blank section and its
 * label are made visible.
 */
package ru.ralmeno.app

import android.view.View
import android.widget.TextView

internal suspend fun fillAboutInfoSheet(
    subtitle: TextView,
    aboutText: TextView,
    title: TextView,
    aboutLabel: TextView,
    legalLabel: TextView,
    legalText: TextView
) {
    val result = ApiClient.loadAboutInfo()

    if (!result.ok) {
        subtitle.text = ""
        aboutText.text = "Не удалось загрузить информацию."
        aboutText.visibility = View.VISIBLE
        return
    }

    title.text = result.title.ifBlank { "О нас" }
    subtitle.text = if (result.updatedAt.isNotBlank()) {
        "RADIO GRIND · обновлено ${result.updatedAt}"
    } else {
        "RADIO GRIND"
    }

    // Trimmed so that whitespace-only text counts as blank in the checks below.
    val about = result.aboutText.trim()
    val legal = result.legalText.trim()

    if (!result.enabled || (about.isBlank() && legal.isBlank())) {
        aboutText.text = "Информация пока не добавлена."
        aboutText.visibility = View.VISIBLE
        return
    }

    if (about.isNotBlank()) {
        aboutLabel.visibility = View.VISIBLE
        aboutText.text = about
        aboutText.visibility = View.VISIBLE
    }

    if (legal.isNotBlank()) {
        legalLabel.visibility = View.VISIBLE
        legalText.text = legal
        legalText.visibility = View.VISIBLE
    }
}
