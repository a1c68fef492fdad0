/*
 * Resumes a coroutine with the trimmed token from a completed Task. It resumes with an empty
 * string if the task failed or reading its result threw, and it skips a continuation that is no
 * longer active.
 */
package ru.ralmeno.app

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FirebaseTokenCompleteListener(
    private val continuation: CancellableContinuation<String>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!continuation.isActive) return
        val token = if (task.isSuccessful) {
            runCatching { task.result.orEmpty().trim() }.getOrDefault("")
        } else {
            ""
        }
        continuation.resume(token)
    }
}
