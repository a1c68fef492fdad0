/*
 * Builds a reusable callback that recomputes the contest submit state. The lyrics and button refs
 * are read on each call, so later assignments to them are picked up.
 */
package ru.ralmeno.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal fun MainActivity.contestSubmitStateUpdater(
    titleInput: EditText,
    contestLyrics: Ref.ObjectRef<String>,
    submit: Ref.ObjectRef<Button?>,
    validationLabel: TextView
): () -> Unit {
    return {
        updateContestSubmitState(
            titleInput = titleInput,
            contestLyrics = contestLyrics.element,
            metricsHost = this,
            submit = submit.element,
            validationLabel = validationLabel
        )
    }
}
