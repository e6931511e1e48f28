/*
 * Shared setup for the background tests. Before each test it starts a fresh host and opens the
 * owner's mailbox with the refresh token rt-owner. It also gives helpers to write state.json, add
 * mail, run one pass and read back notifications, run and audit files and the saved state.
 */
package com.rentafen.desktop.background

import android.app.Application
import com.rentafen.desktop.stubs.AiStandIn
import com.rentafen.desktop.stubs.GmailStandIn
import com.rentafen.desktop.stubs.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before

/** What the tests share: a fresh host, an AI stand-in, the owner's mailbox and the app's files. */
abstract class Bed {
    lateinit var app: Application
    lateinit var box: GmailStandIn.Mailbox
    /**
     * Each test instance gets its own AI server, stopped after each test by stopAi.
     */
    val ai = AiStandIn()

    @Before
    fun startHost() {
        app = Host.start()
        // The token must match the refreshToken that state() writes, or Gmail refuses the pass.
        box = Host.gmail.mailbox(OWNER, "rt-owner")
    }

    @After
    fun stopAi() = ai.stop()

    /** Writes state.json with the owner's mailbox, the AI stand-in and [more] keys. */
    fun state(watches: String = "[]", tasks: String = "[]", more: String = "", ai: String = "", aiUrl: String = this.ai.baseUrl) = Host.writeState(app, """
        {"version": 1, $more "google": {"clientId": "id", "clientSecret": "secret"},
         "mailboxes": [{"address": "$OWNER", "refreshToken": "rt-owner"}],
         "ai": {"baseUrl": "$aiUrl/", "model": "m" $ai},
         "watches": $watches, "tasks": $tasks}""")

    /**
     * The receive time is now minus minutesAgo minutes; 30 gives 1,800,000 ms earlier. A mail is
     * unread in the inbox unless labels says otherwise.
     */
    fun mail(from: String, subject: String, body: String, minutesAgo: Int = 5, threadId: String? = null,
             labels: Set<String> = setOf("INBOX", "UNREAD")) =
        Host.gmail.receive(box, from, subject, body, System.currentTimeMillis() - minutesAgo * 60_000L, threadId, labels)

    fun pass() = BackgroundCheck.runOnce(app)

    fun posted(): List<String> = Host.notifications(app).map(Host::describe)

    /**
     * Only .json files are read, sorted by name. A missing folder gives an empty list.
     */
    private fun files(dir: String) = File(app.dataDir, "background/$dir").listFiles { f -> f.name.endsWith(".json") }
        ?.sorted()?.map { JSONObject(it.readText()) } ?: emptyList()

    fun runs() = files("runs")
    fun audits() = files("audit")
    /**
     * Reads state.json as the pass saved it, so tests can see lastRunAt, seenIds, checkedUntil and
     * pendingDigest.
     */
    fun saved() = JSONObject(File(app.dataDir, "background/state.json").readText())
    fun savedWatch() = saved().getJSONArray("watches").getJSONObject(0)

    companion object {
        const val OWNER = "alex@example.com"
    }
}
