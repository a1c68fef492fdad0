package ru.ralmeno.app

import android.os.Handler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches block in scope and stores its handle through setJob before the body runs: the job
 * starts lazily, so the body can compare coroutineContext.job with its owner's field to tell
 * whether a newer launch has replaced it. The owner's fields live on the main thread, while a
 * completion callback may run on any thread, so the field is cleared through mainHandler, and
 * only while it still holds this job. Nothing is launched once isClosed reports true.
 */
internal fun launchIdentityTrackedMainJob(
    scope: CoroutineScope,
    mainHandler: Handler,
    currentJob: () -> Job?,
    setJob: (Job?) -> Unit,
    isClosed: () -> Boolean,
    block: suspend CoroutineScope.() -> Unit,
) {
    if (isClosed()) return
    val job = scope.launch(start = CoroutineStart.LAZY, block = block)
    setJob(job)
    job.invokeOnCompletion {
        mainHandler.post {
            if (currentJob() === job) setJob(null)
        }
    }
    job.start()
}
