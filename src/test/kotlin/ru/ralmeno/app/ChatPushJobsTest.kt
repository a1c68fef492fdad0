/*
 * Drives the app's Firebase messaging service under Robolectric as a phone would. Before each test
 * a FirebaseApp is started through its init provider, and after each test it is cleared. Each test
 * signs a user in and hands the service either a token or a hand-built RemoteMessage. It then
 * checks the stub server's device records or the notifications held by the shadowed
 * NotificationManager. The push helper reads the recipient's registration key and install id back
 * from the stub server, so `registered` must run before any push.
 */
package ru.ralmeno.app

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ralmeno.stubs.User

/**
 * This is a getter, not a stored value, so each read goes to TestBackend.stubs as it stands at
 * that moment.
 */
private val server get() = TestBackend.stubs

/** C39: push through the real firebase-messaging: token registration, notifications, tap routing, banner, quick reply. */
@RunWith(RobolectricTestRunner::class)
class ChatPushJobsTest : ChatJobTest() {
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()
    /** Android starts the manifest's providers with the process (Robolectric does not): FirebaseInitProvider initialises FirebaseApp. */
    @Before
    fun firebaseStarts() {
        Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java).create()
    }

    /** The process ends: later tests start without a FirebaseApp, as before. */
    @After
    fun firebaseEnds() = com.google.firebase.FirebaseApp.clearInstancesForTest()

    /**
     * The list is read afresh on each access, so a check made after a push sees everything posted
     * by then, and an empty list means nothing was shown.
     */
    private val notifications get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    /** What Firebase does on the phone: it hands the app a token (here no push server can issue one). */
    private fun firebaseHandsIn(token: String) =
        Robolectric.buildService(GrindFirebaseMessagingService::class.java).create().get().onNewToken(token)

    /** Signed in, notifications allowed (MainActivity asks), and this install registered with the server. */
    private fun registered(user: User): MainActivity {
        // The permission is granted before signIn, so MainActivity's request finds it already
        // held.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = signIn(user)
        // The token embeds the user id, so user 17 hands in fcm-token-17 and tokens of different
        // users in one run never clash.
        firebaseHandsIn("fcm-token-${user.id}")
        // Registration reaches the server asynchronously, so the test polls until this user has a
        // device record, which push later depends on.
        waitFor("the device registered") { server.chat.devices.values.any { it.userId == user.id } }
        return main
    }

    /** The push the backend sends for [user]'s registered device. */
    private fun push(user: User, type: String, vararg fields: Pair<String, Any>) {
        // The map key is the registration id and the value's fields carry install_id. Both `first`
        // and `getValue` throw NoSuchElementException if the user never registered.
        val (registration, device) = server.chat.devices.entries.first { it.value.userId == user.id }
        // Caller fields are added after the defaults, so a key given twice takes the caller's
        // value; aPushForAnotherOwnerShowsNothing overrides recipient_chat_user_id this way.
        val data = mapOf(
            "type" to type, "push_contract_version" to 5, "recipient_chat_user_id" to user.id,
            "recipient_install_id" to device.fields.getValue("install_id"), "recipient_registration_id" to registration,
        ) + fields
        // RemoteMessage data holds only strings, so every value is turned with toString; for
        // example, push_contract_version 5 arrives as "5".
        val message = com.google.firebase.messaging.RemoteMessage.Builder("${user.id}@fcm.googleapis.com")
            .setData(data.mapValues { it.value.toString() }).build()
        Robolectric.buildService(GrindFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
        // Idling the main looper runs whatever delivery posted to it before the caller inspects
        // notifications.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The chat title is fixed to the general chat's name, which the tap test later expects in the
     * chat header.
     */
    private fun messagePush(user: User, sender: User, room: Long, chat: Long, id: Long, text: String) = push(
        user, "message_new_v5", "room_id" to room, "room_chat_id" to chat, "message_id" to id, "sender_user_id" to sender.id,
        "sender_name" to sender.displayName, "message_preview" to text, "chat_title" to "Общий чат",
    )

    @Test
    fun theTokenFirebaseHandsInRegistersThisInstall() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val me = newUser("Читатель")
        signIn(me)
        // Firebase's own token request fails here (no Google Play services): the sync job asks for a retry and stays.
        assertTrue(await("the sync job's run") { ChatFcmTokenManager.runScheduledSync(app) })
        assertTrue(app.getSystemService(android.app.job.JobScheduler::class.java)!!.getPendingJob(ChatFcmSyncScheduler.JOB_ID) != null)
        // Nothing reached the server yet, so the device record that appears next can only come
        // from the token handed in below.
        assertTrue(server.chat.devices.values.none { it.userId == me.id })
        firebaseHandsIn("fcm-token-new")
        // The condition also matches the token value, so a record for this user without that token
        // would not pass.
        waitFor("the device on the server") { server.chat.devices.values.any { it.userId == me.id && it.fields["fcm_token"] == "fcm-token-new" } }
    }

    @Test
    fun aMessagePushShowsTheSenderAndText() {
        val (room, general) = newRoom("Пуш показ")
        val me = newUser("Читатель")
        val other = newUser("Отправитель")
        registered(me)
        val id = other.say(room, general, "текст из пуша")
        messagePush(me, other, room, general, id, "текст из пуша")
        // `single()` fails if the push produced no notification or more than one.
        val shown = notifications.single()
        // The `!!` fails the test if the notification was not posted with MessagingStyle.
        val style = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!
        assertEquals("Отправитель", style.messages.single().person!!.name.toString())
        assertEquals("текст из пуша", style.messages.single().text.toString())
    }

    @Test
    fun aPushForAnotherOwnerShowsNothing() {
        val (room, general) = newRoom("Пуш чужой")
        val me = newUser("Читатель")
        val other = newUser("Отправитель")
        registered(me)
        val id = other.say(room, general, "не мне")
        // The same device receives the push, but recipient_chat_user_id is overridden with the
        // sender's id, so the payload names an owner other than the signed-in user.
        push(me, "message_new_v5", "room_id" to room, "room_chat_id" to general, "message_id" to id, "recipient_chat_user_id" to other.id)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun tappingTheNotificationOpensTheChatOnThatMessage() {
        val (room, general) = newRoom("Пуш переход")
        val me = newUser("Читатель")
        val other = newUser("Отправитель")
        registered(me)
        // Eighty lines make a long history, so the fifth one, ids[4], sits far from the newest
        // messages.
        val ids = (1..80).map { other.say(room, general, "строка $it") }
        messagePush(me, other, room, general, ids[4], "строка 5")
        // The notification's PendingIntent is unwrapped to the Intent it would start, and `open`
        // launches that Intent as the tap.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        val chat = open(tap)
        chat.until("the chat around the message") { chat.currentMessages.any { m -> m.id == ids[4] } }
        assertTrue(chat.shows("# Общий чат"))
        val row = ChatMessageRowUpdater.findMessageRow(ChatMessageRowUpdater.messageList(chat.messagesScrollView!!)!!, ids[4])!!
        // The condition passes once the row's top, minus the scroll offset, lies within the
        // visible height: top 1200, scrollY 1000 and height 800 give 200, which is inside 0..800.
        chat.until("the message in view") { row.top - chat.messagesScrollView!!.scrollY in 0..chat.messagesScrollView!!.height }
    }

    @Test
    fun aDirectMessageShowsTheInAppBannerWithQuickReply() {
        val (room) = newRoom("Пуш баннер")
        val me = newUser("Читатель")
        val other = newUser("Личный")
        val chat = chatOf(me).openChat("Пуш баннер")
        // The socket up since sign-in (ChatGlobalMessageNotifier's) is already "connected", but the banner hears only the open chat's own one.
        chat.until("my chat's socket subscribed") { server.chat.realtime.subscribed(me.id, room) }
        // The other user opens a direct room with me over the API, and its room_id is where the
        // message below goes.
        val direct = other.post("start_direct.php", "user_id=${me.id}").getLong("room_id")
        val id = other.say(direct, 0, "лично тебе")
        chat.until("the banner") { it.viewWithText("лично тебе") != null && it.fieldHinted("Быстрый ответ") != null }
        assertTrue(chat.shows("Личный"))
        chat.screen().type("Быстрый ответ", "отвечаю сразу")
        chat.screen().tap("Отправить")
        chat.until("the reply on the server") { server.chat.messagesOf(direct, 0).any { m -> m.content == "отвечаю сразу" } }
        // My read pointer equal to the direct message's id shows that the quick reply also marked
        // the message read.
        chat.until("the message read") { server.chat.pointer(me.id, direct, 0) == id }
    }

    @Test
    fun chatReadClearsTheNotification() {
        val (room, general) = newRoom("Пуш прочтение")
        val me = newUser("Читатель")
        val other = newUser("Отправитель")
        registered(me)
        val id = other.say(room, general, "прочитаю на другом телефоне")
        messagePush(me, other, room, general, id, "прочитаю на другом телефоне")
        assertEquals(1, notifications.size)
        // The chat_read's last read id equals the shown message's id, and the notification must be
        // gone right after delivery.
        push(me, "chat_read", "room_id" to room, "room_chat_id" to general, "last_read_message_id" to id)
        assertTrue(notifications.isEmpty())
    }
}
