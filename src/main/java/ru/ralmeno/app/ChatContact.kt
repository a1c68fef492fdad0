/*
 * Contact record whose display name is just its username.
 */
package ru.ralmeno.app

data class ChatContact(
  val userId: Long,
  val username: String,
  val avatarUrl: String,
  val addedAt: String,
) {
  val name: String
    get() = username
}
