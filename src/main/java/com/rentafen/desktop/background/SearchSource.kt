/*
 * Defines a mail source that can be searched, counted, filtered to unanswered mails and read as
 * body text, with each mailbox addressed by an integer index.
 */
package com.rentafen.desktop.background

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.json.JSONException

/** Source de courriels dans laquelle l'assistant cherche. */
interface SearchSource {
    /**
     * Declares these checked exceptions so that Java callers must handle I/O, TLS key-store and
     * JSON failures.
     */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    fun search(mailboxIndex: Int, gmailQuery: String, max: Int): List<Mail>

    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    /**
     * Takes the same mailbox index and query as search, but returns a number instead of a list.
     */
    fun count(mailboxIndex: Int, gmailQuery: String): Int

    fun unanswered(mails: List<Mail>): List<Mail>
    fun bodyText(mail: Mail): String
}
