package com.rentafen.desktop.background

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instant alerts: the service pushes a "new-mail" message when Gmail reports new inbox mail, and
 * the push starts a check at once instead of waiting for the periodic one.
 */
object InstantAlerts {
    private const val WAKE_WORK = "inboxsteer-instant-check"

    /** A "new-mail" push: run a check now, as expedited work. */
    fun onWake(context: Context) {
        val request = OneTimeWorkRequest.Builder(NewEmailWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WAKE_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /** The Firebase token changed: register again. */
    fun onNewToken(context: Context) = ensureAsync(context)

    /** [ensure] off the calling thread; a failure waits for the next pass. */
    fun ensureAsync(context: Context) {
        Thread { runCatching { ensure(context) } }.start()
    }

    /**
     * Registers this device's Firebase token and the mailboxes with the service, then has Gmail
     * watch each mailbox's INBOX for the topic the service answers with. Does nothing without a
     * service or a mailbox.
     */
    fun ensure(context: Context) {
        val state = BackgroundCheck.readState(context) ?: return
        val service = state.service ?: return
        val mailboxes = state.mailboxes
        if (mailboxes.isEmpty()) return
        val token = Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS)
        val answer = Http.call(
            "POST", "${service.baseUrl}/push/register",
            mapOf("Authorization" to "Bearer ${service.token}", "Content-Type" to "application/json"),
            JSONObject().put("token", token).put("mailboxes", JSONArray(mailboxes.map { it.address })).toString(),
        )
        val topic = JSONObject(answer).getString("topic")
        val gmail = GmailClient(state)
        for (index in mailboxes.indices) gmail.watchInbox(index, topic)
    }
}
