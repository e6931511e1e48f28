package com.rentafen.desktop.background

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.json.JSONException

/**
 * What the background checker needs from a mail provider. Everything here
 * returns already-decoded data.
 */
interface MailSource {
    /** Mail received since [afterEpochSeconds], for one or all mailboxes. */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    fun newInboxMail(mailboxIndex: Int, afterEpochSeconds: Long): List<Mail>

    /** A message's body as plain text. */
    fun bodyText(mail: Mail): String

    /** Earlier messages of [mail]'s thread as text; empty by default. */
    fun earlierInThread(mail: Mail): String = ""

    /** A longer body than [bodyText]; defaults to [bodyText]. */
    fun longBodyText(mail: Mail): String = bodyText(mail)

    /** The thread's text; defaults to [bodyText]. */
    fun threadText(mail: Mail): String = bodyText(mail)

    /**
     * Move [mails] to [label] and report which ids actually moved. Sources
     * without support keep the default no-op.
     */
    fun moveToLabel(mails: List<Mail>, label: String, keepInInbox: Boolean): List<String> = emptyList()

    /** Deliver a message into the signed-in owner's own inbox. */
    fun deliverToOwnInbox(mailboxIndex: Int, subject: String, body: String)
}
