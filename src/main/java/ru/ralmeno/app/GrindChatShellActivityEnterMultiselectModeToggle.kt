/*
 * Returns a callback that toggles a message's selection by its local id.
 */
package ru.ralmeno.app

private fun GrindChatShellActivity.enterMultiselectModeToggle(): (Long) -> Unit = { localId ->
    toggleMessageSelection(localId)
}
