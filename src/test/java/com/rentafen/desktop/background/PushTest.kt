/*
 * Checks that only a push whose kind is "new-mail" queues a check, and that the check runs a
 * watch. It also checks that registering for instant alerts sends the device token and both
 * mailboxes to the service. Gmail must then watch each inbox for the topic the service returns. A
 * test service with the token svc-token is stopped after each test.
 */
package com.rentafen.desktop.background

import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.rentafen.desktop.stubs.Host
import com.rentafen.desktop.stubs.ServiceStandIn
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 8 and 9: a push wakes a check; instant alerts registration. */
@RunWith(RobolectricTestRunner::class)
class PushTest : Bed() {
    /**
     * The kind is left out when it is null, so a push with no kind is also tested.
     */
    private fun push(kind: String?) = Robolectric.setupService(PushService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { kind?.let { putString("kind", it) } }))

    private fun checks() = WorkManager.getInstance(app).getWorkInfosByTag(NewEmailWorker::class.java.name).get()

    @Test
    fun newMailPushRunsACheckAndOtherPushesDoNot() {
        mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?")
        state("""[{"id": "w-all", "notifyEach": true}]""")
        push("sync")
        push(null)
        // Neither "sync" nor a push without a kind may queue a check.
        assertTrue(checks().isEmpty())

        push("new-mail")
        assertEquals(1, checks().size)
        // The queued check has run by now and has posted the watch's notice.
        assertTrue(posted().single().startsWith("New email from Kim\n"))
    }

    private val service = ServiceStandIn("svc-token")

    @After
    fun stopService() = service.stop()

    private fun stateWithService(token: String = "svc-token") = Host.writeState(app, """
        {"version": 1, "google": {"clientId": "id", "clientSecret": "secret"},
         "service": {"baseUrl": "${service.baseUrl}", "token": "$token"},
         "mailboxes": [{"address": "$OWNER", "refreshToken": "rt-owner"}, {"address": "sam@example.com", "refreshToken": "rt-sam"}]}""")

    /** Runs [InstantAlerts.ensure] off the main thread, as the app does, and gives what it threw. */
    private fun ensure(): Throwable? {
        var failure: Throwable? = null
        // Runs on its own thread and is joined. Tasks.await in ensure must not run on the main
        // thread.
        thread { failure = runCatching { InstantAlerts.ensure(app) }.exceptionOrNull() }.join()
        return failure
    }

    @Test
    fun aNewTokenRegistersWithTheServiceAndGmailWatchesEachInboxForItsTopic() {
        val sam = Host.gmail.mailbox("sam@example.com", "rt-sam")
        stateWithService()
        Robolectric.setupService(PushService::class.java).onNewToken("new")

        // sam is the last mailbox watched in ensure's loop, so its topic being set means
        // registration and both watches are done.
        Host.waitFor { sam.watchedTopic != null }
        val device = FirebaseMessaging.getInstance().token.result
        // The service holds the device's token with both addresses, in the order of the state.
        assertEquals(mapOf(device to listOf(OWNER, "sam@example.com")), service.registered)
        assertEquals(service.topic(device), box.watchedTopic)
        assertEquals(service.topic(device), sam.watchedTopic)
    }

    @Test
    fun withoutAServiceOrWhenItRefusesNothingIsWatched() {
        // With no service in the state, ensure returns without throwing.
        state()
        assertNull(ensure())

        stateWithService(token = "wrong")
        // A wrong bearer token makes the service refuse the call, so ensure throws before any
        // mailbox is registered or watched.
        assertTrue(ensure() != null)
        assertTrue(service.registered.isEmpty())
        assertNull(box.watchedTopic)
    }
}
