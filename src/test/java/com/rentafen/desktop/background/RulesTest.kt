package com.rentafen.desktop.background

import com.rentafen.desktop.stubs.Host
import com.rentafen.desktop.stubs.serve
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: when a report or a task is due, what counts as sensitive or as a topic's
 *  evidence, what AiJudge keeps of an answer, and mail ids across several mailboxes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Bed() {
    private fun mails(n: Int) = (1..n).map { Mail("m$it", "m$it", "Shop", "news@shop.example", "Deal $it", "", Iso.format(Date()), null) }

    /** One pass of a label-rule watch over [arrived] mails; the report titles and the saved watch. */
    private fun report(mode: String, arrived: Int, more: String = ""): Pair<List<String>, JSONObject> {
        // [more] is spliced in after the report object inside the watch, so it must start with a
        // comma; the batch cases count towards batchSize 3.
        val state = BackgroundState(JSONObject(Host.dated("""{"version": 1, "ai": {"baseUrl": "http://127.0.0.1:9", "model": "m"},
            "mailboxes": [{"address": "$OWNER", "refreshToken": "r"}], "watches": [{"id": "w1", "from": "shop",
            "action": {"moveToLabel": "Deals"}, "report": {"mode": "$mode", "batchSize": 3} $more}]}""")))
        // Each poll hands back [arrived] new mails whatever the mailbox or time, and every move
        // succeeds for all mails asked.
        val source = object : MailSource {
            override fun newInboxMail(mailboxIndex: Int, afterEpochSeconds: Long) = mails(arrived)
            override fun bodyText(mail: Mail) = ""
            override fun moveToLabel(mails: List<Mail>, label: String, keepInInbox: Boolean) = mails.map { it.id }
            override fun deliverToOwnInbox(mailboxIndex: Int, subject: String, body: String) = Unit
        }
        val titles = mutableListOf<String>()
        WatchRunner(state, source, AiJudge(state.ai!!), { title, _, _, _, _ -> titles += title }, saveRun = {},
            recordAudit = { _, _, _, _, _ -> }).runAll()
        return titles to state.watches.single().json
    }

    @Test
    fun reportGoesOutByItsMode() {
        val pending = """, "pendingReport": [${mails(2).joinToString { it.toJson().toString() }}]"""
        assertEquals(listOf("Moved 1 email to \"Deals\""), report("instant", 1).first)
        // Two mails stay under the batch size of 3, so nothing is reported and both wait in
        // pendingReport.
        report("batch", 2).let { (titles, watch) ->
            assertEquals(emptyList<String>(), titles)
            assertEquals(2, watch.getJSONArray("pendingReport").length())
        }
        // Two pending plus one arrived reach 3, so one report covers all three.
        assertEquals(listOf("Moved 3 emails to \"Deals\""), report("batch", 1, pending).first)
        // Hourly sends the two pending mails once reportSince is more than an hour back (61
        // minutes), but not when it is only 10 minutes back.
        assertEquals(listOf("Moved 2 emails to \"Deals\""), report("hourly", 0, "$pending, \"reportSince\": \"{now-61m}\"").first)
        assertEquals(emptyList<String>(), report("hourly", 0, "$pending, \"reportSince\": \"{now-10m}\"").first)
        // Turning reports off sends nothing and empties what was pending.
        report("off", 1, pending).let { (titles, watch) ->
            assertEquals(emptyList<String>(), titles)
            assertEquals(0, watch.getJSONArray("pendingReport").length())
        }
    }

    @Test
    fun taskIsDueOnceWithinTwelveHoursOfItsRunTime() {
        fun due(fields: String) = BackgroundTask(JSONObject(Host.dated("{$fields}"))).isDue(Date())
        // A run time 11 hours back is still inside the 12-hour window, and the unparsable entry
        // beside it does not stop the check.
        assertTrue(due(""""runTimes": ["{now-660m}", "not a date"], "createdAt": "{now-1440m}""""))
        assertFalse(due(""""runTimes": ["{now-780m}"], "createdAt": "{now-1440m}""""))
        // A run 30 minutes ago, after the run time, already covers it.
        assertFalse(due(""""runTimes": ["{now-60m}"], "createdAt": "{now-1440m}", "lastRunAt": "{now-30m}""""))
        // A task created after its run time is not due for that run.
        assertFalse(due(""""runTimes": ["{now-60m}"], "createdAt": "{now-30m}""""))
        assertTrue(due(""""runTimes": ["{now-60m}"], "createdAt": "garbage""""))
        // An offset time and its UTC form parse to the same instant.
        assertEquals(Iso.parse("2026-12-17T08:30:00.000Z"), Iso.parse("2026-12-17T09:30:00+01:00"))
        assertFalse(due(""""runTimes": ["{now+60m}"]"""))
    }

    @Test
    fun sensitiveDataRemovesNumbersThatAreNotSomethingElse() {
        assertEquals("Card [card number ending 4242 removed] ok", SensitiveData.remove("Card 4242 4242 4242 4242 ok"))
        assertEquals("Tracking 4242 4242 4242 4242", SensitiveData.remove("Tracking 4242 4242 4242 4242"))
        // Only the final digit differs from the first case and nothing is removed, so the digits
        // themselves decide, not just the word before them.
        assertEquals("Card 4242 4242 4242 4241", SensitiveData.remove("Card 4242 4242 4242 4241"))
        // Only the value after "password:" is masked; a later mention without a colon stays.
        assertEquals("password: [removed], password is secret", SensitiveData.remove("password: hunter2, password is secret"))
        assertEquals("My SIN is [SIN removed]", SensitiveData.remove("My SIN is 123 456 789"))
    }

    @Test
    fun topicEvidenceAnchorsOnNamesAndNumbers() {
        // Anchors are lowercased, "plan" is kept alongside "plan 2", and plain words such as "for"
        // and "invoices" are not anchors.
        assertEquals(listOf("plan", "plan 2", "acme"), TopicEvidence.anchors("Plan 2 for Acme invoices"))
        assertEquals(null, TopicEvidence.anchors("my new invoices"))
        assertTrue(TopicEvidence.mentions("Your Plan-2 renewal", listOf("plan 2")))
        // The number must end where the anchor's does: "20" is not "2".
        assertFalse(TopicEvidence.mentions("Your plan 20 renewal", listOf("plan 2")))
        assertFalse(TopicEvidence.mentions("Airplane tickets", listOf("plan")))
        // The quoted tail starting at "On ... wrote:" is dropped.
        assertEquals("Thanks, got it.", ReplyText.newPart("Thanks, got it. On Mon, Dec 14, 2026 Alex wrote: > I sent it"))
        assertTrue(ReplyText.isReply("AW: Angebot") && !ReplyText.isReply("Fwd: Angebot"))
    }

    @Test
    fun aiJudgeKeepsOnlyValidVerdictsAndGoodFitsWhereTheyBelong() {
        // The server reads this on each request, so each call gets the reply set just before it.
        var reply = ""
        val server = serve(0, null) { 200 to JSONObject().put("choices", org.json.JSONArray().put(
            JSONObject().put("message", JSONObject().put("content", reply)))).toString() }
        try {
            val judge = AiJudge(AiEndpoint("http://127.0.0.1:${server.address.port}", null, "m", emptyMap()))
            val two = mails(2)
            // Text before the JSON, a verdict for n 5 when there are only two mails, and a false
            // verdict for n 2 leave only m1.
            reply = """Here: {"verdicts": [{"n": 1, "matches": true}, {"n": 5, "matches": true}, {"n": 2, "matches": false}]}"""
            assertEquals(setOf("m1"), judge.matching(two, "deals"))
            // The answer files each item under the wrong n; the asserts expect every item under
            // the mail whose text names it, with the score-4 item gone.
            reply = """{"emails": [{"n": 1, "found": [{"what": "Barista", "score": 9}, {"what": "Kotlin developer", "score": 4}]},
                {"n": 2, "found": [{"what": "Kotlin developer at Acme", "details": null, "score": 7}]}]}"""
            val found = judge.compare(two, mapOf("m1" to "Kotlin developer at Acme", "m2" to "Barista at Cafe"), listOf("cv" to "Kotlin"), "fits")
            assertEquals(listOf("Kotlin developer at Acme"), found["m1"]!!.map { it.what })
            assertEquals(null, found["m1"]!!.single().details)
            assertEquals(listOf("Barista"), found["m2"]!!.map { it.what })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun severalMailboxesGetPrefixedIdsThatRouteActionsToTheirMailbox() {
        val second = Host.gmail.mailbox("sam@example.org", "rt-sam")
        val message = Host.gmail.receive(second, "Kim <kim@example.org>", "Lunch", "Lunch on Friday?", System.currentTimeMillis())
        Host.writeState(app, """{"version": 1, "mailboxes": [{"address": "$OWNER", "refreshToken": "rt-owner"},
            {"address": "sam@example.org", "refreshToken": "rt-sam"}]}""")
        val gmail = GmailClient(BackgroundCheck.readState(app)!!)
        val found = gmail.newInboxMail(1, 0).single()
        // Ids from a mailbox other than the first carry "m", the mailbox index and a tilde before
        // the Gmail id.
        assertEquals("m1~${message.id}", found.id)
        assertEquals("sam@example.org", found.mailbox)
        gmail.markRead(found.id)
        assertFalse("UNREAD" in message.labels)
    }
}
