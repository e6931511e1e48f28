package com.rentafen.desktop.background

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.rentafen.desktop.MainActivity
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Runs one pass of the background checks: due tasks and every enabled watch,
 * with the AI judging the email. Reads its configuration from
 * background/state.json.
 */
object BackgroundCheck {
    const val RUN_EXTRA = "ca.arlithtechnologies.inboxsteer.RUN_ID"

    private fun stateFile(context: Context) = File(context.dataDir, "background/state.json")

    fun readState(context: Context): BackgroundState? {
        val file = stateFile(context)
        return if (file.exists()) BackgroundState.parse(file.readText()) else null
    }

    /** Run a full pass: run due tasks and watches → notify → persist the checkpoints.
     *  The whole pass holds [lock], so two passes never overlap. */
    fun runOnce(context: Context) = synchronized(lock) { runOncePass(context) }

    private fun runOncePass(context: Context) {
        val state = readState(context) ?: return
        // Nothing runs while there is no enabled watch and no task, or while the app is on screen.
        if ((!state.watches.any { it.enabled } && state.tasks.isEmpty()) || state.appIsOnScreen(Date())) return
        // Without AI settings the pass does nothing, not even save progress.
        val ai = state.ai ?: return
        val gmail = GmailClient(state)
        val judge = AiJudge(ai)
        val notifier = Notifier { title, body, runId, emails, color ->
            notify(context, title, body, runId, if (state.notificationButtons) emails else emptyList(), color = color)
        }
        try {
            TaskRunner(
                state, gmail, judge, notifier,
                saveRun = { saveRun(context, it) },
                deliver = { index, subject, body -> gmail.deliverToOwnInbox(index, subject, body) },
            ).runDue()
            WatchRunner(
                state, gmail, judge, notifier,
                saveRun = { saveRun(context, it) },
                recordAudit = { ids, subjects, done, failed, note ->
                    NotificationActions.recordAudit(context, "move_emails", ids, subjects, done, failed, note, "rule")
                },
            ).runAll()
        } finally {
            // Persist whatever was found even if a later watch crashed.
            saveProgress(context, state)
            // Runs even when a runner threw, so the next task is still woken on time.
            scheduleNextTask(context, state)
            // runCatching keeps a failure here from throwing out of the finally block and hiding
            // the pass's own exception.
            runCatching { InstantAlerts.ensure(context) }
        }
    }

    /** Write one run record to background/runs, named by its sanitized id. */
    fun saveRun(context: Context, run: org.json.JSONObject) {
        val dir = File(context.dataDir, "background/runs").apply { mkdirs() }
        // Only letters, digits, _ and - survive, so the name cannot leave background/runs;
        // "../a:1" becomes "a1".
        val id = run.optString("id").replace(Regex("[^A-Za-z0-9_-]"), "")
        val temp = File(dir, "$id.json.tmp")
        temp.writeText(run.toString())
        // Writing to a .tmp file and renaming it means a reader sees either the old file or the
        // whole new one, never a partial write.
        temp.renameTo(File(dir, "$id.json"))
    }

