package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GrindChatShellActivityAvatarCell2(receiver: Any?) : FunctionReferenceImpl(
    3,
    receiver,
    GrindChatShellActivity::class.java,
    "loadChatAvatar",
    "loadChatAvatar(Ljava/lang/String;Landroid/widget/ImageView;Landroid/widget/TextView;)V",
    0
), Function3<String, ImageView, TextView, Unit> {
    /**
     * The receiver must be a GrindChatShellActivity; any other receiver makes this call throw
     * ClassCastException.
     */
    override fun invoke(avatarKey: String, imageView: ImageView, textView: TextView) {
        (this.receiver as GrindChatShellActivity).loadChatAvatar(avatarKey, imageView, textView);
    }
}
