/*
 * Drives the app's account flows through its real screens under Robolectric and checks each result
 * both in the activity and in the stubs server's account store. Each test makes its own
 * server-side account, starts the app with launchApp, fills the account sheet by field hint and
 * taps by label text. waitFor then runs the main looper until the app's background work changes
 * authUser or shows a message. The steps go in order: launch, sign in, then wait, because signIn
 * only taps and returns before the login finishes.
 */
package ru.ralmeno.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** M1–M7: the account jobs, from the launcher's screen against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppJobTest() {
    /**
     * One server is shared by every test in the JVM, so accounts made here outlive the test; that
     * is why each account gets a fresh e-mail.
     */
    private val server get() = TestBackend.stubs

    /** An account made on the server side, as if registered earlier on another device. */
    private fun existingUser(password: String = "password123") =
        server.accounts.create(TestBackend.newEmail(), password, "Слушатель")

    /**
     * Each step looks up the sheet again through dialogRoot, which returns the dialog shown last.
     * Nothing here waits for the reply, so the caller must call waitFor itself.
     */
    private fun signIn(activity: MainActivity, email: String, password: String) {
        tapView(activity.accountButton)
        dialogRoot().type("Email", email)
        dialogRoot().type("Пароль", password)
        dialogRoot().tap("ВОЙТИ")
    }

    /**
     * The password must match existingUser's default, or the login never completes and waitFor
     * times out.
     */
    private fun signedIn(): MainActivity {
        val user = existingUser()
        val activity = launchApp()
        signIn(activity, user.email, "password123")
        waitFor("login") { activity.authUser != null }
        return activity
    }

    @Test
    fun m1LogInWithEmailAndPassword() {
        val user = existingUser()
        val activity = launchApp()
        signIn(activity, user.email, "password123")
        waitFor("login") { activity.authUser != null }
        assertEquals(user.id, activity.authUser!!.id)
        // The account button shows the first letter of the display name: "Слушатель" gives "С".
        assertEquals("С", activity.accountButton.text.toString())
        // The session the app keeps is one the server issued to this user.
        assertEquals(user.id, server.accounts.userFor(ApiClient.currentAuthToken())!!.id)
    }

    @Test
    fun m1WrongPasswordIsRefusedOnTheSheet() {
        val user = existingUser()
        val activity = launchApp()
        signIn(activity, user.email, "not-the-password")
        waitFor("the refusal") { dialogRoot().viewWithText("Неверный email или пароль") != null }
        assertNull(activity.authUser)
        // An empty token means a refused login keeps no session.
        assertTrue(ApiClient.currentAuthToken().isEmpty())
    }

    @Test
    fun m2RegisterCreatesTheAccountAndSignsIn() {
        val email = TestBackend.newEmail("new")
        val activity = launchApp()
        tapView(activity.accountButton)
        dialogRoot().tap("Создать аккаунт")
        dialogRoot().type("Ник", "Новичок")
        dialogRoot().type("Email", email)
        dialogRoot().type("Пароль 8+", "password123")
        dialogRoot().tap("СОЗДАТЬ АККАУНТ")
        waitFor("registration") { activity.authUser != null }
        val created = server.accounts.byEmail(email)!!
        assertEquals("Новичок", created.displayName)
        assertEquals(created.id, activity.authUser!!.id)
    }

    @Test
    fun m3PasswordResetRequestReachesTheServer() {
        val user = existingUser()
        val activity = launchApp()
        tapView(activity.accountButton)
        dialogRoot().tap("Забыли пароль?")
        dialogRoot().type("Email", user.email)
        dialogRoot().tap("ОТПРАВИТЬ ССЫЛКУ")
        waitFor("the confirmation") { activity.screenRoot.viewWithText("Если аккаунт найден, письмо отправлено") != null }
        // The server counts reset requests per e-mail: three more within the window are refused.
        repeat(3) { runCatching { server.accounts.requestReset(user.email) } }
        assertTrue(runCatching { server.accounts.requestReset(user.email) }.isFailure)
    }

    @Test
    fun m4SessionIsRestoredOnStartFromTheServer() {
        val user = existingUser()
        // The first launch only stores the session; the second launch must restore it without
        // signing in again.
        launchApp().also { signIn(it, user.email, "password123"); waitFor("login") { it.authUser != null } }
        // Changed on the server meanwhile: the next start must show the server's account, not a stale copy.
        user.displayName = "Переименован"
        val restarted = launchApp()
        waitFor("me") { restarted.authUser?.displayName == "Переименован" }
        // The letter follows the new name: "Переименован" gives "П".
        assertEquals("П", restarted.accountButton.text.toString())
    }

    @Test
    fun m5LogOutRevokesTheSession() {
        val activity = signedIn()
        val token = ApiClient.currentAuthToken()
        tapView(activity.accountButton)
        dialogRoot().tap("Выйти из аккаунта")
        waitFor("logout") { activity.authUser == null && ApiClient.currentAuthToken().isEmpty() }
        // This is waited for separately, because the server may revoke the token after the app has
        // already cleared its local state.
        waitFor("the server revoked the token") { server.accounts.userFor(token) == null }
    }

    @Test
    fun m6EditProfileNameAndAvatar() {
        val activity = signedIn()
        tapView(activity.accountButton)
        dialogRoot().tap("Изменить профиль")
        dialogRoot().tap("Выбрать аватар")
        // This must come right after the avatar tap, since answerPicker answers the activity that
        // was started last.
        answerPicker(activity, pngFile(activity.cacheDir))
        dialogRoot().type("Имя", "Новое имя")
        dialogRoot().tap("СОХРАНИТЬ")
        waitFor("saved") { activity.authUser?.displayName == "Новое имя" }
        val user = server.accounts.userFor(ApiClient.currentAuthToken())!!
        assertEquals("Новое имя", user.displayName)
        assertNotEquals("", user.avatar)
        // The app's avatar URL comes from the server's upload, not from the local file that was
        // picked.
        assertTrue(activity.authUser!!.avatarUrl.startsWith("https://"))
    }

    @Test
    fun m7ChangePassword() {
        val activity = signedIn()
        tapView(activity.accountButton)
        dialogRoot().tap("Сменить пароль")
        dialogRoot().type("Текущий пароль", "password123")
        dialogRoot().type("Новый пароль", "another-secret")
        dialogRoot().type("Повторите новый пароль", "another-secret")
        dialogRoot().tap("СМЕНИТЬ ПАРОЛЬ")
        waitFor("changed") { activity.screenRoot.viewWithText("Пароль изменён") != null }
        val user = server.accounts.userFor(ApiClient.currentAuthToken())!!
        assertTrue(server.accounts.checkPassword(user, "another-secret"))
    }

    @Test
    fun m7MismatchedRepeatIsCaughtBeforeTheServer() {
        val activity = signedIn()
        tapView(activity.accountButton)
        dialogRoot().tap("Сменить пароль")
        dialogRoot().type("Текущий пароль", "password123")
        dialogRoot().type("Новый пароль", "another-secret")
        dialogRoot().type("Повторите новый пароль", "different-one")
        dialogRoot().tap("СМЕНИТЬ ПАРОЛЬ")
        waitFor("the refusal") { activity.screenRoot.viewWithText("Пароли не совпадают") != null }
        val user = server.accounts.userFor(ApiClient.currentAuthToken())!!
        // The old password still works, so no change reached the server.
        assertTrue(server.accounts.checkPassword(user, "password123"))
    }
}
