/*
 * Runs ChatFcmTokenManager.runScheduledSync in a coroutine. The job stays open until jobFinished
 * reports the sync's result as the retry flag. Any failure other than cancellation also asks for a
 * retry. A stop request cancels the run and asks the scheduler to reschedule.
 */
package ru.ralmeno.app

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The platform's side of ChatFcmSyncScheduler: one sync run per start, rescheduled with backoff
 * while the run says work is left.
 */
class ChatFcmSyncJobService : JobService() {
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            val retry = try {
                ChatFcmTokenManager.runScheduledSync(applicationContext)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                true
            }
            jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        return true
    }

    override fun onDestroy() {
        // Destroying the service cancels any run still in flight.
        scope.cancel()
        super.onDestroy()
    }
}
