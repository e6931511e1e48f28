package com.rentafen.desktop.background

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs one background mail check through [BackgroundCheck]. As a foreground
 * worker it shows a "Checking your new email" notification while it runs.
 */
class NewEmailWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun getForegroundInfo(): ForegroundInfo {
        // The checking channel is set up first so the notification below has a channel to post to.
        BackgroundCheck.ensureChannels(applicationContext)
        val notification = NotificationCompat.Builder(applicationContext, BackgroundCheck.CHANNEL_CHECKING)
            .setSmallIcon(applicationContext.applicationInfo.icon)
            .setContentTitle("Checking your new email")
            .build()
        // Notification id 2 belongs to this notice, and posting another notification with id 2
        // would replace it.
        return ForegroundInfo(2, notification)
    }

    override fun doWork(): Result {
        // Never report failure: any error just waits for the next run.
        return try {
            BackgroundCheck.runOnce(applicationContext)
            Result.success()
        } catch (_: Throwable) {
            // Returning success, not retry, keeps WorkManager from rescheduling with backoff.
            // Catching Throwable also swallows Errors.
            Result.success()
        }
    }
}
