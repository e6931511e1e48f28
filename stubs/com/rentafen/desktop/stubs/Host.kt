// Part of the stand-ins (stubs/): what Android does for the app as its host, here under
// Robolectric: WorkManager (its test mode, running work on the calling thread), the notification
// permission the user grants, Firebase as a device starts it (with the token stand-in) and the
// Gmail stand-in. The launcher (Start) and the tests share it.
package com.rentafen.desktop.stubs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.messaging.FirebaseMessagingRegistrar
import com.rentafen.desktop.background.Iso
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val gmail get() = GmailStandIn.shared

    /** A fresh app: test WorkManager, notifications allowed, Firebase started, an empty Gmail stand-in. */
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startFirebase(app)
        gmail.start().reset()
        return app
    }

    /**
     * What Android's build (manifest merger: Firebase's component discovery entries) and
     * FirebaseInitProvider (the default app, from a sample project's options) do on a device.
     */
    private fun startFirebase(app: Application) {
        val registrars = listOf(FirebaseMessagingRegistrar::class.java, FirebaseInstallationsRegistrar::class.java,
            FirebaseTokenStandIn.Registrar::class.java)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = ComponentDiscoveryService::class.java.name
            metaData = Bundle().apply {
                registrars.forEach { putString("com.google.firebase.components:${it.name}", ComponentRegistrar::class.java.name) }
            }
        })
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:100000000001:android:0000000000000001")
            .setProjectId("sample-project").setApiKey("sample-api-key").setGcmSenderId("100000000001").build())
    }

    /** [text] with each "{now-<n>m}" ("{now+<n>m}") replaced by the ISO instant n minutes ago (ahead). */
    fun dated(text: String, now: Long = System.currentTimeMillis()): String =
        Regex("\\{now([+-]\\d+)m}").replace(text) { Iso.format(Date(now + it.groupValues[1].toLong() * 60_000)) }

    /** Writes background/state.json as the app's foreground part does. */
    fun writeState(app: Application, json: String) =
        File(app.dataDir, "background/state.json").apply { parentFile?.mkdirs(); writeText(dated(json)) }

    /** Puts the messages of a sample mailbox file ([{from, subject, body, at}]) into [box]. */
    fun seed(box: GmailStandIn.Mailbox, json: String) {
        val messages = JSONArray(dated(json))
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            gmail.receive(box, m.getString("from"), m.getString("subject"), m.getString("body"),
                Iso.parse(m.getString("at"))!!.time)
        }
    }

    /** Waits until [done] holds, ten seconds at most: for what the app does on threads of its own. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    /** Runs the unique work [name] now, as if its delay and constraints were met. */
    fun runWork(app: Application, name: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (info in WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            if (info.state != WorkInfo.State.ENQUEUED) continue
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
        }
    }

    fun notifications(app: Application): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun describe(notification: Notification): String {
        val extras = notification.extras
        val actions = notification.actions?.joinToString(" | ") { it.title } ?: ""
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)}\n" +
            "${extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            if (actions.isEmpty()) "" else "\n[$actions]"
    }
}
