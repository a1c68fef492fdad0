/*
 * Produces new contact lists after an add or remove, never mutating the input lists.
 */
package ru.ralmeno.app

object ChatContactsCacheMutationPolicy {
  // Case-insensitive by username, then exact username, then user id as tie-breakers.
  private val comparator =
    compareBy<ChatContact>(
      { it.username.lowercase() },
      { it.username },
      { it.userId },
    )

  /**
   * Any entry with the same userId is replaced, so re-adding updates it without duplication; the
   * result is fully re-sorted.
   */
  fun afterAdd(existing: List<ChatContact>, contact: ChatContact): List<ChatContact> {
    return existing
      .filterNot { it.userId == contact.userId }
      .plus(contact)
      .sortedWith(comparator)
  }

  /**
   * An unknown id returns an equal list.
   */
  fun afterRemove(existing: List<ChatContact>, contactUserId: Long): List<ChatContact> {
    return existing.filterNot { it.userId == contactUserId }
  }
}
