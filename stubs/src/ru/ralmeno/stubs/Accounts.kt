// A replacement of the app's backend for local runs and tests (stubs/): the accounts that every part
// shares (a chat user id is the app user id), passwords kept as salted PBKDF2 hashes, app tokens, and
// the rate limit of password-reset requests.
package ru.ralmeno.stubs

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class User(val id: Long, var email: String, var passwordHash: String, var displayName: String) {
    var role = "user"
    var avatar = ""
    var canUploadTracks = true
    var isChatAdmin = false
    val createdAt = System.currentTimeMillis()
}

class Accounts(private val files: Files) {
    val users = LinkedHashMap<Long, User>()
    /** App token → user id; logging out or changing the password removes (revokes) tokens. */
    private val tokens = HashMap<String, Long>()
    private val resetRequests = HashMap<String, MutableList<Long>>()
    private val random = SecureRandom()
    private var nextId = 1L

    fun byEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun create(email: String, password: String, displayName: String): User =
        User(nextId++, email.trim(), hash(password), displayName.trim()).also { users[it.id] = it }

    fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return salt.hex() + ":" + pbkdf2(password, salt).hex()
    }

    fun checkPassword(user: User, password: String): Boolean {
        val (salt, expected) = user.passwordHash.split(':')
        return java.security.MessageDigest.isEqual(pbkdf2(password, salt.unhex()), expected.unhex())
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20000, 256)).encoded

    fun issueToken(user: User): String = ByteArray(32).also(random::nextBytes).hex().also { tokens[it] = user.id }

    fun revoke(token: String) {
        tokens.remove(token)
    }

    fun revokeAll(user: User) {
        tokens.values.removeIf { it == user.id }
    }

    fun userFor(token: String): User? = tokens[token]?.let(users::get)

    /** The caller: null when no token was sent; a token that is not (or no longer) valid gets 401 auth_required. */
    fun caller(call: Call): User? =
        if (call.bearer.isEmpty()) null else userFor(call.bearer) ?: throw ApiError("auth_required", 401)

    /** The caller, who must have sent a valid token. */
    fun require(call: Call): User = caller(call) ?: throw ApiError("auth_required", 401)

    /** Records a reset request; more than 3 for one address within 15 minutes are refused. */
    fun requestReset(email: String) {
        val now = System.currentTimeMillis()
        val times = resetRequests.getOrPut(email.trim().lowercase()) { ArrayList() }
        times.removeIf { now - it > 15 * 60_000 }
        if (times.size >= 3) throw ApiError("too_many_attempts", 429)
        times += now
        byEmail(email)?.let { println("stubs: password reset requested for user ${it.id} <${it.email}>") }
    }

    /** The "user" object of the music API. */
    fun json(user: User, call: Call): Map<String, Any?> = linkedMapOf(
        "id" to user.id,
        "email" to user.email,
        "display_name" to user.displayName,
        "role" to user.role,
        "avatar_url" to call.url(user.avatar),
        "owner_display_name" to user.displayName,
        "can_upload_tracks" to user.canUploadTracks,
        "is_chat_admin" to user.isChatAdmin,
    )

    /** Log in, register, password reset, me, log out, profile and password change. */
    fun register(router: Router, role: String) {
        router.on(role, "/api/auth_login.php") { call ->
            val user = byEmail(call.text("email"))
            if (user == null || !checkPassword(user, call.form["password"].orEmpty())) throw ApiError("invalid_credentials")
            ok("token" to issueToken(user), "user" to json(user, call))
        }
        router.on(role, "/api/auth_register.php") { call ->
            val name = call.text("display_name")
            val email = call.text("email")
            val password = call.form["password"].orEmpty()
            when {
                name.length !in 2..80 -> throw ApiError("invalid_name")
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> throw ApiError("invalid_email")
                password.length < 8 -> throw ApiError("weak_password")
                byEmail(email) != null -> throw ApiError("email_exists", 409)
            }
            val user = create(email, password, name)
            ok("token" to issueToken(user), "user" to json(user, call))
        }
        router.on(role, "/api/auth_password_reset_request.php") { call ->
            val email = call.text("email")
            if (!email.contains('@')) throw ApiError("invalid_email")
            requestReset(email)
            ok()
        }
        router.on(role, "/api/me.php") { call -> ok("user" to json(require(call), call)) }
        router.on(role, "/api/auth_logout.php") { call ->
            revoke(call.bearer)
            ok()
        }
        router.on(role, "/api/account_profile_update.php") { call ->
            val user = require(call)
            val name = call.text("display_name")
            if (name.length !in 2..80) throw ApiError("invalid_name")
            call.file("avatar")?.let { part ->
                val old = user.avatar
                user.avatar = files.putImage(part, "bad_avatar_type", "bad_avatar_size")
                files.remove(old)
            }
            user.displayName = name
            ok("user" to json(user, call))
        }
        router.on(role, "/api/account_password_change.php") { call ->
            val user = require(call)
            val newPassword = call.form["new_password"].orEmpty()
            when {
                !checkPassword(user, call.form["current_password"].orEmpty()) -> throw ApiError("wrong_password")
                newPassword != call.form["new_password2"] -> throw ApiError("password_mismatch")
                newPassword.length < 8 -> throw ApiError("weak_password")
            }
            user.passwordHash = hash(newPassword)
            revokeAll(user)
            ok("user" to json(user, call), "token" to issueToken(user))
        }
    }
}

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
