// Part of the stand-ins (stubs/): the small HTTP(S) server that the Gmail and AI stand-ins answer
// through. Not part of the app.
package com.rentafen.desktop.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as a stand-in sees it. */
class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: String)

/** Where pom.xml puts the stand-ins' certificates and hosts file. */
val stubsDir: File get() = File(System.getProperty("stubs.dir") ?: "target/stubs")

private const val STORE_PASSWORD = "stubpass"

private fun keyStore(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
    FileInputStream(File(stubsDir, "$name.p12")).use { load(it, STORE_PASSWORD.toCharArray()) }
}

/** The certificate of the stand-in key store [name], as PEM (what state.json's certificatePem holds). */
fun certificatePem(name: String): String {
    val certificate: Certificate = keyStore(name).getCertificate(name)
    return "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
        "\n-----END CERTIFICATE-----\n"
}

/** A form or query string as a map (first value of each name). */
fun decodeForm(text: String?): Map<String, String> =
    (text ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

/**
 * Serves [handle] on 127.0.0.1:[port] (0: any free port), over HTTPS with the key store
 * [certificate] when it is given. [handle] answers a status and a JSON body.
 */
fun serve(port: Int, certificate: String?, handle: (Request) -> Pair<Int, String>): HttpServer {
    val address = InetSocketAddress("127.0.0.1", port)
    val server = if (certificate == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore(certificate), STORE_PASSWORD.toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    }
    server.createContext("/") { exchange ->
        val (status, text) = try {
            handle(Request(
                exchange.requestMethod, exchange.requestURI.path, decodeForm(exchange.requestURI.rawQuery),
                exchange.requestHeaders, exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            ))
        } catch (e: Exception) {
            400 to """{"error":{"code":400,"message":"${e.javaClass.simpleName}"}}"""
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}
