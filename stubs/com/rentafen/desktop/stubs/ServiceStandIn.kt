// Stand-in for the app's own service (stubs/, not the service): the push registration that
// InstantAlerts.ensure makes. It keeps each device's token and mailboxes and names a Pub/Sub topic
// for them, in Gmail's form, which Gmail is then asked to publish new inbox mail to.
package com.rentafen.desktop.stubs

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Serves POST {baseUrl}/push/register on 127.0.0.1 for callers that send `Bearer [token]`. */
class ServiceStandIn(private val token: String) {
    /** Each registered Firebase token with its mailbox addresses. */
    val registered: MutableMap<String, List<String>> = ConcurrentHashMap()

    private val server: HttpServer = serve(0, null, ::handle)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** The topic the service publishes [device]'s new-mail changes through. */
    fun topic(device: String) = "projects/sample-project/topics/new-mail-${Integer.toHexString(device.hashCode())}"

    private fun handle(request: Request): Pair<Int, String> {
        if (request.method != "POST" || request.path != "/push/register") return 404 to """{"error":"not found"}"""
        if (request.headers.getFirst("Authorization") != "Bearer $token") return 401 to """{"error":"unauthorized"}"""
        val body = JSONObject(request.body)
        val device = body.getString("token")
        val mailboxes = body.getJSONArray("mailboxes")
        registered[device] = (0 until mailboxes.length()).map(mailboxes::getString)
        return 200 to JSONObject().put("topic", topic(device)).toString()
    }
}
