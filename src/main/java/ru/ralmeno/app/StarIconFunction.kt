/*
 * Adapts starIconDrawable into a (count, bright) -> Drawable function value for code that expects
 * one.
 */
package ru.ralmeno.app

import android.graphics.drawable.Drawable

class StarIconFunction(
    private val receiver: MainActivity
) : Function2<Int, Boolean, Drawable> {
    override fun invoke(count: Int, bright: Boolean): Drawable {
        return receiver.starIconDrawable(count, bright)
    }
}
