package ru.ralmeno.app

/**
 * Posted Runnable that hands its captured arguments to applyPendingScroll.
 */
internal class ChatTextPendingScrollRetryAction(private val surface: ChatTextMessageRecyclerSurface, private val token: Long, private val index: Int, private val deadline: Long, private val rows: Int, private val offset: Int, private val onDone: () -> Unit) : Runnable {
    override fun run() {
        ChatTextMessageRecyclerSurface.applyPendingScroll(surface, token, index, deadline, rows, offset, onDone)
    }

}
