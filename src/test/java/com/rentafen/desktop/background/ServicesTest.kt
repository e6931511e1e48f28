/*
 * Drives the two services through Robolectric. The keepRunning flag in state.json makes
 * BackgroundCheck.sync start or stop KeepCheckingService. MainActivity's stop starts
 * FinishWorkService only while background/working holds fresh progress, and its resume stops the
 * service once the file no longer reads as progress. Started and stopped intents are read from the
 * application's shadow, then run with Robolectric's service controller.
 */
package com.rentafen.desktop.background

import android.app.Notification
import com.rentafen.desktop.MainActivity
import com.rentafen.desktop.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: the keep-checking service and the finish-work notice. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest : Bed() {
    private val shadowApp get() = shadowOf(app)

    @Test
    fun syncKeepsCheckingWhileAskedForAndStopsOtherwise() {
        mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?")
        val watches = """[{"id": "w-all", "notifyEach": true}]"""
        // keepRunning true is what makes sync ask for the service.
        state(watches, more = """"keepRunning": true,""")
        BackgroundCheck.sync(app)
        val started = shadowApp.nextStartedService
        assertEquals(KeepCheckingService::class.java.name, started.component!!.className)

        // Running the start command puts the service in the foreground on the checking channel.
        val service = Robolectric.buildService(KeepCheckingService::class.java, started).create().startCommand(0, 1)
        assertEquals(BackgroundCheck.CHANNEL_CHECKING, shadowOf(service.get()).lastForegroundNotification.channelId)
        // The check runs on a thread of its own, so the test polls for up to ten seconds.
        Host.waitFor { runs().isNotEmpty() }
        assertEquals(1, posted().count { it.startsWith("New email from Kim\n") })

        state(watches, more = """"keepRunning": false,""")
        BackgroundCheck.sync(app)
        assertEquals(KeepCheckingService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun leavingWithLiveWorkShowsItsProgressAndComingBackStopsWorkWithoutProgress() {
        // The file holds a label, the done count and the total, separated by tabs.
        val working = File(app.dataDir, "background/working").apply { parentFile!!.mkdirs() }
        working.writeText("Sorting\t3\t10")
        // Backdated by twenty minutes, so leaving the app must not count it as live work.
        working.setLastModified(System.currentTimeMillis() - 20 * 60_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        assertNull(shadowApp.nextStartedService)  // a stale file is no work

        activity.restart().resume()
        working.writeText("Sorting\t3\t10")
        // A fresh write makes the same progress live again.
        activity.pause().stop()
        val started = shadowApp.nextStartedService
        assertEquals(FinishWorkService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(FinishWorkService::class.java, started).create().startCommand(0, 1)
        val notice = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Sorting 3 of 10", notice.extras.getString(Notification.EXTRA_TEXT))

        working.writeText("not progress")
        // Drains the stopped-service queue so the next assert sees only the stop caused by resume.
        while (shadowApp.nextStoppedService != null) continue
        activity.restart().resume()
        assertEquals(FinishWorkService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        service.destroy()
    }
}
