/*
 * Moderation operations whose display data comes from the moderation policy.
 */
package ru.ralmeno.app

internal enum class ChatAvatarModerationAction {
    BAN,
    UNBAN
}
