package com.rentafen.desktop.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Handles the Read, Delete and Undo taps built by NotificationActions. Every action carries the
 * extras needed to rebuild the original notification.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing extra. Any negative id ends handling before anything is cancelled or
        // queued.
        val notificationId = intent.getIntExtra(NotificationActions.EXTRA_NOTIFICATION, -1)
        // Only well-formed message ids are acted on.
        val ids = (intent.getStringArrayExtra(NotificationActions.EXTRA_IDS)?.toList() ?: emptyList())
            .filter { Regex("[A-Za-z0-9_~-]{1,128}").matches(it) }
        val subjects = intent.getStringArrayExtra(NotificationActions.EXTRA_SUBJECTS)?.toList()
            ?: emptyList()
        val title = intent.getStringExtra(NotificationActions.EXTRA_TITLE) ?: "New email"
        val body = intent.getStringExtra(NotificationActions.EXTRA_BODY) ?: ""
        val runId = intent.getStringExtra(NotificationActions.EXTRA_RUN)
        // hasExtra tells "no color" apart from 0, so an absent color stays null on the rebuilt
        // notification instead of becoming 0.
        val color =
            if (intent.hasExtra(NotificationActions.EXTRA_COLOR)) {
                intent.getIntExtra(NotificationActions.EXTRA_COLOR, 0)
            } else {
                null
            }
        // Returning here leaves the posted notification untouched when no id passes the pattern.
        if (ids.isEmpty() || notificationId < 0) return
        val nm = NotificationManagerCompat.from(context)

        // A snapshot of the notification's emails, enough to put the notification back on Undo.
        // Subjects are matched to ids by position.
        val snapshot = ids.mapIndexed { i, id ->
            Mail(id, id, null, "", subjects.getOrElse(i) { "" }, "", "", null)
        }

        when {
            NotificationActions.isRead(intent.action) -> {
                // Clear the notification right away and mark-read in the background. goAsync() keeps
                // the receiver alive while the Gmail calls run; failures are counted, never retried.
                nm.cancel(notificationId)
                // finish() must run once the work is done. The finally block guarantees it even if
                // readState or the audit write throws.
                val pending = goAsync()
                Thread {
                    try {
                        // With no stored state nothing is marked, and the audit records 0
                        // succeeded and every id as failed.
                        val state = BackgroundCheck.readState(context)
                        var succeeded = 0
                        if (state != null) {
                            val gmail = GmailClient(state)
                            for (id in ids) {
                                // Each id is tried on its own, so one failure doesn't stop the
                                // rest. For example, 3 ids with one throwing gives succeeded 2,
                                // failed 1.
                                if (runCatching { gmail.markRead(id) }.isSuccess) succeeded++
                            }
                        }
                        NotificationActions.recordAudit(context, "mark_read_state", ids, subjects, succeeded, ids.size - succeeded)
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            NotificationActions.isDelete(intent.action) -> {
                // Runs before the quiet channel is posted to below.
                BackgroundCheck.ensureChannels(context)
                // Swap the notification itself to a quiet "Moved to Trash" + Undo (alert-once, gone when the
                // undo window ends, so Undo is never offered after the trash ran)...
                val undoNotification = NotificationCompat.Builder(context, BackgroundCheck.CHANNEL_NEW_MAIL_QUIET)
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle("Moved to Trash")
                    .setContentText(subjects.firstOrNull()?.takeIf { it.isNotBlank() } ?: title)
                    .addAction(
                        0,
                        "Undo",
                        NotificationActions.undoButton(context, notificationId, snapshot, title, body, runId, color),
                    )
                    .setOnlyAlertOnce(true)
                    .setTimeoutAfter(NotificationActions.UNDO_SECONDS * 1000)
                    .build()
                // Posting under the same id replaces the original notification. A failure here is
                // swallowed, so the trash is still queued.
                runCatching { nm.notify(notificationId, undoNotification) }
                // ...and run the trash only once the grace window passes (unless Undo cancels it). The
                // window is the worker's initial delay, and the inputs travel as the work's input data.
                val work = OneTimeWorkRequest.Builder(TrashWorker::class.java)
                    .setInitialDelay(NotificationActions.UNDO_SECONDS, TimeUnit.SECONDS)
                    .setInputData(
                        Data.Builder()
                            .putStringArray(NotificationActions.EXTRA_IDS, ids.toTypedArray())
                            .putStringArray(NotificationActions.EXTRA_SUBJECTS, subjects.toTypedArray())
                            .putInt(NotificationActions.EXTRA_NOTIFICATION, notificationId)
                            .build(),
                    )
                    .build()
                // The work is named by notification id so that Undo can find and cancel it without
                // the email ids.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    NotificationActions.trashWorkName(notificationId),
                    ExistingWorkPolicy.REPLACE, // a repeat Delete tap re-arms the window
                    work,
                )
            }
            NotificationActions.isUndo(intent.action) -> {
                // Cancel the queued TrashWorker if it hasn't started yet and put the original
                // notification back.
                WorkManager.getInstance(context).cancelUniqueWork(NotificationActions.trashWorkName(notificationId))
                // Rebuilt from the snapshot, so the restored emails carry only ids and subjects.
                // Reusing the id replaces the "Moved to Trash" notification.
                BackgroundCheck.notify(context, title, body, runId, snapshot, notificationId, color)
            }
        }
    }
}
