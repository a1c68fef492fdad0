/*
 * Contact operations chosen and described by the contact action policy.
 */
package ru.ralmeno.app

internal enum class ChatAvatarContactAction {
    ADD,
    REMOVE
}
