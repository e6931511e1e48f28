/*
 * Drives MainActivity under Robolectric and checks the file background/open.json and the work it
 * schedules. A launch intent with BackgroundCheck.RUN_EXTRA, or a later intent with a
 * LocalNotficationObject JSON extra, must leave open.json holding just that run id, and the launch
 * must queue one unique work named inboxsteer-new-email.
 */
package com.rentafen.desktop

import android.content.Intent
import androidx.work.WorkManager
import com.rentafen.desktop.background.BackgroundCheck
import com.rentafen.desktop.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 5: a notification tap opens MainActivity, which records the run id; the start schedules the check. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Host.start()
    private val openFile = File(app.dataDir, "background/open.json")

    private fun tap(runId: String) = Intent(app, MainActivity::class.java).putExtra(BackgroundCheck.RUN_EXTRA, runId)

    @Test
    fun tapRecordsItsRunAndTheStartSchedulesTheCheck() {
        // setup() runs onCreate and onResume, so recordOpenRequest and sync have both run before
        // the asserts.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap("wmxq1abcd")).setup()
        assertEquals("""{"runId":"wmxq1abcd"}""", openFile.readText())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("inboxsteer-new-email").get().size)

        // A tap from the plugin's notification, on the running activity.
        activity.newIntent(Intent().putExtra("LocalNotficationObject", """{"extra":{"runId":"r42"}}"""))
        assertEquals("""{"runId":"r42"}""", openFile.readText())
    }

    @Test
    fun tapWithAnIdOfTheWrongShapeRecordsNothing() {
        // The test expects no file at all, not an empty one.
        Robolectric.buildActivity(MainActivity::class.java, tap("../state")).setup()
        assertFalse(openFile.exists())
    }
}
