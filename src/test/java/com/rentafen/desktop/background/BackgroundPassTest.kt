/*
 * Runs whole background passes against a test Gmail mailbox and a test AI server, then reads what
 * the pass left behind: notifications, run and audit files, the saved state and queued work. Each
 * test writes state.json through Bed.state, adds mail with Bed.mail and calls pass() or the
 * worker. The tests cover scheduled tasks, watches that notify, move or digest mail, the removal
 * of card numbers, failure without saved progress, and an AI server reached over HTTPS.
 */
package com.rentafen.desktop.background

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.rentafen.desktop.stubs.AiStandIn
import com.rentafen.desktop.stubs.Host
import com.rentafen.desktop.stubs.certificatePem
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the background pass, with the real GmailClient, AiJudge and Http against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackgroundPassTest : Bed() {
    /**
     * The watch has checked up to an hour before now, so only mail newer than that counts as new.
     */
    private val interviewWatch = """[{"id": "w-interviews", "notifyEach": true, "topic": "Interview", "checkedUntil": "{now-60m}"}]"""

    @Test
    fun dueTaskRunsOnceThroughTheWorkerAndPutsItsSummaryInTheInbox() {
        // Only this mail should match the "asks" step. "answered" has a reply from the owner (a
        // SENT mail in its thread), so needsReply drops it. The shop mail is only counted by the
        // second step. afterOffsetMs 86400000 is 24 hours, and every mail here is at most 50
        // minutes old.
        val asked = mail("Dana Lee <dana@firm.example>", "Interview next week", "Can we hold the interview on Monday? Let me know.", 30)
        val answered = mail("Dana Lee <dana@firm.example>", "Interview slots", "Which interview slot suits you?", 50)
        mail("Alex <$OWNER>", "Re: Interview slots", "Tuesday suits me.", 40, answered.threadId, setOf("SENT"))
        mail("Shop <news@shop.example>", "Weekly deals", "Big savings on shoes this week.", 20)
        state(tasks = """[{"id": "t-morning", "request": "Summarize interview mail", "createdAt": "{now-1440m}",
            "runTimes": ["{now-30m}", "{now+120m}"], "color": "blue", "plan": {"readOnly": true,
            "searches": [{"stepId": "asks", "gmailQuery": "in:inbox", "afterOffsetMs": 86400000, "topic": "interview", "needsReply": true},
                         {"stepId": "shop", "gmailQuery": "from:shop", "count": true}],
            "summaries": [{"targetStepId": "asks", "emailToOwner": "$OWNER"}]}}]""")
        // The task's first run time was 30 minutes ago, so it is due when the worker runs.
        val work = WorkManager.getInstance(app)
        work.enqueue(OneTimeWorkRequest.from(NewEmailWorker::class.java))

        val run = runs().single()
        val steps = run.getJSONArray("searches")
        assertEquals(asked.id, steps.getJSONObject(0).getJSONArray("emails").getJSONObject(0).getString("id"))
        assertEquals(1, steps.getJSONObject(0).getJSONArray("emails").length())
        assertEquals(1, steps.getJSONObject(1).getInt("count"))
        // The run stores the task's colour name "blue" as its hex value.
        assertEquals("#1E88E5", run.getString("color"))
        assertTrue(run.getJSONObject("summary").getJSONObject("perEmail").getString(asked.id).contains("Monday"))
        val summary = box.inbox().single { it.subject == "Inboxsteer summary: 1 email" }
        assertTrue(summary.body.contains("Dana Lee — Interview next week"))
        // The notice starts with the task's request text and says the summary was also mailed to
        // the owner.
        assertTrue(posted().single().startsWith("Summarize interview mail\n"))
        assertTrue(posted().single().contains("It is in your inbox too."))
        assertTrue(saved().getJSONArray("tasks").getJSONObject(0).has("lastRunAt"))
        // The second run time is still two hours ahead, so one work named inboxsteer-next-task
        // must be queued for it.
        assertEquals(1, work.getWorkInfosForUniqueWork("inboxsteer-next-task").get().size)

        // A second worker run must not repeat the task: its due time is already covered by the
        // lastRunAt that the first run saved.
        work.enqueue(OneTimeWorkRequest.from(NewEmailWorker::class.java))
        assertEquals(1, runs().size)
    }

    @Test
    fun watchNotifiesEachNewMatchingMailOnceWithItsButtons() {
        // The owner's own first mail is 200 minutes old, so it is before checkedUntil and is not
        // new. It still reaches the AI as earlier thread text for the reply.
        val first = mail("Alex <$OWNER>", "Interview at Acme", "I applied for the Marketing Manager role.", 200, labels = setOf("SENT"))
        val reply = mail("Jordan Reyes <jordan@acme.example>", "Re: Interview at Acme", "Could you come in on Tuesday at 10?", 10, first.threadId)
        // Not about an interview, so the watch must neither notify for it nor record it.
        mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?", 8)
        state(interviewWatch)
        pass()

        assertEquals(listOf("New email from Jordan Reyes (Interview)\n" +
            "Jordan Reyes writes about \"Re: Interview at Acme\": Could you come in on Tuesday at 10?\n[Mark as read | Delete]"), posted())
        assertTrue(ai.received.any { "earlier" in it && "Marketing Manager" in it })
        assertEquals(reply.id, runs().single().getJSONArray("searches").getJSONObject(0).getJSONArray("emails").getJSONObject(0).getString("id"))
        assertTrue(savedWatch().getJSONArray("seenIds").toString().contains(reply.id))

        // The reply is now in seenIds and checkedUntil has moved on, so a second pass must add no
        // notice and no run.
        pass()
        assertEquals(1, posted().size)
        assertEquals(1, runs().size)
    }

    @Test
    fun labelRuleMovesTheMatchingMailAndReportsIt() {
        val deals = listOf(mail("Shop <news@shop.example>", "Deals", "Shoes", 3), mail("Shop <news@shop.example>", "More deals", "Hats", 4))
        val other = mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?", 5)
        // Every mail whose sender contains news@shop is moved to the label "Deals", and an instant
        // report is posted.
        state("""[{"id": "w-shop", "from": "news@shop", "action": {"moveToLabel": "Deals"}, "report": {"mode": "instant"}}]""")
        pass()

        // The label's id is chosen by the mailbox, so the test finds it by its name.
        val label = box.labels.entries.single { it.value == "Deals" }.key
        assertTrue(deals.all { label in it.labels && "INBOX" !in it.labels })
        // Kim's mail does not match the sender and keeps its labels.
        assertEquals(setOf("INBOX", "UNREAD"), other.labels)
        val audit = audits().single()
        assertEquals("move_emails", audit.getString("action"))
        assertEquals(2, audit.getInt("succeededCount"))
        assertTrue(posted().single().startsWith("Moved 2 emails to \"Deals\"\n"))
        assertTrue(runs().single().getString("id").endsWith("shopr"))
    }

    @Test
    fun digestEveryTwoMailsLandsInTheOwnersInbox() {
        // Shoes is the newest mail (3 minutes old) and Socks the oldest (5 minutes). With
        // digestEvery 2, the two oldest (Socks, then Hats) make one digest, and Shoes stays
        // pending until a second mail joins it.
        mail("Shop <news@shop.example>", "Deals", "Shoes are half price.", 3)
        mail("Shop <news@shop.example>", "More deals", "Hats are half price.", 4)
        mail("Shop <news@shop.example>", "Last deals", "Socks are half price.", 5)
        state("""[{"id": "w-digest", "from": "news@shop", "digestEvery": 2}]""")
        pass()

        val digest = box.inbox().single { it.subject.startsWith("Inboxsteer digest") }
        assertEquals("Inboxsteer digest: your last 2 emails from news@shop", digest.subject)
        assertTrue(digest.body.contains("Socks are half price") && digest.body.contains("Hats are half price"))
        assertEquals(listOf("Inboxsteer digest ready\nA summary of your last 2 emails from news@shop is in your inbox."), posted())
        assertEquals(1, savedWatch().getJSONArray("pendingDigest").length())
    }

    @Test
    fun digestWithDocumentsNotifiesWhatFits() {
        // Only the first mail shares words with the resume (Kotlin, Android, developer, Montreal).
        // The Barista mail shares none, so it must not appear in the notice or the summary.
        val fits = mail("Jobs <jobs@board.example>", "New jobs", "Senior Kotlin Android developer at Acme in Montreal. Office manager at Beta in Paris.", 3)
        mail("Jobs <jobs@board.example>", "More jobs", "Barista at Cafe Gamma.", 4)
        state("""[{"id": "w-jobs", "digestEvery": 2, "match": {"instruction": "Jobs that fit my resume",
            "documents": [{"name": "resume", "text": "Kotlin and Android developer living in Montreal"}]}}]""")
        pass()

        // The notice counts the fitting mails out of the digest's 2 and names the shared words.
        assertTrue(posted().single().startsWith("1 of your last 2 emails fit\nJobs: It names android, developer, kotlin, montreal"))
        val run = runs().single()
        assertTrue(run.getString("id").endsWith("jobsm"))
        assertEquals(setOf(fits.id), run.getJSONObject("summary").getJSONObject("perEmail").keys().asSequence().toSet())
    }

    @Test
    fun removeSensitiveKeepsCardNumbersFromTheAi() {
        // removeSensitive is set under "ai" in the state, and the notice must still be posted.
        mail("Shop <orders@shop.example>", "Your purchase", "Paid with card 4111 1111 1111 1111 today.", 3)
        state("""[{"id": "w-all", "notifyEach": true}]""", ai = """, "removeSensitive": true""")
        pass()

        assertEquals(1, posted().size)
        assertTrue(ai.received.isNotEmpty())
        // Every text sent to the AI must contain the masked form with the last four digits, and no
        // text may contain the full number.
        assertTrue(ai.received.none { "4111 1111 1111 1111" in it })
        assertTrue(ai.received.all { "[card number ending 1111 removed]" in it })
    }

    @Test
    fun passSavesNoProgressWhenGmailOrTheAiRefuses() {
        // Two passes fail in turn. In the first, Gmail refuses the refresh token. In the second,
        // the mailbox is open again but the AI answers with an error.
        mail("Jordan Reyes <jordan@acme.example>", "Interview on Tuesday", "Could you come in on Tuesday?", 10)
        val task = """[{"id": "t1", "request": "List my mail", "createdAt": "{now-1440m}", "runTimes": ["{now-30m}"],
            "plan": {"readOnly": true, "searches": [{"stepId": "all", "gmailQuery": "in:inbox", "topic": "interview"}]}}]"""
        state(interviewWatch, task)
        // Kept so the test can show that neither failed pass moved checkedUntil forward.
        val checked = savedWatch().getString("checkedUntil")
        Host.gmail.reset()  // the refresh token is now unknown: Google refuses it
        pass()
        ai.failing = true
        // A fresh mailbox with the same refresh token lets Gmail work again, so the second pass
        // gets as far as the AI.
        box = Host.gmail.mailbox(OWNER, "rt-owner")
        mail("Jordan Reyes <jordan@acme.example>", "Interview on Tuesday", "Could you come in on Tuesday?", 10)
        pass()

        // No notice, run or lastRunAt is saved, and checkedUntil is unchanged, so the next good
        // pass will still see this mail.
        assertEquals(emptyList<String>(), posted())
        assertEquals(emptyList<JSONObject>(), runs())
        assertFalse(saved().getJSONArray("tasks").getJSONObject(0).has("lastRunAt"))
        assertEquals(checked, savedWatch().getString("checkedUntil"))
        // A direct call confirms that the AI answers HTTP 500, so the second pass stopped at the
        // AI and not at Gmail.
        try {
            Http.call("POST", "${ai.baseUrl}/chat/completions", emptyMap(), "{}")
            fail()
        } catch (e: IOException) {
            assertTrue(e.message!!.startsWith("HTTP 500"))
        }
    }

    @Test
    fun aiOnHttpsIsReachedThroughItsCertificatePem() {
        // An AI server over HTTPS that needs the key sk-test.
        val secure = AiStandIn(apiKey = "sk-test", https = true)
        try {
            mail("Kim <kim@example.org>", "Lunch", "Lunch on Friday?", 8)
            state("""[{"id": "w-all", "notifyEach": true}]""", aiUrl = secure.baseUrl, ai = """, "apiKey": "sk-test"""")
            // Without certificatePem the HTTPS call fails, and the pass posts nothing.
            pass()
            assertEquals(emptyList<String>(), posted())

            // The same state with certificatePem("ai") in the ai settings lets Http.call trust
            // that certificate, and the notice is posted.
            state("""[{"id": "w-all", "notifyEach": true}]""", aiUrl = secure.baseUrl,
                ai = """, "apiKey": "sk-test", "certificatePem": ${JSONObject.quote(certificatePem("ai"))}""")
            pass()
            assertTrue(posted().single().startsWith("New email from Kim\nKim writes about \"Lunch\""))
        } finally {
            // Stops the server even when an assertion fails.
            secure.stop()
        }
    }
}
