/*
 * Moves each input mail id to Trash through a client built from the stored state, then cancels the
 * triggering notification, audits the success and failure counts, and warns by notification when
 * any move failed.
 */
package com.rentafen.desktop.background

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Moves the notification's mails to Trash, removes the notification and
 * records the result on the audit trail.
 */
class TrashWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {

    override fun doWork(): Result {
        val ids = inputData.getStringArray(KEY_IDS)?.toList().orEmpty()
        val subjects = inputData.getStringArray(KEY_SUBJECTS)?.toList().orEmpty()
        val notificationId = inputData.getInt(
            NotificationActions.EXTRA_NOTIFICATION, -1,
        )

        val state = BackgroundCheck.readState(applicationContext)
        var done = 0
        // With no stored state nothing is moved, so done stays 0 and every id counts as failed.
        if (state != null) {
            val gmail = GmailClient(state)
            // Each move is caught on its own, so one failure doesn't stop the rest: three ids with
            // one throwing give done 2, failed 1.
            ids.forEach { id ->
                if (runCatching { gmail.moveToTrash(id) }.isSuccess) done++
            }
        }

        // The -1 default marks input that carries no notification id.
        if (notificationId >= 0) {
            NotificationManagerCompat.from(applicationContext)
                .cancel(notificationId)
        }
        NotificationActions.recordAudit(
            applicationContext,
            "trash_emails",
            ids,
            subjects,
            done,
            ids.size - done,
        )
        if (done < ids.size) {
            BackgroundCheck.notify(
                applicationContext,
                "Could not move to Trash",
                "The email is still in your inbox. " +
                    "Open Inboxsteer to try again.",
                null,
                emptyList(),
            )
        }
        // Success is returned even after failures, so failed moves are not retried by this worker.
        return Result.success()
    }

    private companion object {
        const val KEY_IDS = "ids"
        const val KEY_SUBJECTS = "subjects"
    }
}
