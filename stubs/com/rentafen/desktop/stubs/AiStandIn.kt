// Stand-in for the OpenAI-style chat-completions endpoint that state.json's "ai" object names
// (stubs/, not a model): it reads which task AiJudge's prompt sets and computes the answer from
// the emails and documents in the request.
package com.rentafen.desktop.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject

/** Serves POST {baseUrl}/chat/completions on 127.0.0.1, over HTTPS when [https] (certificate "ai"). */
class AiStandIn(private val apiKey: String? = null, https: Boolean = false) {
    /** The user messages received, as sent. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** When set, every request is answered 500. */
    @Volatile var failing = false

    private val server: HttpServer = serve(0, if (https) "ai" else null, ::handle)
    val baseUrl = "${if (https) "https" else "http"}://127.0.0.1:${server.address.port}/v1"

    fun stop() = server.stop(0)

    private fun handle(request: Request): Pair<Int, String> {
        if (request.method != "POST" || request.path != "/v1/chat/completions") return 404 to """{"error":"not found"}"""
        if (apiKey != null && request.headers.getFirst("Authorization") != "Bearer $apiKey") {
            return 401 to """{"error":{"message":"Incorrect API key provided"}}"""
        }
        if (failing) return 500 to """{"error":{"message":"The server had an error"}}"""
        val payload = JSONObject(request.body)
        val messages = payload.getJSONArray("messages")
        val system = messages.getJSONObject(0).getString("content")
        val user = messages.getJSONObject(1).getString("content")
        received += user
        val emails = JSONObject(user).optJSONArray("emails") ?: JSONArray()
        val content = when {
            "\"verdicts\"" in system -> verdicts(system, emails)
            "\"found\"" in system -> compare(emails, JSONObject(user).optJSONArray("documents") ?: JSONArray())
            else -> summaries(emails)
        }
        val choice = JSONObject().put("index", 0).put("finish_reason", "stop")
            .put("message", JSONObject().put("role", "assistant").put("content", content.toString()))
        return 200 to JSONObject().put("object", "chat.completion").put("model", payload.optString("model"))
            .put("choices", JSONArray().put(choice)).toString()
    }

    /** An email matches when a word of the topic occurs in it or in its conversation. */
    private fun verdicts(system: String, emails: JSONArray): JSONObject {
        val topic = Regex("The topic: \"(.*?)\"\\. For EVERY").find(system)?.groupValues?.get(1) ?: ""
        val verdicts = objects(emails).map { email ->
            val text = listOf("from", "subject", "snippet", "conversation").joinToString(" ") { email.optString(it) }
            JSONObject().put("n", email.getInt("n")).put("matches", words(topic).any { it in words(text) })
        }
        return JSONObject().put("verdicts", JSONArray(verdicts))
    }

    /** Each email's first sentence, said of its sender and subject; the overall line names them all. */
    private fun summaries(emails: JSONArray): JSONObject {
        val list = objects(emails)
        val perEmail = list.map { email ->
            val sentence = email.optString("text").trim().split(Regex("(?<=[.!?])\\s+")).first().take(160)
            JSONObject().put("n", email.getInt("n"))
                .put("summary", "${email.optString("from")} writes about \"${email.optString("subject")}\": $sentence")
        }
        val overall = "You have ${list.size} email${if (list.size == 1) "" else "s"}: " +
            list.joinToString("; ") { "${it.optString("from")} about \"${it.optString("subject")}\"" } + "."
        return JSONObject().put("overallSummary", overall).put("emails", JSONArray(perEmail))
    }

    /** Items are the lines of a body that share words with a document, scored 3 for each word shared. */
    private fun compare(emails: JSONArray, documents: JSONArray): JSONObject {
        val docs = objects(documents).map { it.optString("name") to words(it.optString("text")) }
        val answers = objects(emails).map { email ->
            val lines = email.optString("body").split(Regex("[\\n.;!?•]+")).map { it.trim() }.filter { it.isNotEmpty() }
            val found = lines.mapNotNull { line ->
                val (name, shared) = docs.map { (name, vocabulary) -> name to words(line).intersect(vocabulary) }
                    .maxByOrNull { it.second.size } ?: return@mapNotNull null
                if (shared.isEmpty()) return@mapNotNull null
                JSONObject().put("what", line.take(80)).put("details", JSONObject.NULL)
                    .put("why", "It names ${shared.sorted().joinToString(", ")}, as $name does.")
                    .put("score", minOf(10, 3 * shared.size))
            }
            JSONObject().put("n", email.getInt("n")).put("found", JSONArray(found))
        }
        return JSONObject().put("emails", JSONArray(answers))
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    /** The words of [text] without a plural "s", leaving out common ones. */
    private fun words(text: String): Set<String> =
        Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.filter { it !in STOP }
            .map { it.removeSuffix("s") }.toSet()

    private companion object {
        val STOP = setOf("the", "and", "for", "with", "about", "from", "that", "this", "your", "you", "are", "was", "its", "our", "has", "have", "will")
    }
}