    /** Wake up when the next scheduled task is due, so it runs on time instead
     *  of waiting for the next periodic check. */
    private fun scheduleNextTask(context: Context, state: BackgroundState?) {
        state ?: return
        val next = state.nextTaskRun(Date()) ?: return
        // The wake comes 30 seconds after the due time, and a due time already past is clamped to
        // now first. Due in 10 minutes gives 600_000 + 30_000 = 630_000 ms; overdue gives 30_000
        // ms.
        val delay = (next.time - System.currentTimeMillis()).coerceAtLeast(0) + 30_000
        val request = OneTimeWorkRequest.Builder(NewEmailWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(NEXT_TASK_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Write the progress checks made to disk. Re-reads the file right before
     * saving and merges this run's progress into it, so settings saved
     * mid-run are kept.
     */
    private fun saveProgress(context: Context, ran: BackgroundState) {
        val file = stateFile(context)
        if (!file.exists()) return
        // If the file no longer parses, this run's progress is dropped rather than written over
        // it.
        val fresh = BackgroundState.parse(file.readText()) ?: return
        for (watch in ran.watches) {
            fresh.recordProgress(
                watch.id, watch.checkedUntil, watch.seenIds, watch.pendingDigest,
                if (watch.action != null) watch.pendingReport else null, watch.reportSince,
            )
        }
        for (task in ran.tasks) {
            task.lastRunAt?.let { fresh.recordTaskRun(task.id, it) }
        }
        val temp = File(file.parentFile, "state.json.tmp")
        temp.writeText(fresh.json.toString())
        temp.setReadable(false, false)
        // The two calls leave the file readable by the owner only: clear read for everyone, then
        // grant it back to the owner.
        temp.setReadable(true, true)
        // The rename replaces state.json in one step, as in saveRun.
        temp.renameTo(file)
    }

    private val lock = Any()

    private const val WORK_NAME = "inboxsteer-new-email"
    private const val NEXT_TASK_WORK = "inboxsteer-next-task"

    /** (Re)schedule the periodic background check from the current state. */
    fun sync(context: Context) {
        val state = readState(context)

        // 15 minutes is the shortest period WorkManager allows for periodic work.
        val work = PeriodicWorkRequest.Builder(NewEmailWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                WORK_NAME,
                // KEEP leaves an already scheduled check and its period as they are.
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
        scheduleNextTask(context, state)
        InstantAlerts.ensureAsync(context)

        // The "keep checking" foreground service runs only while it is asked
        // for and an enabled watch exists; otherwise it is stopped.
        val wantRunner = state != null && state.keepRunning && state.watches.any { it.enabled }
        val intent = Intent(context, KeepCheckingService::class.java)
        try {
            if (wantRunner) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                // Stopping a service that isn't running has no effect.
                context.stopService(intent)
            }
        } catch (e: Exception) {
            // Starting or stopping the service can be refused; the periodic
            // check above still runs, so this is not worth a crash.
        }
    }

    private const val CHANNEL_NEW_MAIL = "inboxsteer_new_mail"
    private const val PLUGIN_NOTIFICATION_EXTRA = "LocalNotficationObject"

    /** "Email actions": the quiet channel, used when a notification replaces
     *  an earlier one. */
    const val CHANNEL_NEW_MAIL_QUIET = "inboxsteer_new_mail_quiet"
    /** "Checking for new email": minimum importance, silent. */
    const val CHANNEL_CHECKING = "inboxsteer_checking"
    @Volatile
    private var nextNotificationId = (System.currentTimeMillis() % 100_000).toInt() + 1000

    /** Posts a notification, unless notifications aren't allowed. [runId]
     *  rides along so opening the notification can bring up that run in the app. */
    fun notify(
        context: Context, title: String, body: String, runId: String? = null,
        emails: List<Mail> = emptyList(),
        reuseId: Int? = null, color: Int? = null,
    ) {
        // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it the call
        // is a no-op.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return  // notifications not allowed
        ensureChannels(context)
        // A reused id posts in place of the earlier notification, on the
        // quiet channel.
        val id = reuseId ?: nextNotificationId++
        val builder = NotificationCompat.Builder(
            context,
            if (reuseId != null) CHANNEL_NEW_MAIL_QUIET else CHANNEL_NEW_MAIL,
        )
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull() ?: body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openApp(context, runId, id))
            .setAutoCancel(true)
            // A notification that replaces an earlier one doesn't alert again.
            .setOnlyAlertOnce(true)
        if (color != null) {
            builder.setColor(color)
            colorDot(context, color)?.let { builder.setLargeIcon(it) }
        }
        NotificationActions.addTo(builder, context, id, emails, title, body, runId, color)
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    /** The colored circle shown as the notification's large icon, from the
     *  notify_dot_<name> drawable of a palette color; null when there is none. */
    private fun colorDot(context: Context, color: Int): android.graphics.Bitmap? {
        // A color outside NOTIFICATION_COLORS gets no large icon.
        val name = NOTIFICATION_COLORS.entries.firstOrNull { it.value == color }?.key ?: return null
        val resId = context.resources.getIdentifier("notify_dot_$name", "drawable", context.packageName)
        // getIdentifier returns 0 when no such drawable exists.
        if (resId == 0) return null
        return runCatching { android.graphics.BitmapFactory.decodeResource(context.resources, resId) }.getOrNull()
    }

    /** Opens the app, jumping to [runId] when the tap should show one
     *  (with its report). [requestCode] keeps each notification's tap intent
     *  its own: a shared PendingIntent would hand every older notification
     *  the newest one's run. */
    fun openApp(context: Context, runId: String? = null, requestCode: Int = 0): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        if (runId != null) intent.putExtra(RUN_EXTRA, runId)
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Which run a launch should open: our own extra, else the runId in the
     *  "extra" object of the plugin's LocalNotficationObject; a plain launch
     *  has neither. The id is untrusted input — strict shape before use. */
    fun tappedRunId(ownExtra: String?, pluginNotificationJson: String?): String? {
        val valid = Regex("[A-Za-z0-9_-]{1,64}")
        // Our own extra wins; if it fails the shape check, the plugin's id is tried.
        if (ownExtra != null && valid.matches(ownExtra)) return ownExtra
        // Malformed JSON gives null instead of throwing.
        val fromPlugin = runCatching {
            pluginNotificationJson?.let {
                org.json.JSONObject(it).optJSONObject("extra")?.optString("runId")
            }
        }.getOrNull()
        // A missing runId fails the 1–64 length check.
        return fromPlugin?.takeIf(valid::matches)
    }

    /** Records a tapped run id in background/open.json, once per intent: the
     *  intent is marked with [RECORDED] and loses its run id. */
    fun recordOpenRequest(context: Context, intent: Intent?) {
        intent ?: return
        // A relaunch or recreation can deliver the same intent again; the marker stops a second
        // record.
        if (intent.getBooleanExtra(RECORDED, false)) return
        val runId = tappedRunId(
            ownExtra = intent.getStringExtra(RUN_EXTRA),
            pluginNotificationJson = intent.getStringExtra(PLUGIN_NOTIFICATION_EXTRA),
        ) ?: return
        intent.removeExtra(RUN_EXTRA)  // replays must not re-record
        intent.putExtra(RECORDED, true)
        File(context.dataDir, "background/open.json").apply {
            parentFile?.mkdirs()
            // Overwrites any earlier request; only the latest tapped run is kept.
            writeText(org.json.JSONObject().put("runId", runId).toString())
        }
    }

    private const val RECORDED = "ca.arlithtechnologies.inboxsteer.RECORDED"

    fun ensureChannels(context: Context) {
        // Notification channels exist from API 26 (O); below it there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(android.app.NotificationManager::class.java) ?: return
        // Creating an existing channel again is harmless; the user's importance choice is kept.
        manager.createNotificationChannel(
            android.app.NotificationChannel(
                CHANNEL_NEW_MAIL,
                "New email",
                android.app.NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Summaries of new email and digests, from your new-email watches"
            },
        )
        manager.createNotificationChannel(
            android.app.NotificationChannel(
                CHANNEL_NEW_MAIL_QUIET,
                "Email actions",
                android.app.NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Moved to Trash, with Undo (no sound)" },
        )
        manager.createNotificationChannel(
            android.app.NotificationChannel(
                CHANNEL_CHECKING,
                "Checking for new email",
                android.app.NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Shown while Inboxsteer checks for new email all the time (Settings)"
            },
        )
    }

}
