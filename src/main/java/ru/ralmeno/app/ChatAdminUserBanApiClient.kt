/*
 * Reads, sets and clears a ban on a chat user for an admin acting on behalf of an app user. Each
 * call rejects non-positive ids before any request and sends it through ChatNativeApiClient. It
 * then checks the reply against a fixed contract: contract_version, the echoed target id, a
 * current_user_id that must equal the cached chat user id for the owner, and a ban state that
 * hangs together. A reply with ok true that breaks any of these becomes ok=false with an
 * invalid_*_contract error. A reply with ok false passes its trimmed error and message through.
 * The object keeps no state of its own.
 */
package ru.ralmeno.app

import org.json.JSONObject

object ChatAdminUserBanApiClient {

    /**
     * On any failure only ok, error and sometimes message are filled, so the other fields stay at
     * their defaults; bannedUntil is empty unless a timed ban is active.
     */
    data class StateResult(
        val ok: Boolean,
        val targetUserId: Long = 0L,
        val isBanned: Boolean = false,
        val bannedUntil: String = "",
        val permanent: Boolean = false,
        val error: String = "",
        val message: String = ""
    )

    /**
     * Shared by ban and unban; durationKey, isBanned, bannedUntil and permanent are filled only by
     * a successful ban.
     */
    data class ActionResult(
        val ok: Boolean,
        val action: String = "",
        val targetUserId: Long = 0L,
        val durationKey: String = "",
        val isBanned: Boolean = false,
        val bannedUntil: String = "",
        val permanent: Boolean = false,
        val changed: Boolean = false,
        val error: String = "",
        val message: String = ""
    )

    /**
     * Uses the plain GET helper, which takes no owner id, so the owner is checked only afterwards
     * through identityMatches on the reply.
     */
    internal suspend fun fetchState(
        ownerAppUserId: Long,
        targetUserId: Long
    ): StateResult {
        /**
         * Gives owner_changed without touching the network, so callers can treat a missing owner
         * like a switched account.
         */
        if (ownerAppUserId <= 0L) {
            return StateResult(
                ok = false,
                error = "owner_changed"
            )
        }

        if (targetUserId <= 0L) {
            return StateResult(
                ok = false,
                error = "bad_target_user_id"
            )
        }

        /**
         * The query is built from a Long, so nothing in it needs URL escaping.
         */
        val encodedPath =
            "admin_user_moderation_state.php?target_user_id=$targetUserId"

        val json = ChatNativeApiClient.mobileChatJson(
            pathAndQuery = encodedPath
        )

        return if (json.optBoolean("ok", false)) {
            val returnedTargetUserId =
                json.optLong("target_user_id", 0L)

            val currentChatUserId =
                json.optLong("current_user_id", 0L)

            val isBanned =
                json.optBoolean("is_banned", false)

            val bannedUntil =
                nullableText(json, "banned_until")

            val permanent =
                json.optBoolean("permanent", false)

            val contractVersion =
                json.optInt("contract_version", 0)

            // The state contract is version 1. Example: is_banned true, permanent false and an
            // empty banned_until fail stateContractValid, so the result is invalid_state_contract
            // even though the server said ok.
            if (contractVersion != 1 ||
                returnedTargetUserId != targetUserId ||
                !identityMatches(
                    ownerAppUserId,
                    currentChatUserId
                ) ||
                !stateContractValid(
                    isBanned,
                    bannedUntil,
                    permanent
                )
            ) {
                StateResult(
                    ok = false,
                    error = "invalid_state_contract"
                )
            } else {
                StateResult(
                    ok = true,
                    targetUserId = returnedTargetUserId,
                    isBanned = isBanned,
                    bannedUntil = bannedUntil,
                    permanent = permanent
                )
            }
        } else {
            // If the error key is missing the result carries "server_error", so a failed result
            // never has an empty error from this branch.
            StateResult(
                ok = false,
                error =
                    json.optString(
                        "error",
                        "server_error"
                    ).trim(),
                message =
                    json.optString(
                        "message",
                        ""
                    ).trim()
            )
        }
    }

    /**
     * The duration key is checked locally against ChatAdminBanDurationPolicy before any request.
     * An unknown key returns bad_duration.
     */
    internal suspend fun banUser(
        ownerAppUserId: Long,
        targetUserId: Long,
        durationKey: String
    ): ActionResult {
        if (ownerAppUserId <= 0L) {
            return ActionResult(
                ok = false,
                error = "owner_changed"
            )
        }

        if (targetUserId <= 0L) {
            return ActionResult(
                ok = false,
                error = "bad_target_user_id"
            )
        }

        val duration =
            ChatAdminBanDurationPolicy.byKey(
                durationKey
            ) ?: return ActionResult(
                ok = false,
                error = "bad_duration"
            )

        // Sends duration.key from the policy entry rather than the caller's raw string, and passes
        // the owner id along as expectedOwnerAppUserId.
        val json =
            ChatNativeApiClient.mobileChatPostJsonForOwner(
                expectedOwnerAppUserId = ownerAppUserId,
                path = "admin_ban_user.php",
                fields = *arrayOf(
                    "target_user_id" to
                        targetUserId.toString(),
                    "duration" to duration.key
                )
            )

        return if (json.optBoolean("ok", false)) {
            val action =
                json.optString("action", "").trim()

            val returnedTargetUserId =
                json.optLong("target_user_id", 0L)

            val returnedDuration =
                json.optString("duration", "").trim()

            val currentChatUserId =
                json.optLong("current_user_id", 0L)

            val isBanned =
                json.optBoolean("is_banned", false)

            val bannedUntil =
                nullableText(json, "banned_until")

            val permanent =
                json.optBoolean("permanent", false)

            val contractVersion =
                json.optInt("contract_version", 0)

            // The ban contract is version 2. Besides the shared checks, the reply must say ban,
            // echo the same duration key, report is_banned true, and match permanent to the chosen
            // duration. A timed ban returned for a permanent duration key is rejected.
            if (
                contractVersion != 2 ||
                action != "ban" ||
                returnedTargetUserId != targetUserId ||
                returnedDuration != duration.key ||
                !identityMatches(
                    ownerAppUserId,
                    currentChatUserId
                ) ||
                !isBanned ||
                permanent != duration.permanent ||
                !stateContractValid(
                    isBanned,
                    bannedUntil,
                    permanent
                )
            ) {
                ActionResult(
                    ok = false,
                    error =
                        "invalid_ban_contract"
                )
            } else {
                // isBanned can be written as true because the check above already required it. A
                // missing changed flag counts as true.
                ActionResult(
                    ok = true,
                    action = action,
                    targetUserId =
                        returnedTargetUserId,
                    durationKey =
                        returnedDuration,
                    isBanned = true,
                    bannedUntil =
                        bannedUntil,
                    permanent = permanent,
                    changed =
                        json.optBoolean(
                            "changed",
                            true
                        )
                )
            }
        } else {
            ActionResult(
                ok = false,
                error =
                    json.optString(
                        "error",
                        "server_error"
                    ).trim(),
                message =
                    json.optString(
                        "message",
                        ""
                    ).trim()
            )
        }
    }

