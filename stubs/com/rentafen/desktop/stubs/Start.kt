// The README's start command (stubs/, the host's part, not one of the tests): Robolectric starts
// MainActivity with stubs/sample-state.json as background/state.json, the Gmail stand-in holds
// stubs/sample-mailbox.json and the AI and service stand-ins answer; MainActivity registers for
// instant alerts, the background check that it scheduled runs once, and what the app posted,
// registered and wrote is printed.
package com.rentafen.desktop.stubs

import com.rentafen.desktop.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = Host.start()
        val ai = AiStandIn()
        val service = ServiceStandIn("sample-service-token")
        val box = Host.gmail.mailbox("alex@example.com", "sample-refresh-token")
        Host.seed(box, File("stubs/sample-mailbox.json").readText())
        Host.writeState(app, File("stubs/sample-state.json").readText().replace("{ai}", ai.baseUrl).replace("{service}", service.baseUrl))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity registers on a thread of its own; the pass waits for it, as it writes state.json.
        Host.waitFor { box.watchedTopic != null }
        Host.runWork(app, "inboxsteer-new-email")

        println("\n== Instant alerts ==")
        service.registered.forEach { (device, mailboxes) -> println("The service registered token $device for $mailboxes") }
        println("Gmail watches the INBOX of alex@example.com for ${box.watchedTopic}")

        println("\n== Notifications posted ==")
        Host.notifications(app).forEach { println(Host.describe(it) + "\n") }
        println("== Run files in background/runs ==")
        File(app.dataDir, "background/runs").listFiles()?.sorted()?.forEach { println("${it.name}: ${it.readText()}\n") }
        println("== Inbox of alex@example.com, newest last ==")
        box.inbox().forEach { println("${it.from} | ${it.subject}\n${it.body}\n") }
        ai.stop()
        service.stop()
    }
}
