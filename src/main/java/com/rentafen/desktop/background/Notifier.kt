package com.rentafen.desktop.background

/** Something that can post a "New email" notification. */
fun interface Notifier {
    /**
     * Single abstract method, so a lambda can serve as a Notifier.
     */
    fun notify(title: String, body: String, runId: String?, emails: List<Mail>, color: Int?)
}
