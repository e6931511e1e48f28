// Stand-in for the Gmail API and Google's OAuth token endpoint (stubs/, not Google's services):
// in-memory mailboxes, one per refresh token, served over HTTPS on this machine for the calls that
// GmailClient makes. The app keeps Google's URLs; the hosts file and trust store that pom.xml makes
// point them here.
package com.rentafen.desktop.stubs

import com.sun.net.httpserver.HttpServer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class GmailStandIn {
    class Message(
        val id: String, val threadId: String, val from: String, val to: String,
        val subject: String, val body: String, val internalDate: Long, val labels: MutableSet<String>,
    )

    class Mailbox(val address: String) {
        val messages = mutableListOf<Message>()
        /** User labels, id to name. */
        val labels = linkedMapOf<String, String>()
        /** The Pub/Sub topic of the last watch request (set on the server's thread). */
        @Volatile var watchedTopic: String? = null

        fun message(id: String) = messages.firstOrNull { it.id == id }
        fun inbox() = messages.filter { "INBOX" in it.labels }
    }

    private val byRefreshToken = HashMap<String, Mailbox>()
    private val byAccessToken = HashMap<String, Mailbox>()
    private var lastId = 0
    private var server: HttpServer? = null

    /** Serves on 127.0.0.1:443 under Google's names (once; later calls keep that server). */
    @Synchronized
    fun start(port: Int = 443): GmailStandIn {
        if (server == null) server = serve(port, "google") { synchronized(this) { handle(it) } }
        return this
    }

    @Synchronized
    fun reset() { byRefreshToken.clear(); byAccessToken.clear() }

    /** The mailbox that [refreshToken] signs in to. */
    @Synchronized
    fun mailbox(address: String, refreshToken: String): Mailbox = byRefreshToken.getOrPut(refreshToken) { Mailbox(address) }

    /** Puts a message into [box], unread in the inbox unless [labels] say otherwise. */
    @Synchronized
    fun receive(
        box: Mailbox, from: String, subject: String, body: String, at: Long,
        threadId: String? = null, labels: Set<String> = setOf("INBOX", "UNREAD"),
    ): Message {
        val id = "msg" + (++lastId)
        return Message(id, threadId ?: id, from, box.address, subject, body, at, labels.toMutableSet())
            .also { box.messages += it }
    }

    private fun handle(request: Request): Pair<Int, String> {
        if (request.path == "/token") return token(decodeForm(request.body))
        val box = request.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.let(byAccessToken::get)
            ?: return error(401, "Request had invalid authentication credentials.")
        val path = request.path.removePrefix("/gmail/v1/users/me")
        val body = if (request.body.isBlank()) JSONObject() else JSONObject(request.body)
        val one = Regex("^/(messages|threads)/([^/]+)(?:/(modify|trash))?$").find(path)?.groupValues
        return when {
            request.method == "GET" && path == "/messages" -> list(box, request.query)
            request.method == "POST" && path == "/messages" -> insert(box, body)
            request.method == "POST" && path == "/messages/batchModify" -> {
                val ids = strings(body.optJSONArray("ids"))
                if (ids.any { box.message(it) == null }) return error(400, "Invalid id value")
                ids.forEach { modify(box.message(it)!!, body) }
                200 to "{}"
            }
            request.method == "GET" && path == "/labels" -> 200 to JSONObject().put("labels", JSONArray(
                SYSTEM_LABELS.map { JSONObject().put("id", it).put("name", it).put("type", "system") } +
                    box.labels.map { (id, name) -> JSONObject().put("id", id).put("name", name).put("type", "user") },
            )).toString()
            request.method == "POST" && path == "/labels" -> {
                val name = body.getString("name")
                if (box.labels.values.any { it.equals(name, true) } || name.uppercase() in SYSTEM_LABELS) {
                    return error(409, "Label name exists or conflicts")
                }
                val id = "Label_" + (box.labels.size + 1)
                box.labels[id] = name
                200 to JSONObject().put("id", id).put("name", name).put("type", "user").toString()
            }
            request.method == "POST" && path == "/watch" -> {
                // The topic is only stored: it is not checked to exist, and no Pub/Sub notice is
                // ever published, whereas Gmail's watch fails for a topic it cannot publish to and
                // then pushes a notice on mailbox changes.
                box.watchedTopic = body.getString("topicName")
                200 to JSONObject().put("historyId", box.messages.size.toString())
                    .put("expiration", (System.currentTimeMillis() + 7 * 86_400_000L).toString()).toString()
            }
            one != null && one[1] == "threads" && request.method == "GET" -> {
                val messages = box.messages.filter { it.threadId == one[2] }.sortedBy { it.internalDate }
                if (messages.isEmpty()) return error(404, "Requested entity was not found.")
                val format = request.query["format"] ?: "full"
                200 to JSONObject().put("id", one[2]).put("messages", JSONArray(messages.map { json(it, format) })).toString()
            }
            one != null && one[1] == "messages" -> {
                val message = box.message(one[2]) ?: return error(404, "Requested entity was not found.")
                when {
                    request.method == "GET" && one[3].isEmpty() -> 200 to json(message, request.query["format"] ?: "full").toString()
                    request.method == "POST" && one[3] == "modify" -> 200 to json(modify(message, body), "minimal").toString()
                    request.method == "POST" && one[3] == "trash" -> {
                        message.labels.remove("INBOX"); message.labels.add("TRASH")
                        200 to json(message, "minimal").toString()
                    }
                    else -> error(404, "Not found")
                }
            }
            else -> error(404, "Not found")
        }
    }

    /** Swaps a known refresh token for an access token; any other is refused. */
    private fun token(form: Map<String, String>): Pair<Int, String> {
        val box = byRefreshToken[form["refresh_token"]]
        if (form["grant_type"] != "refresh_token" || box == null) {
            return 400 to """{"error":"invalid_grant","error_description":"Token has been expired or revoked."}"""
        }
        // Tokens minted here never lapse and no client id or secret is asked for, whereas Google's
        // token endpoint requires the client credentials and its access tokens expire after
        // expires_in seconds.
        val accessToken = "ya29.stand-in-" + (byAccessToken.size + 1)
        byAccessToken[accessToken] = box
        return 200 to JSONObject().put("access_token", accessToken).put("expires_in", 3599).put("token_type", "Bearer").toString()
    }

    /** Newest first, trash and spam left out unless the query asks for them. */
    private fun list(box: Mailbox, query: Map<String, String>): Pair<Int, String> {
        val q = query["q"] ?: ""
        val found = box.messages
            .filter { m -> listOf("TRASH", "SPAM").none { it in m.labels && "in:${it.lowercase()}" !in q } }
            .filter { matches(it, box, q) }
            .sortedByDescending { it.internalDate }
        // Only the first page is returned and no nextPageToken is given, unlike the Gmail API,
        // which lets a client page through the rest.
        val page = found.take(query["maxResults"]?.toIntOrNull() ?: 100)
        val answer = JSONObject().put("resultSizeEstimate", found.size)
        if (page.isNotEmpty()) answer.put("messages", JSONArray(page.map { JSONObject().put("id", it.id).put("threadId", it.threadId) }))
        return 200 to answer.toString()
    }

    /** Every word of [query] holds; a leading "-" negates a word. */
    private fun matches(message: Message, box: Mailbox, query: String): Boolean =
        query.split(Regex("\\s+")).filter { it.isNotEmpty() && it != "-" }.all { word ->
            val negated = word.startsWith("-")
            holds(message, box, word.removePrefix("-").lowercase()) != negated
        }

    private fun holds(message: Message, box: Mailbox, word: String): Boolean {
        val value = word.substringAfter(':')
        val seconds = message.internalDate / 1000
        return when (word.substringBefore(':', "")) {
            "after" -> value.toLongOrNull()?.let { seconds > it } ?: false
            "before" -> value.toLongOrNull()?.let { seconds < it } ?: false
            "in" -> when (value) { "drafts" -> "DRAFT"; else -> value.uppercase() } in message.labels
            "from" -> (if (value == "me") box.address.lowercase() else value) in message.from.lowercase()
            "subject" -> value in message.subject.lowercase()
            "label" -> message.labels.any { id ->
                (box.labels[id] ?: id).lowercase().replace(' ', '-') == value.replace(' ', '-')
            }
            "is" -> if (value == "unread") "UNREAD" in message.labels else plain(message, word)
            else -> plain(message, word)
        }
    }

    /**
     * A plain term matches as a substring of sender, subject and body, so "plan" is found in
     * "airplane", whereas Gmail search matches whole words.
     */
    private fun plain(message: Message, word: String) =
        word in "${message.from} ${message.subject} ${message.body}".lowercase()

    private fun modify(message: Message, body: JSONObject): Message {
        message.labels.addAll(strings(body.optJSONArray("addLabelIds")))
        message.labels.removeAll(strings(body.optJSONArray("removeLabelIds")).toSet())
        return message
    }

    /** messages.insert of a raw RFC 822 message: From, To, Subject (encoded-word) and a base64 or plain body. */
    private fun insert(box: Mailbox, body: JSONObject): Pair<Int, String> {
        val raw = String(Base64.getUrlDecoder().decode(body.getString("raw")), Charsets.UTF_8)
        val head = raw.substringBefore("\r\n\r\n")
        fun header(name: String) = head.lines().firstOrNull { it.startsWith("$name:", true) }
            ?.substringAfter(':')?.trim() ?: ""
        val subject = Regex("=\\?UTF-8\\?B\\?([^?]*)\\?=", RegexOption.IGNORE_CASE).replace(header("Subject")) {
            String(Base64.getDecoder().decode(it.groupValues[1]), Charsets.UTF_8)
        }
        val text = raw.substringAfter("\r\n\r\n", "")
        // Only a single-part body is read, so a multipart message is stored with its raw MIME
        // parts as its text, whereas Gmail parses the parts.
        val content = if (header("Content-Transfer-Encoding").equals("base64", true)) {
            String(Base64.getMimeDecoder().decode(text), Charsets.UTF_8)
        } else text
        val labels = strings(body.optJSONArray("labelIds")).toSet()
        val message = receive(box, header("From"), subject, content, System.currentTimeMillis(), labels = labels)
        return 200 to json(message, "minimal").toString()
    }

    private fun json(message: Message, format: String): JSONObject {
        val answer = JSONObject().put("id", message.id).put("threadId", message.threadId)
            .put("labelIds", JSONArray(message.labels.toList()))
            .put("snippet", message.body.replace(Regex("\\s+"), " ").take(100))
            .put("internalDate", message.internalDate.toString())
        if (format == "minimal") return answer
        val headers = JSONArray(listOf("From" to message.from, "To" to message.to, "Subject" to message.subject)
            .map { (name, value) -> JSONObject().put("name", name).put("value", value) })
        val payload = JSONObject().put("mimeType", "text/plain").put("headers", headers)
        if (format == "full") {
            payload.put("body", JSONObject().put("data", Base64.getUrlEncoder().encodeToString(message.body.toByteArray())))
        }
        return answer.put("payload", payload)
    }

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun error(code: Int, message: String) =
        code to JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    companion object {
        private val SYSTEM_LABELS = listOf("INBOX", "SENT", "DRAFT", "TRASH", "SPAM", "UNREAD", "STARRED", "IMPORTANT")
        /** One stand-in per test JVM: it holds port 443. */
        val shared = GmailStandIn()
    }
}
