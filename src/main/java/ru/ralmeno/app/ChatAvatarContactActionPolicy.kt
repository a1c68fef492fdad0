/*
 * Chooses whether a user's avatar offers adding or removing a contact, then maps that choice to
 * its label, icon and danger flag. Callers resolve first, then use spec for display and
 * successMessage or errorMessage with the outcome.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatAvatarContactActionPolicy {
    /**
     * REMOVE needs a positive id, a known snapshot and a matching contact. Otherwise the result is
     * ADD: an unknown snapshot or id 0 gives ADD even if the user is listed.
     */
    fun resolve(
        snapshotKnown: Boolean,
        contacts: List<ChatContact>,
        targetUserId: Long
    ): ChatAvatarContactAction =
        if (targetUserId > 0L && snapshotKnown && contacts.any { it.userId == targetUserId }) {
            ChatAvatarContactAction.REMOVE
        } else {
            ChatAvatarContactAction.ADD
        }

    fun spec(action: ChatAvatarContactAction): ChatAvatarContactActionSpec =
        when (action) {
            ChatAvatarContactAction.ADD -> ChatAvatarContactActionSpec(
                label = "Добавить контакт",
                iconRes = R.drawable.ic_chat_contact_add_premium,
                danger = false
            )
            ChatAvatarContactAction.REMOVE -> ChatAvatarContactActionSpec(
                label = "Удалить контакт",
                iconRes = R.drawable.ic_chat_contact_remove_premium,
                danger = true
            )
        }

    /**
     * When changed is false, the contact state already matched, so the text reports a no-op.
     */
    fun successMessage(action: ChatAvatarContactAction, changed: Boolean): String =
        when (action) {
            ChatAvatarContactAction.ADD ->
                if (changed) "Контакт добавлен" else "Пользователь уже в контактах"
            ChatAvatarContactAction.REMOVE ->
                if (changed) "Контакт удалён" else "Контакт уже удалён"
        }

    /**
     * Codes are trimmed and lowercased first, so " Rate_Limited " matches. Unknown codes get a
     * generic failure text for the action.
     */
    fun errorMessage(action: ChatAvatarContactAction, error: String): String =
        when (error.trim().lowercase(Locale.ROOT)) {
            "auth_required", "owner_changed" -> "Аккаунт изменился. Повторите действие"
            "rate_limited" -> "Слишком много изменений контактов. Попробуйте позже"
            "self_contact_forbidden" -> "Нельзя добавить себя в контакты"
            "bad_user_id", "user_unavailable" -> "Пользователь недоступен"
            "contact_limit_reached" -> "Достигнут лимит контактов"
            else -> when (action) {
                ChatAvatarContactAction.ADD -> "Не удалось добавить контакт"
                ChatAvatarContactAction.REMOVE -> "Не удалось удалить контакт"
            }
        }
}
