/*
 * Tests the Mark as read, Delete and Undo buttons of a new-mail notification. Before each test,
 * one mail is received and BackgroundCheck.notify posts a notice for it. A test presses a button
 * by sending its PendingIntent and running the main looper. Delete is checked across its undo
 * window: the notice changes first, and the mail moves only when the queued trash work runs.
 */
package com.rentafen.desktop.background

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.rentafen.desktop.stubs.GmailStandIn
import com.rentafen.desktop.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-4: the buttons of a new-mail notification, through NotificationActionReceiver and the Gmail stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest : Bed() {
    private lateinit var message: GmailStandIn.Message
    /**
     * Each getter expects exactly one active notification and throws on none or several.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val id get() = manager.activeNotifications.single().id
    private val shown: Notification get() = manager.activeNotifications.single().notification

    /** A new-mail notification with one email, as a watch posts it. */
    @Before
    fun postNewMail() {
        message = mail("Sam Patel <sam@example.org>", "Invoice 2291", "Please pay invoice 2291.")
        state()
        // The mail's fields are built from the received message, so the button acts on this
        // message's id.
        val email = Mail(message.id, message.threadId, "Sam Patel", "sam@example.org", message.subject, "", "", null)
        BackgroundCheck.notify(app, "New email from Sam Patel", "Sam asks you to pay invoice 2291.", "w1", listOf(email))
    }

    private fun tap(button: String) {
        shown.actions.single { it.title == button }.actionIntent.send()
        // Runs the main looper so the broadcast receiver has acted before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The trash work is found by the notification's id.
     */
    private fun trashWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationActions.trashWorkName(id)).get().single()

    @Test
    fun markAsReadMarksTheMailReadAndRecordsIt() {
        tap("Mark as read")
        // The audit is written later, so the test waits for it.
        Host.waitFor { audits().isNotEmpty() }

        assertTrue(manager.activeNotifications.isEmpty())
        assertFalse("UNREAD" in message.labels)
        val audit = audits().single()
        assertEquals("mark_read_state", audit.getString("action"))
        assertEquals(1, audit.getInt("succeededCount"))
        assertEquals(0, audit.getInt("failedCount"))
    }

    @Test
    fun deleteMovesTheMailToTrashAfterTheUndoWindow() {
        val original = id
        tap("Delete")
        // Delete keeps the same notification id and swaps in the Moved to Trash notice with a
        // single Undo button.
        assertEquals(original, id)
        assertEquals("Moved to Trash", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Undo", shown.actions.single().title)
        assertEquals(WorkInfo.State.ENQUEUED, trashWork().state)
        // During the undo window the mail is still in the inbox.
        assertTrue("INBOX" in message.labels)

        Host.runWork(app, NotificationActions.trashWorkName(original))
        // Only INBOX is replaced by TRASH; UNREAD stays.
        assertEquals(setOf("TRASH", "UNREAD"), message.labels)
        assertTrue(manager.activeNotifications.isEmpty())
        assertEquals("trash_emails", audits().single().getString("action"))
    }

    @Test
    fun undoCancelsTheTrashAndBringsTheNotificationBack() {
        tap("Delete")
        tap("Undo")

        // After Undo the trash work is cancelled, and the first notice comes back with both of its
        // buttons.
        assertEquals(WorkInfo.State.CANCELLED, trashWork().state)
        assertEquals("New email from Sam Patel\nSam asks you to pay invoice 2291.\n[Mark as read | Delete]", Host.describe(shown))
        assertTrue("INBOX" in message.labels)
    }

    @Test
    fun receiverActsOnlyOnWellFormedIdsAndTellsWhenTrashFails() {
        // The Delete intent is resent with changed extras to test how the receiver handles bad
        // input.
        val delete = shadowOf(shown.actions.single { it.title == "Delete" }.actionIntent).savedIntent
        fun send(intent: Intent) { app.sendBroadcast(intent); shadowOf(Looper.getMainLooper()).idle() }

        // An id with a path part, or a missing notification extra, must change nothing and queue
        // no TrashWorker.
        send(Intent(delete).putExtra(NotificationActions.EXTRA_IDS, arrayOf("../msg1")))
        send(Intent(delete).apply { removeExtra(NotificationActions.EXTRA_NOTIFICATION) })
        assertEquals("New email from Sam Patel", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(TrashWorker::class.java.name).get().isEmpty())

        val original = id
        // A well-formed id that the mailbox does not have: the work runs, the notice says the move
        // failed, and the audit records no success.
        send(Intent(delete).putExtra(NotificationActions.EXTRA_IDS, arrayOf("msg404")))
        Host.runWork(app, NotificationActions.trashWorkName(original))
        assertEquals("Could not move to Trash", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, audits().single().getInt("succeededCount"))
    }
}
