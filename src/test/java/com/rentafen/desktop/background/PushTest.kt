package com.rentafen.desktop.background

import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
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
    private fun push(kind: String?) = Robolectric.setupService(PushService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { kind?.let { putString("kind", it) } }))

    private fun checks() = WorkManager.getInstance(app).getWorkInfosByTag(NewEmailWorker::class.java.name).get()

    @Test
    fun newMailPushRunsACheckAndOtherPushesDoNot() {
        mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?")
        state("""[{"id": "w-all", "notifyEach": true}]""")
        push("sync")
        push(null)
        assertTrue(checks().isEmpty())

        push("new-mail")
        assertEquals(1, checks().size)
        assertTrue(posted().single().startsWith("New email from Kim\n"))
    }

    @Test
    fun registrationNeedsAServiceAndStopsWhereTheFirebaseTokenCannotBeHad() {
        state()
        InstantAlerts.ensure(app)  // no service: nothing to do, nothing thrown

        state(more = """"service": {"baseUrl": "https://service.example/", "token": "t"},""")
        val failure = runCatching { InstantAlerts.ensure(app) }.exceptionOrNull()
        assertTrue(failure is IllegalStateException && "FirebaseApp" in failure.message!!)
        assertNull(box.watchedTopic)
    }
}