    /**
     * Mirrors banUser without a duration and expects a reply showing the user fully unbanned.
     */
    internal suspend fun unbanUser(
        ownerAppUserId: Long,
        targetUserId: Long
    ): ActionResult {
        if (ownerAppUserId <= 0L) {
            return ActionResult(
                ok = false,
                error = "owner_changed"
            )
        }

        if (targetUserId <= 0L) {
            return ActionResult(
                ok = false,
                error = "bad_target_user_id"
            )
        }

        val json =
            ChatNativeApiClient.mobileChatPostJsonForOwner(
                expectedOwnerAppUserId = ownerAppUserId,
                path = "admin_unban_user.php",
                fields = *arrayOf(
                    "target_user_id" to
                        targetUserId.toString()
                )
            )

        return if (json.optBoolean("ok", false)) {
            val action =
                json.optString("action", "").trim()

            val returnedTargetUserId =
                json.optLong("target_user_id", 0L)

            val currentChatUserId =
                json.optLong("current_user_id", 0L)

            // Defaults are true here, unlike the other calls. A reply that omits is_banned or
            // permanent then fails the check below instead of passing as unbanned.
            val isBanned =
                json.optBoolean("is_banned", true)

            val bannedUntil =
                nullableText(json, "banned_until")

            val permanent =
                json.optBoolean("permanent", true)

            val contractVersion =
                json.optInt("contract_version", 0)

            // Unban replies use contract version 1. They must show no ban at all: not banned, not
            // permanent and a blank banned_until. This is the same rule stateContractValid applies
            // to the not-banned case.
            if (
                contractVersion != 1 ||
                action != "unban" ||
                returnedTargetUserId != targetUserId ||
                !identityMatches(
                    ownerAppUserId,
                    currentChatUserId
                ) ||
                isBanned ||
                permanent ||
                bannedUntil.isNotBlank()
            ) {
                ActionResult(
                    ok = false,
                    error =
                        "invalid_unban_contract"
                )
            } else {
                // The unbanned state is left to the defaults: isBanned false, permanent false and
                // an empty bannedUntil. These match what the check just required.
                ActionResult(
                    ok = true,
                    action = action,
                    targetUserId =
                        returnedTargetUserId,
                    changed =
                        json.optBoolean(
                            "changed",
                            true
                        )
                )
            }
        } else {
            ActionResult(
                ok = false,
                error =
                    json.optString(
                        "error",
                        "server_error"
                    ).trim(),
                message =
                    json.optString(
                        "message",
                        ""
                    ).trim()
            )
        }
    }

    /**
     * Turns a missing key, a JSON null or the text "null" in any case into "". For example, " NULL
     * " trims to "NULL" and returns "", while other text comes back trimmed.
     */
    private fun nullableText(
        json: JSONObject,
        key: String
    ): String {
        if (!json.has(key) || json.isNull(key)) {
            return ""
        }

        val value =
            json.optString(key, "").trim()

        return if (
            value.equals(
                "null",
                ignoreCase = true
            )
        ) {
            ""
        } else {
            value
        }
    }

    /**
     * Requires a positive id that equals the chat user id cached for this owner. A reply with no
     * current_user_id reads as 0 and always fails.
     */
    private fun identityMatches(
        ownerAppUserId: Long,
        returnedChatUserId: Long
    ): Boolean {
        return returnedChatUserId > 0L &&
            ChatNativeApiClient.cachedChatUserId(
                ownerAppUserId
            ) == returnedChatUserId
    }

    /**
     * Accepts three shapes. When not banned, permanent must be false and the date blank. When
     * permanently banned, the date must be blank. A timed ban needs a date of four digits, dash,
     * two, dash, two, a space, then two:two:two digits. matches() compares the whole string, so
     * any extra suffix is rejected.
     */
    private fun stateContractValid(
        isBanned: Boolean,
        bannedUntil: String,
        permanent: Boolean
    ): Boolean {
        return if (!isBanned) {
            !permanent && bannedUntil.isBlank()
        } else if (permanent) {
            bannedUntil.isBlank()
        } else {
            bannedUntil.matches(
                Regex(
                    "\\d{4}-\\d{2}-\\d{2} " +
                        "\\d{2}:\\d{2}:\\d{2}"
                )
            )
        }
    }
}
