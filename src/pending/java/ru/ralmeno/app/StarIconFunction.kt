package ru.ralmeno.app

import android.graphics.drawable.Drawable
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches starIconDrawable(Int, Boolean) in the "(IZ)" signature.
 */
class StarIconFunction(
    receiver: MainActivity
) : FunctionReferenceImpl(2, receiver, MainActivity::class.java, "starIconDrawable", "starIconDrawable(IZ)Landroid/graphics/drawable/Drawable;", 0), Function2<Int, Boolean, Drawable> {
    override fun invoke(count: Int, bright: Boolean): Drawable {
        return (receiver as MainActivity).starIconDrawable(count, bright)
    }
}
