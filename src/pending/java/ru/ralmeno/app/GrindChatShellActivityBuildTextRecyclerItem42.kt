package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same loadChatAvatar reference as the avatar cell; the name and descriptor must stay in step with
 * the method's signature.
 */
internal class GrindChatShellActivityBuildTextRecyclerItem42(receiver: Any?) : FunctionReferenceImpl(
    3,
    receiver,
    GrindChatShellActivity::class.java,
    "loadChatAvatar",
    "loadChatAvatar(Ljava/lang/String;Landroid/widget/ImageView;Landroid/widget/TextView;)V",
    0
), Function3<String, ImageView, TextView, Unit> {
    public override fun invoke(avatarKey: String, imageView: ImageView, textView: TextView) {
        (this.receiver as GrindChatShellActivity).loadChatAvatar(avatarKey, imageView, textView);
    }
}
