/*
 * User search result, flagged with whether they're already a contact.
 */
package ru.ralmeno.app

data class ChatContactSearchUser(
  val userId: Long,
  val username: String,
  val avatarUrl: String,
  val isContact: Boolean,
)
