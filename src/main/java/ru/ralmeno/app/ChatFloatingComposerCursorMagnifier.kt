package ru.ralmeno.app

import android.os.Build
import android.widget.EditText
import android.widget.Magnifier

/**
 * Magnifier, показываемый в точке, заданной в router-space и приведённой
 * к локальным координатам поля ввода.
 *
 * Границы поля передаются при каждом показе и не кэшируются.
 */
internal class ChatFloatingComposerCursorMagnifier(private val input: EditText) {
    private var magnifier: Magnifier? = null

    /**
     * Показывает magnifier сфокусированным в [routerX]×[routerY] (в router-space).
     */
    fun showAtRouterPosition(
        routerX: Float,
        routerY: Float,
        inputBounds: FloatArray,
    ) {
        // Magnifier exists from API 28 (P) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (!input.isAttachedToWindow || input.width <= 0 || input.height <= 0) return

        // Переводим в локальные координаты поля и ограничиваем его размерами.
        val localX = (routerX - inputBounds[0]).coerceIn(0f, input.width.toFloat())
        val localY = (routerY - inputBounds[1]).coerceIn(0f, input.height.toFloat())

        // Failures while showing are ignored.
        runCatching {
            // Created once on first show and reused until release.
            val m = magnifier ?: Magnifier(input).also { magnifier = it }
            m.show(localX, localY)
        }
    }

    fun dismiss() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching { magnifier?.dismiss() }
    }

    fun release() {
        dismiss()
        // After release, the next show creates a new Magnifier.
        magnifier = null
    }

    private companion object {
        const val LEFT = 0
        const val TOP = 1
    }
}
