package com.rentafen.desktop.background

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground service that keeps checking for new email while it runs: one pass after another on
 * its own thread, with an ongoing notice on the "checking" channel. [BackgroundCheck.sync] starts
 * and stops it.
 */
class KeepCheckingService : Service() {
    private var timer: ScheduledExecutorService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BackgroundCheck.ensureChannels(this)
        val notification = NotificationCompat.Builder(this, BackgroundCheck.CHANNEL_CHECKING)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Inboxsteer is checking for new email")
            .setContentIntent(BackgroundCheck.openApp(this))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTICE_ID, notification)
        }
        // A repeated start keeps the one timer.
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor().also { exec ->
                // A failed pass waits for the next one.
                exec.scheduleWithFixedDelay({ runCatching { BackgroundCheck.runOnce(this) } },
                    0, PAUSE_SECONDS, TimeUnit.SECONDS)
            }
        }
        // As FinishWorkService: not recreated if the process is killed; sync starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        timer?.shutdownNow(); timer = null
        super.onDestroy()
    }

    private companion object {
        // Not 2, the id of the worker's and FinishWorkService's notices.
        const val NOTICE_ID = 3
        // The pause between the end of one pass and the start of the next.
        const val PAUSE_SECONDS = 60L
    }
}
