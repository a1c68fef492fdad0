/*
 * Returns a callback that toggles a message's selection by its local id.
 */
package ru.ralmeno.app

private fun GrindChatShellActivity.exitMultiselectModeToggle(): (Long) -> Unit = { localId ->
    toggleMessageSelection(localId)
}
