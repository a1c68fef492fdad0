/*
 * Shows a short user message and skips blank text. It uses a snackbar on the screen root when one
 * is given, and otherwise a short toast.
 */
package ru.ralmeno.app

import android.content.Context
import android.widget.FrameLayout
import android.widget.Toast

fun mainActivityShowUiMessage(context: Context, screenRoot: FrameLayout?, message: String) {
    // isBlank also treats text made only of whitespace as empty.
    if (message.isBlank()) return
    if (screenRoot != null) {
        AppSnackbar.show(screenRoot, message)
    } else {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
