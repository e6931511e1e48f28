// The README's start command (stubs/, the host's part, not one of the tests): Robolectric starts
// MainActivity with stubs/sample-state.json as background/state.json, the Gmail stand-in holds
// stubs/sample-mailbox.json and the AI stand-in answers; the background check that MainActivity
// scheduled runs once, and what the app posted and wrote is printed.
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
        Host.seed(Host.gmail.mailbox("alex@example.com", "sample-refresh-token"), File("stubs/sample-mailbox.json").readText())
        Host.writeState(app, File("stubs/sample-state.json").readText().replace("{ai}", ai.baseUrl))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.runWork(app, "inboxsteer-new-email")

        println("\n== Notifications posted ==")
        Host.notifications(app).forEach { println(Host.describe(it) + "\n") }
        println("== Run files in background/runs ==")
        File(app.dataDir, "background/runs").listFiles()?.sorted()?.forEach { println("${it.name}: ${it.readText()}\n") }
        println("== Inbox of alex@example.com, newest last ==")
        Host.gmail.mailbox("alex@example.com", "sample-refresh-token").inbox()
            .forEach { println("${it.from} | ${it.subject}\n${it.body}\n") }
        ai.stop()
    }
}
