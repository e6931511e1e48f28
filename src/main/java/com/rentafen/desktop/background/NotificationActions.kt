package com.rentafen.desktop.background

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Actions available right from the notification: mark as read, and delete with a short
 * undo window.
 */
object NotificationActions {
    /**
     * The position of each action in intent()'s list picks its request-code slot.
     */
    private const val ACTION_READ = "ca.arlithtechnologies.inboxsteer.MARK_READ"
    private const val ACTION_DELETE = "ca.arlithtechnologies.inboxsteer.DELETE"
    private const val ACTION_UNDO = "ca.arlithtechnologies.inboxsteer.UNDO_DELETE"
    const val EXTRA_IDS = "ids"
    const val EXTRA_SUBJECTS = "subjects"

    // Carried on every action so the receiver can rebuild the original notification when
    // Undo puts it back.
    const val EXTRA_NOTIFICATION = "notification"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_RUN = "run"
    const val EXTRA_COLOR = "color"

    /** Undo window before a deletion actually happens. */
    const val UNDO_SECONDS = 5L

    /**
     * Adds nothing for an empty list. One email gets Mark as read and Delete. Several get Mark all
     * as read only.
     */
    fun addTo(
        builder: NotificationCompat.Builder,
        context: Context,
        notificationId: Int,
        emails: List<Mail>,
        title: String,
        body: String,
        runId: String?,
        color: Int? = null,
    ) {
        if (emails.isEmpty()) return
        builder.addAction(
            0,
            if (emails.size == 1) "Mark as read" else "Mark all as read",
            intent(context, ACTION_READ, notificationId, emails, title, body, runId, color),
        )
        // Delete is offered only for a single email; bundled notifications offer
        // Mark-all-as-read only.
        if (emails.size == 1) {
            builder.addAction(
                0,
                "Delete",
                intent(context, ACTION_DELETE, notificationId, emails, title, body, runId, color),
            )
        }
    }

    /** The Undo button shown on the "Moved to Trash" notification after a delete. */
    fun undoButton(
        context: Context,
        notificationId: Int,
        emails: List<Mail>,
        title: String,
        body: String,
        runId: String?,
        color: Int?,
    ): PendingIntent = intent(context, ACTION_UNDO, notificationId, emails, title, body, runId, color)

    /**
     * Every action carries the full set of extras, so Read, Delete and Undo can each rebuild the
     * notification.
     */
    private fun intent(
        context: Context,
        action: String,
        notificationId: Int,
        emails: List<Mail>,
        title: String,
        body: String,
        runId: String?,
        color: Int?,
    ): PendingIntent {
        val i = Intent(context, NotificationActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_IDS, emails.map { it.id }.toTypedArray())
            .putExtra(EXTRA_SUBJECTS, emails.map { it.subject }.toTypedArray())
            .putExtra(EXTRA_NOTIFICATION, notificationId)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body)
            .putExtra(EXTRA_RUN, runId)
        // Set only when present, so the receiver's hasExtra check reads absence as null.
        if (color != null) i.putExtra(EXTRA_COLOR, color)
        // distinct request codes so the PendingIntents don't collide — keyed by the notification and the
        // action, never by the email ids
        val requestCode = notificationId * 4 + listOf(ACTION_READ, ACTION_DELETE, ACTION_UNDO).indexOf(action)
        // For example, notification 7 gives codes 28, 29 and 30 for Read, Delete and Undo.
        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same code
        // already exists.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * A null action matches none of these, so the receiver does nothing with it.
     */
    fun isRead(action: String?) = action == ACTION_READ
    fun isDelete(action: String?) = action == ACTION_DELETE
    fun isUndo(action: String?) = action == ACTION_UNDO

    /** The single unique-work slot per notification: delete and undo share it (REPLACE re-arms;
     *  cancel unwinds), and its name carries no email data — the ids ride the work's input data. */
    fun trashWorkName(notificationId: Int) = "inboxsteer-trash-$notificationId"

    /**
     * Write a small record of a notification-driven Gmail action as a JSON file under
     * `background/audit/`.
     */
    fun recordAudit(
        context: Context,
        action: String,
        ids: List<String>,
        subjects: List<String>,
        succeeded: Int,
        failed: Int,
        note: String = "From a notification button",
        stepId: String = "notification",
    ) {
        val dir = File(context.dataDir, "background/audit")
        dir.mkdirs()
        val json = JSONObject()
            .put("occurredAt", Iso.format(Date()))
            .put("stepId", stepId)
            .put("action", action)
            .put("provider", "gmail")
            .put("emailIds", JSONArray(ids))
            .put("emailSubjects", JSONArray(subjects))
            .put("note", note)
            .put("succeededCount", succeeded)
            .put("failedCount", failed)
        // Base-36 milliseconds plus a random 0–999 suffix keep records written in the same
        // millisecond apart.
        val name = "a${System.currentTimeMillis().toString(36)}${(0..999).random()}"
        // Anything reading only .json files never sees a half-written record.
        val tmp = File(dir, "$name.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(File(dir, "$name.json")) // write to a temp file first, then rename into place
    }
}
