package ru.ralmeno.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.ralmeno.app.ChatAdminRoomManagementApiClient.Member
import ru.ralmeno.app.ChatAdminRoomManagementApiClient.Room
import ru.ralmeno.app.ChatAdminRoomManagementApiClient.RoomChat
import ru.ralmeno.app.ChatAdminRoomManagementApiClient.UserCandidate
import ru.ralmeno.app.ChatAdminRoomManagementUiController.State

/**
 * Runs the admin page (rooms, chats, members, icons) as a full-screen overlay over host for one
 * owner. Each open starts a new generation; every async result is checked with isCurrent, so a
 * response that arrives after close, reopen or an account switch changes nothing.
 */
class ChatAdminRoomManagementCoordinator(
    internal val activity: Activity,
    private val scope: CoroutineScope,
    val ownerAppUserId: Long,
    private val host: () -> ViewGroup?,
    private val palette: () -> ChatThemePalette,
    private val loadRoomIcon: (String, ImageView, TextView) -> Unit,
    /** Opens the image picker for a room icon and reports the picked image, if any. */
    private val pickRoomIcon: (Room, (Uri) -> Unit) -> Unit,
    /** The rooms directory changed: reload it (deletedChatId/deletedRoom tell what disappeared). */
    internal val onDirectoryMutation: (roomId: Long, deletedChatId: Long, deletedRoom: Boolean) -> Unit,
    internal val onRoomIconChanged: (roomId: Long, iconUrl: String) -> Unit,
    private val showDialog: (Dialog) -> Unit = { it.show() },
    private val onClosed: () -> Unit = {},
) {
    internal var state: State = State()

    private var overlay: FrameLayout? = null
    private var generation = 0L
    private var reloadJob: Job? = null
    private var searchJob: Job? = null
    private val trackedDialogs = mutableListOf<Dialog>()

    private val callbacks = ChatAdminRoomManagementUiController.Callbacks(
        onBack = { close() },
        onReload = ReloadReference(this),
        onCreateRoom = ShowCreateRoomDialogReference(this),
        onToggleSecret = ConfirmToggleSecretReference(this),
        onPickRoomIcon = LaunchRoomIconPickerReference(this),
        onRemoveRoomIcon = ConfirmRemoveRoomIconReference(this),
        onDeleteRoom = ConfirmDeleteRoomReference(this),
        onCreateChat = ShowCreateChatDialogReference(this),
        onDeleteChat = ConfirmDeleteChatReference(this),
        onAddMember = ShowAddMemberDialogReference(this),
        onRemoveMember = ConfirmRemoveMemberReference(this),
        loadRoomIcon = loadRoomIcon,
    )

    fun isOpen(): Boolean = overlay != null

    fun open() {
        if (overlay != null) return
        val targetHost = host() ?: return
        if (ownerAppUserId <= 0L || ApiClient.cachedUser()?.id != ownerAppUserId) return
        generation += 1L
        val page = FrameLayout(activity).apply {
            // Consumes touches so the chat underneath never reacts while the page is open.
            isClickable = true
            isFocusable = true
        }
        overlay = page
        targetHost.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        state = State(loading = true)
        render(false)
        reload()
    }

    fun close() {
        val current = overlay ?: return
        overlay = null
        generation += 1L
        reloadJob?.cancel()
        searchJob?.cancel()
        reloadJob = null
        searchJob = null
        trackedDialogs.toList().forEach { runCatching { it.dismiss() } }
        trackedDialogs.clear()
        (current.parent as? ViewGroup)?.removeView(current)
        state = State()
        onClosed()
    }

    internal fun isCurrent(overlay: View, owner: Long, requestGeneration: Long): Boolean =
        this.overlay === overlay &&
            requestGeneration == generation &&
            owner == ownerAppUserId &&
            ApiClient.cachedUser()?.id == owner &&
            !activity.isFinishing &&
            !activity.isDestroyed

    /**
     * Rebuilds the page from state. preserveScroll keeps the list where the admin left it, which
     * every update after an action wants; only the first render starts at the top.
     */
    internal fun render(preserveScroll: Boolean) {
        val page = overlay ?: return
        val oldScrollY = if (preserveScroll) findScroll(page)?.scrollY ?: 0 else 0
        page.removeAllViews()
        val content = ChatAdminRoomManagementUiController.render(activity, palette(), state, callbacks)
        page.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (oldScrollY > 0) findScroll(content)?.let { scroll -> scroll.post { scroll.scrollTo(0, oldScrollY) } }
    }

    fun reload() {
        val page = overlay ?: return
        val owner = ownerAppUserId
        val requestGeneration = generation
        state = state.copy(loading = true, error = "")
        render(true)
        reloadJob?.cancel()
        reloadJob = scope.launch { runReload(owner, page, requestGeneration) }
    }

    /**
     * Runs one admin action. Only one action runs at a time: pendingAction holds the key of the
     * running one and a second tap is ignored until it ends.
     */
    internal fun mutate(
        pendingKey: String,
        directoryRoomId: Long,
        deletedChatId: Long,
        deletedRoom: Boolean,
        request: suspend () -> ChatAdminRoomManagementApiClient.ActionResult,
    ) {
        val page = overlay ?: return
        if (state.pendingAction.isNotBlank()) {
            Toast.makeText(activity, "Дождитесь завершения предыдущего действия", Toast.LENGTH_SHORT).show()
            return
        }
        val owner = ownerAppUserId
        val requestGeneration = generation
        state = state.copy(pendingAction = pendingKey, error = "")
        render(true)
        scope.launch {
            runMutation(request, page, owner, requestGeneration, directoryRoomId, deletedChatId, deletedRoom)
        }
    }

    internal fun errorMessage(code: String): String = when (code.trim()) {
        "owner_changed" -> "Аккаунт сменился. Откройте админ-меню заново"
        "auth_required", "chat_token_error" -> "Нужно войти в аккаунт"
        "forbidden", "not_admin", "admin_required" -> "Недостаточно прав администратора"
        "network_error", "network_timeout" -> "Нет соединения с сервером"
        "invalid_snapshot_contract", "invalid_search_contract", "invalid_action_contract" -> "Некорректный ответ сервера"
        "slug_taken", "duplicate_slug" -> "Такой адрес уже занят"
        "bad_room_id", "room_not_found" -> "Комната не найдена"
        "chat_not_found" -> "Чат не найден"
        "user_not_found" -> "Пользователь не найден"
        "icon_too_large" -> "Картинка слишком большая (до 2 МБ)"
        "icon_source_unavailable" -> "Не удалось прочитать картинку"
        "" -> "Операция не выполнена"
        else -> "Ошибка: ${code.trim()}"
    }

    internal fun showTrackedDialog(dialog: Dialog) {
        if (overlay == null) return
        trackedDialogs += dialog
        dialog.setOnDismissListener { trackedDialogs -= dialog }
        showDialog(dialog)
    }

    fun showCreateRoomDialog() {
        if (overlay == null) return
        val form = formLayout()
        val title = formField("Название комнаты")
        val slug = formField("Адрес (латиница, необязательно)")
        val description = formField("Описание").apply { maxLines = 3 }
        val secret = CheckBox(activity).apply { text = "Скрытая комната (только участники)" }
        form.addView(title)
        form.addView(slug)
        form.addView(description)
        form.addView(secret)
        AlertDialog.Builder(activity)
            .setTitle("Новая комната")
            .setView(form)
            .setPositiveButton("Создать", CreateRoomDialogClickListener(title, this, slug, description, secret))
            .setNegativeButton("Отмена", null)
            .create()
            .also { showTrackedDialog(it) }
    }

    fun showCreateChatDialog(room: Room) {
        if (overlay == null) return
        val form = formLayout()
        val title = formField("Название чата")
        val slug = formField("Адрес (латиница, необязательно)")
        val description = formField("Описание").apply { maxLines = 3 }
        form.addView(title)
        form.addView(slug)
        form.addView(description)
        AlertDialog.Builder(activity)
            .setTitle("Новый чат в «${room.title}»")
            .setView(form)
            .setPositiveButton("Создать") { _, _ ->
                val cleanTitle = title.text?.toString().orEmpty().trim()
                if (cleanTitle.isBlank()) {
                    Toast.makeText(activity, "Введите название чата", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                mutate("create_chat:${room.id}", room.id, 0L, false) {
                    createChatRequest(room, cleanTitle, slug, description)
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
            .also { showTrackedDialog(it) }
    }

    fun showAddMemberDialog(room: Room) {
        val page = overlay ?: return
        val owner = ownerAppUserId
        val requestGeneration = generation
        val form = formLayout()
        val query = formField("Имя или почта")
        val status = TextView(activity).apply {
            textSize = 12f
            text = "Поиск…"
        }
        val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        form.addView(query)
        form.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        form.addView(
            ScrollView(activity).apply { addView(results) },
            LinearLayout.LayoutParams(-1, dp(280)).apply { topMargin = dp(6) },
        )
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Добавить в «${room.title}»")
            .setView(form)
            .setNegativeButton("Закрыть", null)
            .create()
        fun search(text: String) {
            searchJob?.cancel()
            status.text = "Поиск…"
            searchJob = scope.launch {
                searchAndShowUsers(text, page, owner, requestGeneration, dialog, results, status, room)
            }
        }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty())
        })
        dialog.setOnShowListener { search("") }
        showTrackedDialog(dialog)
    }

    internal fun userCandidateRow(user: UserCandidate, onClick: () -> Unit): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        addView(TextView(activity).apply {
            text = if (user.isChatAdmin) "${user.username} · админ" else user.username
            textSize = 14f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        if (user.email.isNotBlank()) {
            addView(TextView(activity).apply {
                text = user.email
                textSize = 11f
                alpha = 0.7f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        }
    }

    fun confirmToggleSecret(room: Room) {
        val makeSecret = !room.isSecret
        confirm(
            if (makeSecret) "Сделать комнату скрытой?" else "Сделать комнату открытой?",
            if (makeSecret) "Комнату увидят только её участники." else "Комнату увидят все пользователи чата.",
            if (makeSecret) "Скрыть" else "Открыть",
        ) {
            mutate("set_room_secret:${room.id}", room.id, 0L, false) { setRoomSecretRequest(this, room, makeSecret) }
        }
    }

    fun launchRoomIconPicker(room: Room) {
        if (overlay == null) return
        val requestGeneration = generation
        pickRoomIcon(room) { uri ->
            // The picker returns after an activity round trip; the page may be gone by then.
            if (overlay == null || requestGeneration != generation) return@pickRoomIcon
            mutate("set_room_icon:${room.id}", room.id, 0L, false) {
                ChatAdminRoomIconUploadApiClient.upload(activity, ownerAppUserId, room.id, uri)
            }
        }
    }

    fun confirmRemoveRoomIcon(room: Room) {
        confirm("Удалить иконку комнаты?", "Вместо иконки будет показана первая буква названия.", "Удалить") {
            mutate("remove_room_icon:${room.id}", room.id, 0L, false) { removeRoomIconRequest(this, room) }
        }
    }

    fun confirmDeleteRoom(room: Room) {
        confirm("Удалить комнату «${room.title}»?", "Все чаты комнаты и их сообщения будут удалены.", "Удалить") {
            mutate("delete_room:${room.id}", room.id, 0L, true) { deleteRoomRequest(this, room) }
        }
    }

    fun confirmDeleteChat(room: Room, chat: RoomChat) {
        confirm("Удалить чат «${chat.title}»?", "Сообщения этого чата будут удалены.", "Удалить") {
            mutate("delete_chat:${chat.id}", room.id, chat.id, false) { deleteChatRequest(this, chat) }
        }
    }

    fun confirmRemoveMember(room: Room, member: Member) {
        confirm("Убрать ${member.username} из «${room.title}»?", "Пользователь потеряет доступ к скрытой комнате.", "Убрать") {
            mutate("remove_member:${room.id}:${member.userId}", 0L, 0L, false) { removeMemberRequest(this, room, member) }
        }
    }

    private fun confirm(title: String, message: String, action: String, onConfirm: () -> Unit) {
        if (overlay == null) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> onConfirm() }
            .setNegativeButton("Отмена", null)
            .create()
            .also { showTrackedDialog(it) }
    }

    private fun formLayout(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
    }

    private fun formField(hintText: String): EditText = EditText(activity).apply {
        hint = hintText
        maxLines = 1
        textSize = 14f
        inputType = InputType.TYPE_CLASS_TEXT
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    private fun findScroll(view: View): ScrollView? {
        if (view is ScrollView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) findScroll(view.getChildAt(index))?.let { return it }
        }
        return null
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    companion object {
        /**
         * Positive button of the create-room form; the fields are read at click time. A blank
         * title creates nothing.
         */
        @JvmStatic
        fun onRoomFormDialogClick(
            title: EditText,
            coordinator: ChatAdminRoomManagementCoordinator,
            slug: EditText,
            description: EditText,
            secret: CheckBox,
            dialog: DialogInterface,
            which: Int,
        ) {
            if (which != DialogInterface.BUTTON_POSITIVE) return
            val cleanTitle = title.text?.toString().orEmpty().trim()
            if (cleanTitle.isBlank()) {
                Toast.makeText(coordinator.activity, "Введите название комнаты", Toast.LENGTH_SHORT).show()
                return
            }
            coordinator.mutate("create_room", 0L, 0L, false) {
                coordinator.createRoomRequest(cleanTitle, slug, description, secret)
            }
        }
    }
}
