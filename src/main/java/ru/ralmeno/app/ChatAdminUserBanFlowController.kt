/*
 * Runs an admin's ban and unban of a chat user from an Android activity. It first resolves whether
 * the avatar action should be ban or unban. A ban goes through a duration picker and then a
 * confirmation dialog, an unban through a single confirmation, and each request is launched on the
 * given scope. Every step rechecks that the activity is alive, that the acting owner id still
 * equals currentOwnerAppUserId and that canManageMessages still holds, because both can change
 * while dialogs are open or requests run. A per-target set blocks a second action on the same user
 * until the first finishes, and release ends it all.
 */
package ru.ralmeno.app

import android.app.Activity
import android.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The owner and rights callbacks are called on every check rather than cached, so a change of
 * owner or rights takes effect at the very next check.
 */
class ChatAdminUserBanFlowController(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val currentOwnerAppUserId: () -> Long,
    private val canManageMessages: (Long) -> Boolean,
    private val showFeedback: (String) -> Unit
) {
    /**
     * Target ids with a ban or unban request running. beginAction adds them, the coroutine's
     * finally removes them, and prepareAction checks them early so no dialog opens for a user who
     * is already being handled.
     */
    private val inFlightTargetUserIds = mutableSetOf<Long>()
    /**
     * At most one dialog of each kind is tracked. The dismiss listeners clear a field only if it
     * still points at their own dialog, so a late dismiss of an older dialog cannot wipe a newer
     * one.
     */
    private var durationDialog: AlertDialog? = null
    private var confirmationDialog: AlertDialog? = null
    /**
     * Never reset once set: isActivityUsable returns false from then on, so the controller cannot
     * be reused after release.
     */
    private var released = false
    /**
     * Only resolveAvatarAction and release bump this counter, so it filters state results only,
     * never ban or unban results.
     */
    private var stateRequestToken = 0L

    internal fun resolveAvatarAction(
        ownerAppUserId: Long,
        targetUserId: Long,
        onResolved: (ChatAvatarModerationAction?) -> Unit
    ) {
        // Each call supersedes earlier state requests; stale results are dropped in canDeliver.
        val requestToken = ++stateRequestToken
        // Here onResolved is never called, so the caller gets no callback. The token is already
        // bumped, so any earlier state request's result is dropped too.
        if (!isActivityUsable()) return
        // Non-positive ids resolve to null with no feedback shown.
        if (ownerAppUserId <= 0L || targetUserId <= 0L) {
            onResolved(null)
            return
        }
        if (!isAuthorityCurrent(ownerAppUserId)) {
            showFeedback("Права администратора не подтверждены. Обновите чат")
            onResolved(null)
            return
        }

        scope.launch {
            try {
                val state = ChatAdminUserBanApiClient.fetchState(ownerAppUserId, targetUserId)
                // Checked after the suspending fetch. If a newer resolveAvatarAction started,
                // release ran, the activity ended or the owner changed, both the result and
                // onResolved are dropped silently.
                if (!canDeliver(requestToken, ownerAppUserId)) return@launch
                if (!state.ok) {
                    showFeedback(errorMessage(state.error, state.message, stateRequest = true))
                    onResolved(null)
                    return@launch
                }
                onResolved(
                    if (state.isBanned) ChatAvatarModerationAction.UNBAN
                    else ChatAvatarModerationAction.BAN
                )
            } catch (error: CancellationException) {
                // Rethrown so the coroutine cancels normally instead of being caught below as a
                // failed status check.
                throw error
            } catch (error: Throwable) {
                if (canDeliver(requestToken, ownerAppUserId)) {
                    showFeedback("Не удалось проверить статус блокировки")
                    onResolved(null)
                }
            }
        }
    }

    internal fun showBan(ownerAppUserId: Long, targetUserId: Long, author: String) {
        if (!prepareAction(ownerAppUserId, targetUserId)) return
        // The default index is clamped into range, so a default of 7 with five options selects
        // index 4.
        val options = ChatAdminBanDurationPolicy.all()
        var selectedIndex = ChatAdminBanDurationPolicy.defaultIndex()
            .coerceIn(0, options.lastIndex)
        // The trimmed name is computed once and reused by both dialogs and the final feedback.
        val safeAuthor = safeAuthor(author)
        // Closing any open dialogs first keeps only one moderation dialog on screen.
        dismissDialogs()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Выберите срок блокировки")
            .setSingleChoiceItems(
                options.map { it.label }.toTypedArray(),
                selectedIndex
            ) { _, which ->
                if (which in options.indices) selectedIndex = which
            }
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Продолжить") { _, _ ->
                confirmBan(ownerAppUserId, targetUserId, safeAuthor, options[selectedIndex])
            }
            .create()
        durationDialog = dialog
        dialog.setOnDismissListener {
            if (durationDialog === dialog) durationDialog = null
        }
        showDialogSafely(dialog)
    }

    internal fun showUnban(ownerAppUserId: Long, targetUserId: Long, author: String) {
        if (!prepareAction(ownerAppUserId, targetUserId)) return
        val safeAuthor = safeAuthor(author)
        dismissDialogs()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Снять блокировку")
            .setMessage(
                "Пользователь: $safeAuthor\n\n" +
                    "После разблокировки пользователь снова получит полный доступ к GRIND CHAT."
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Разблокировать") { _, _ ->
                executeUnban(ownerAppUserId, targetUserId, safeAuthor)
            }
            .create()
        confirmationDialog = dialog
        dialog.setOnDismissListener {
            if (confirmationDialog === dialog) confirmationDialog = null
        }
        showDialogSafely(dialog)
    }

    /**
     * Calling this again does nothing. Bumping the token drops pending state results, and since
     * isActivityUsable now fails, running ban or unban coroutines show no feedback. Clearing the
     * set makes their later finally removal harmless.
     */
    internal fun release() {
        if (released) return
        released = true
        stateRequestToken += 1L
        dismissDialogs()
        inFlightTargetUserIds.clear()
    }

    /**
     * Called from the duration dialog's positive button. AlertDialog dismisses that dialog on the
     * click, and its listener clears durationDialog, so only this confirmation stays tracked.
     */
    private fun confirmBan(
        ownerAppUserId: Long,
        targetUserId: Long,
        author: String,
        duration: ChatAdminBanDurationOption
    ) {
        if (!isActivityUsable()) return
        if (!isAuthorityCurrent(ownerAppUserId)) {
            showFeedback("Права администратора изменились. Обновите чат")
            return
        }

        // Permanent bans need a separate unban, while timed bans expire on their own.
        val durationWarning = if (duration.permanent) {
            "Бессрочную блокировку можно снять отдельным действием «Разблокировать»."
        } else {
            "После окончания срока доступ восстановится автоматически."
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Подтвердить блокировку")
            .setMessage(
                "Пользователь: $author\n" +
                    "Срок: ${duration.label}\n\n" +
                    "Пользователь не сможет читать, отправлять сообщения или использовать другие функции GRIND CHAT.\n\n" +
                    durationWarning
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Заблокировать") { _, _ ->
                executeBan(ownerAppUserId, targetUserId, author, duration)
            }
            .create()
        confirmationDialog = dialog
        dialog.setOnDismissListener {
            if (confirmationDialog === dialog) confirmationDialog = null
        }
        showDialogSafely(dialog)
    }

    private fun executeBan(
        ownerAppUserId: Long,
        targetUserId: Long,
        author: String,
        duration: ChatAdminBanDurationOption
    ) {
        // Rights are rechecked because the dialogs may have stayed open while the owner or
        // permissions changed.
        if (!beginAction(ownerAppUserId, targetUserId, "Блокировка")) return
        scope.launch {
            try {
                val result = ChatAdminUserBanApiClient.banUser(
                    ownerAppUserId,
                    targetUserId,
                    duration.key
                )
                // Only the owner and activity are checked here, not the token, so the outcome
                // still shows if a state request started meanwhile.
                if (canDeliver(ownerAppUserId)) {
                    if (result.ok) {
                        // ok with changed false means the server reports that the ban was already
                        // in effect.
                        val message = if (result.changed) {
                            "$author заблокирован ${duration.successLabel}"
                        } else {
                            "Блокировка пользователя $author уже действует"
                        }
                        showFeedback(message)
                    } else {
                        showFeedback(errorMessage(result.error, result.message))
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (canDeliver(ownerAppUserId)) {
                    showFeedback("Не удалось заблокировать пользователя")
                }
            } finally {
                // The finally block runs on success, error and cancellation, so the target is
                // always unlocked.
                inFlightTargetUserIds.remove(targetUserId)
            }
        }
    }

    private fun executeUnban(ownerAppUserId: Long, targetUserId: Long, author: String) {
        if (!beginAction(ownerAppUserId, targetUserId, "Разблокировка")) return
        scope.launch {
            try {
                val result = ChatAdminUserBanApiClient.unbanUser(ownerAppUserId, targetUserId)
                if (canDeliver(ownerAppUserId)) {
                    if (result.ok) {
                        val message = if (result.changed) {
                            "$author разблокирован"
                        } else {
                            "Пользователь $author уже разблокирован"
                        }
                        showFeedback(message)
                    } else {
                        showFeedback(errorMessage(result.error, result.message))
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (canDeliver(ownerAppUserId)) {
                    showFeedback("Не удалось разблокировать пользователя")
                }
            } finally {
                inFlightTargetUserIds.remove(targetUserId)
            }
        }
    }

    /**
     * Gate run before any dialog opens. Invalid ids fail silently, while lost rights and an
     * in-flight target show feedback.
     */
    private fun prepareAction(ownerAppUserId: Long, targetUserId: Long): Boolean {
        if (!isActivityUsable()) return false
        if (ownerAppUserId <= 0L || targetUserId <= 0L) return false
        if (!isAuthorityCurrent(ownerAppUserId)) {
            showFeedback("Права администратора не подтверждены. Обновите чат")
            return false
        }
        if (targetUserId in inFlightTargetUserIds) {
            showFeedback("Действие с этим пользователем уже выполняется…")
            return false
        }
        return true
    }

    private fun beginAction(ownerAppUserId: Long, targetUserId: Long, actionLabel: String): Boolean {
        if (!isAuthorityCurrent(ownerAppUserId)) {
            showFeedback("Права администратора изменились. Обновите чат")
            return false
        }
        // Set.add returns false when the id is already present, so checking and marking happen in
        // one step. A second confirm for the same user is refused until the first request's
        // finally block runs.
        if (!inFlightTargetUserIds.add(targetUserId)) {
            showFeedback("$actionLabel этого пользователя уже выполняется…")
            return false
        }
        return true
    }

    /**
     * The fields are nulled here directly rather than relying on the dismiss listeners having run.
     */
    private fun dismissDialogs() {
        durationDialog?.dismiss()
        confirmationDialog?.dismiss()
        durationDialog = null
        confirmationDialog = null
    }

    /**
     * If the activity is gone or show throws, the field still pointing at this dialog is cleared
     * so a dialog that never appeared is not kept. Feedback is shown only while the activity is
     * usable.
     */
    private fun showDialogSafely(dialog: AlertDialog) {
        if (!isActivityUsable()) {
            if (durationDialog === dialog) durationDialog = null
            if (confirmationDialog === dialog) confirmationDialog = null
            return
        }
        try {
            dialog.show()
        } catch (error: Throwable) {
            if (durationDialog === dialog) durationDialog = null
            if (confirmationDialog === dialog) confirmationDialog = null
            if (isActivityUsable()) {
                showFeedback("Не удалось открыть окно модерации")
            }
        }
    }

    /**
     * This two-argument form adds the token check used only for state requests.
     */
    private fun canDeliver(requestToken: Long, ownerAppUserId: Long): Boolean =
        requestToken == stateRequestToken && canDeliver(ownerAppUserId)

    private fun canDeliver(ownerAppUserId: Long): Boolean =
        isActivityUsable() && currentOwnerAppUserId() == ownerAppUserId

    /**
     * Authority needs both: the id must still be the current owner, and canManageMessages must
     * allow it.
     */
    private fun isAuthorityCurrent(ownerAppUserId: Long): Boolean =
        currentOwnerAppUserId() == ownerAppUserId &&
            canManageMessages(ownerAppUserId)

    private fun isActivityUsable(): Boolean =
        !released && !activity.isFinishing && !activity.isDestroyed

    /**
     * For example "  abc  " becomes "abc", a blank name becomes the default label, and longer
     * names are cut to 80 characters.
     */
    private fun safeAuthor(author: String): String =
        author.trim().ifBlank { "Пользователь" }.take(80)

    /**
     * A non-blank server message always wins over the error code.
     */
    private fun errorMessage(
        error: String,
        serverMessage: String,
        stateRequest: Boolean = false
    ): String =
        if (serverMessage.isNotBlank()) {
            serverMessage
        } else {
            // Several codes share the same text. Unknown codes get a generic text that differs for
            // state requests, because stateRequest is true only in resolveAvatarAction.
            when (error) {
                "forbidden" -> "Недостаточно прав администратора GRIND CHAT"
                "admin_required" -> "Недостаточно прав администратора GRIND CHAT"
                "self_ban_forbidden" -> "Нельзя заблокировать собственный аккаунт"
                "last_admin_forbidden" -> "Нельзя заблокировать последнего доступного администратора"
                "invalid_ban_contract" -> "Сервер вернул некорректное подтверждение блокировки"
                "invalid_unban_contract" -> "Сервер вернул некорректное подтверждение разблокировки"
                "invalid_state_contract" -> "Сервер вернул некорректный статус блокировки"
                "bad_duration" -> "Некорректный срок блокировки"
                "bad_target_user_id" -> "Пользователь не найден"
                "bad_banned_until" -> "Некорректный срок блокировки"
                "ban_deadline_not_future" -> "Некорректный срок блокировки"
                "ban_would_weaken_existing" ->
                    "Новый срок короче действующей блокировки. Сначала разблокируйте пользователя"
                "user_not_found" -> "Пользователь не найден"
                "owner_changed" -> "Аккаунт чата изменился. Повторите действие"
                "auth_required" -> "Аккаунт чата изменился. Повторите действие"
                else -> if (stateRequest) {
                    "Не удалось проверить статус блокировки"
                } else {
                    "Не удалось выполнить действие модерации"
                }
            }
        }
}
