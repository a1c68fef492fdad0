package ru.ralmeno.app

import android.content.Context

/**
 * The owner's "sound" switch from the chat settings. It decides the notification channel and is
 * sent with the push registration, so the server can mark pushes silent.
 */
internal object ChatGlobalSoundPolicy {
    fun isGlobalSoundEnabled(context: Context, ownerAppUserId: Long): Boolean =
        ChatSettingsStore(context).read(ownerAppUserId).globalSoundEnabled
}
