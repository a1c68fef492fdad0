package ru.ralmeno.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Keeps a platform job pending while push registration or revocation work is left, so it is
 * retried with backoff once a network is up, even after the process has died. The job runs
 * ChatFcmTokenManager.runScheduledSync (ChatFcmSyncJobService), which cancels it when nothing is
 * left.
 */
internal object ChatFcmSyncScheduler {
    private const val TAG = "ChatFcmSyncScheduler"
    const val JOB_ID = 0x4643_4d53
    // The immediate sync that accompanies every schedule call gets this head start.
    private const val FIRST_RUN_DELAY_MS = 30_000L
    private const val BACKOFF_MS = 30_000L

    fun schedule(context: Context) {
        val app = context.applicationContext
        val scheduler = app.getSystemService(JobScheduler::class.java) ?: return
        // Rescheduling would restart the backoff of a job already waiting.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(app, ChatFcmSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(FIRST_RUN_DELAY_MS)
            .setBackoffCriteria(BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        runCatching { scheduler.schedule(job) }
            .onFailure { Log.w(TAG, "FCM sync job not scheduled", it) }
    }

    fun cancel(context: Context) {
        val scheduler = context.applicationContext.getSystemService(JobScheduler::class.java) ?: return
        runCatching { scheduler.cancel(JOB_ID) }
    }
}
