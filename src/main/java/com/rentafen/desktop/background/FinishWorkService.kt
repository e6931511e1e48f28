package com.rentafen.desktop.background

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground service that keeps an ongoing notice up while a request is still being
 * worked on in the background, showing the progress the worker writes to its
 * working-file when there is one.
 */
class FinishWorkService : Service() {
    private var timer: ScheduledExecutorService? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set first, so onLeaving and showJobIfStarted don't start the service again while it
        // comes up.
        running = true
        BackgroundCheck.ensureChannels(this)
        val notification = notificationFor(progressOf(this))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 and later require a foreground service type. Id 2 is the same id the
            // timer uses, so its updates replace this notice.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(2, notification)
        }
        // onStartCommand can run again on repeated starts. These guards keep it to one wake lock
        // and one timer.
        if (wakeLock == null) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "inboxsteer:finish-request")
                // Bounded, so a wedged instance can never hold it indefinitely.
                wakeLock?.acquire(LONGEST_MILLISECONDS)
            } catch (_: Throwable) { wakeLock = null }
        }
        if (timer == null) {
            val startedAt = System.currentTimeMillis()
            // The progress the notice's current text was built from; an unchanged
            // value must not touch the notification.
            var shown: Progress? = null
            // The first check runs 3 s after start, then every 3 s after the previous check ends.
            timer = Executors.newSingleThreadScheduledExecutor().also { exec ->
                exec.scheduleWithFixedDelay({
                    // Stop once the work is over, has run too long, or the user is
                    // back on screen with nothing to report.
                    if (isWorking(this) && System.currentTimeMillis() - startedAt <= LONGEST_MILLISECONDS &&
                        (!onScreen || progressOf(this) != null)
                    ) {
                        // Read again rather than reusing the check above, since the worker may
                        // rewrite the file in between. Data-class equality means identical fields
                        // cause no update.
                        val now = progressOf(this)
                        if (now != shown) {
                            shown = now
                            try {
                                val nm = getSystemService(Context.NOTIFICATION_SERVICE)
                                as NotificationManager
                                nm.notify(/* id = */ 2, notificationFor(now))
                            } catch (_: Throwable) {}
                        }
                    } else {
                        // stopSelf leads to onDestroy, which shuts this executor down.
                        stopSelf()
                    }
                }, 3, 3, TimeUnit.SECONDS)
            }
        }
        // The service is not recreated if the process is killed.
        return START_NOT_STICKY
    }

    private fun notificationFor(progress: Progress?): Notification {
        val b = NotificationCompat.Builder(this, BackgroundCheck.CHANNEL_CHECKING)
            .setSmallIcon(applicationInfo.icon)
            .setContentIntent(BackgroundCheck.openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (progress == null) {
            b.setContentTitle("Inboxsteer is finishing your request")
                .setContentText("It carries on while the app is in the background.")
        } else {
            b.setContentTitle("Inboxsteer is working on your mailbox")
                .setContentText(progress.text())
                // A max of 0 would draw an indeterminate bar, so keep it at least 1.
                .setProgress(maxOf(1, progress.total), progress.done.coerceAtMost(maxOf(1, progress.total)), false)
        }
        return b.build()
    }

    override fun onDestroy() {
        running = false
        timer?.shutdownNow(); timer = null
        try {
            // The bounded acquire may already have expired. Releasing a lock that isn't held
            // throws, hence the isHeld check.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Throwable) {}
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        // Longest the service keeps going and holds its wake lock.
        private const val LONGEST_MILLISECONDS = 2 * 60 * 60 * 1000L
        // How long after its last update the working-file still counts as live.
        private const val MAX_MILLISECONDS = 15 * 60 * 1000L
        /** True only while this service is running. */
        @Volatile private var running = false
        /** Whether the app is currently on screen. */
        @Volatile private var onScreen = false
        private fun workingFile(context: Context) = File(context.dataDir, "background/working")
        /**
         * A file left by a worker that stopped writing stops counting after 15 minutes.
         */
        fun isWorking(context: Context): Boolean =
            workingFile(context).let { it.exists() && System.currentTimeMillis() - it.lastModified() < MAX_MILLISECONDS }

        /**
         * Progress as the worker last wrote it to the working-file, as tab-separated
         * fields: `what <TAB> done <TAB> total`. Anything that does not parse as a
         * non-negative count is rejected.
         */
        data class Progress(val what: String, val done: Int, val total: Int) {
            /**
             * Uses the default locale's grouping, e.g. "Scanning 1,234 of 5,000".
             */
            fun text(): String = "$what ${String.format("%,d", done)} of ${String.format("%,d", total)}"
        }

        fun parseProgress(text: String): Progress? {
            // Trimming drops a trailing newline, so "Sorting\t3\t10\n" gives Progress("Sorting",
            // 3, 10). The label is cut to 60 characters. Done may exceed total here; the bar
            // clamps it.
            val p = text.trim().split('\t')
            return when {
                p.size == 3 && p[0].isNotBlank() ->
                    Progress(p[0].take(60), p[1].toIntOrNull() ?: return null, p[2].toIntOrNull() ?: return null)
                    .takeIf { it.done >= 0 && it.total >= 0 }
                else -> null
            }
        }

        /**
         * A missing or unreadable file yields null, the same as unparsable text.
         */
        fun progressOf(context: Context): Progress? = try {
            parseProgress(workingFile(context).readText())
        } catch (_: Throwable) { null }

        // Called when the user leaves the app: starts the service if work is still going on.
        fun onLeaving(context: Context) {
            onScreen = false
            // When the service is already running, its own timer decides when to stop.
            if (!isWorking(context) || running) return
            runCatching { ContextCompat.startForegroundService(context, Intent(context, FinishWorkService::class.java)) }
        }

        // Called when the user comes back: stops the service unless work with
        // reported progress is still under way.
        fun onBack(context: Context) {
            onScreen = true
            // Work with visible progress keeps its notice even while the app is on screen.
            if (isWorking(context) && progressOf(context) != null) return
            runCatching { context.stopService(Intent(context, FinishWorkService::class.java)) }
        }

        /**
         * Starts the service when it isn't running yet but a job is working and
         * reporting progress.
         */
        fun showJobIfStarted(context: Context) {
            if (running || !isWorking(context)) return
            if (progressOf(context) == null) return
            runCatching { ContextCompat.startForegroundService(context, Intent(context, FinishWorkService::class.java)) }
        }
    }
}
