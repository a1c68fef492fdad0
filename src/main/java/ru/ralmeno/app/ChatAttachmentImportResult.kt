/*
 * Import outcome: an ok flag, an optional draft, and error text defaulting to empty.
 */
package ru.ralmeno.app

data class ChatAttachmentImportResult(
    val ok: Boolean,
    val draft: ChatAttachmentDraft? = null,
    val error: String = ""
)
