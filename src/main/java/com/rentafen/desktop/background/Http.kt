package com.rentafen.desktop.background

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The HTTP calls of the background check, over [HttpURLConnection]. */
object Http {
    /**
     * Sends [body] (when given) with [headers] and returns the answer's body. A non-2xx answer
     * throws an [IOException] naming the status. When [certificatePem] is given, the server's
     * certificate must be that one (or be issued by it).
     */
    fun call(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeoutMs: Int = 30_000,
        certificatePem: String? = null,
    ): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (certificatePem != null && connection is HttpsURLConnection) {
                connection.sslSocketFactory = trusting(certificatePem).socketFactory
            }
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (status !in 200..299) throw IOException("HTTP $status from $method ${url.substringBefore('?')}: ${text.take(200)}")
            return text
        } finally {
            connection.disconnect()
        }
    }

    /** An application/x-www-form-urlencoded body. */
    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }

    /** A TLS context that trusts the certificates of [pem] alone. */
    private fun trusting(pem: String): SSLContext {
        val certificates = CertificateFactory.getInstance("X.509")
            .generateCertificates(ByteArrayInputStream(pem.toByteArray(Charsets.US_ASCII)))
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        certificates.forEachIndexed { index, certificate -> store.setCertificateEntry("pem$index", certificate) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }
}
