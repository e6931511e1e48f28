/*
 * Talks to the Gmail REST API for each configured mailbox. On first use it trades that mailbox's
 * refresh token for an access token and caches it by mailbox index. Reading starts in search,
 * which lists message refs and fetches metadata for each to build Mail objects whose ids encode
 * the mailbox index. Every later call on a Mail decodes that index with gmailId, so it reaches the
 * right mailbox. Body and thread readers fetch full payloads, walk them with plainText, and fall
 * back to snippets on failure. The token and label-id caches are plain maps that are never cleared
 * here, so values are reused for the client's lifetime.
 */
package com.rentafen.desktop.background

import android.util.Base64
import java.net.URLEncoder
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gmail client for the background worker: reads, searches, labels and trashes mail, and can put a
 * message into a mailbox's own inbox.
 *
 * Multi-mailbox: app message/thread IDs are `m<mailboxIndex>~<gmailId>`; with a single mailbox IDs
 * stay plain.
 */
class GmailClient(private val state: BackgroundState) : MailSource, SearchSource {
    /**
     * Access tokens by mailbox index, filled lazily by token().
     */
    private val tokens = HashMap<Int, String>()
    /**
     * Label ids keyed as "index/lowercased name", so lookups are per mailbox and ignore case.
     */
    private val labelIds = HashMap<String, String>()
    /**
     * Fixed at construction; decides whether appId adds the m<index>~ prefix and whether search
     * sets Mail.mailbox.
     */
    private val several = state.mailboxes.size > 1

    // --- auth ---

    private fun token(index: Int): String = tokens.getOrPut(index) {
        // An index outside state.mailboxes throws here before any request is made.
        val m = state.mailboxes[index]
        // Standard OAuth refresh-token grant, sent form-encoded.
        val data = Http.form(mapOf(
            "client_id" to state.clientId,
            "client_secret" to state.clientSecret,
            "refresh_token" to m.refreshToken,
            "grant_type" to "refresh_token",
        ))
        val res = Http.call("POST", "https://oauth2.googleapis.com/token",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"), data)
        // getString throws if the reply has no access_token; getOrPut then stores nothing, so the
        // next call retries the exchange.
        JSONObject(res).getString("access_token")
    }

    /** Authenticated Gmail API call; returns the parsed JSON response. */
    private fun gmail(index: Int, method: String, path: String, body: String? = null): JSONObject {
        // May trigger the token exchange first, so a first call per mailbox costs two requests.
        val headers = mutableMapOf("Authorization" to "Bearer ${token(index)}")
        // Content-Type is set only when there is a body, so GET requests carry no such header.
        val payload = if (body != null) { headers["Content-Type"] = "application/json"; body } else null
        // Callers pass the path with its leading slash and an already encoded query string.
        val res = Http.call(method, "https://gmail.googleapis.com/gmail/v1/users/me$path", headers, payload)
        return JSONObject(res)
    }

    // --- ids ---

    private fun appId(index: Int, gmailId: String) = if (several) "m$index~$gmailId" else gmailId

    /**
     * With several mailboxes, "m1~abc" gives (1, "abc"). An id without that prefix, or any id when
     * there is one mailbox, maps to mailbox 0 unchanged.
     */
    private fun gmailId(appId: String): Pair<Int, String> {
        val m = Regex("^m(\\d+)~(.+)$").find(appId)
        return if (several && m != null) Pair(m.groupValues[1].toInt(), m.groupValues[2])
        else Pair(0, appId)
    }

    // --- API used by the loops (interface: see MailSource) ---

    override fun newInboxMail(mailboxIndex: Int, afterEpochSeconds: Long): List<Mail> =
        search(mailboxIndex, "-in:sent -in:drafts after:$afterEpochSeconds", 50)

    /**
     * Reads only the first page, so counts are capped at 500 because nextPageToken is not
     * followed.
     */
    override fun count(mailboxIndex: Int, gmailQuery: String): Int {
        val q = URLEncoder.encode(gmailQuery, "UTF-8")
        val res = gmail(mailboxIndex, "GET", "/messages?q=$q&maxResults=500")
        return res.optJSONArray("messages")?.length() ?: 0
    }

    override fun unanswered(mails: List<Mail>): List<Mail> {
        // One mail per thread (the first listed), then keep threads whose last message isn't SENT.
        val newestPerThread = LinkedHashMap<String, Mail>()
        // The first listed mail is whichever comes first in the order of the input list.
        for (m in mails) newestPerThread.putIfAbsent(m.threadId, m)
        // Each kept thread costs one minimal-format thread fetch. A failed fetch keeps the thread,
        // so errors err toward "unanswered".
        return newestPerThread.values.filter { m ->
            val (mi, tid) = gmailId(m.threadId)
            try {
                val thread = gmail(mi, "GET", "/threads/${tid}?format=minimal")
                // A thread reply without a messages array is also kept.
                val arr = thread.optJSONArray("messages") ?: return@filter true
                // Takes the last entry of the returned messages array as the newest message.
                val last = arr.optJSONObject(arr.length() - 1)
                // A message with no labelIds counts as not SENT.
                val labels = last?.optJSONArray("labelIds") ?: JSONArray()
                (0 until labels.length()).none { labels.optString(it) == "SENT" }
            } catch (_: Exception) { true }
        }
    }

    // --- SearchSource: arbitrary query ---

    override fun search(mailboxIndex: Int, gmailQuery: String, max: Int): List<Mail> {
        val q = URLEncoder.encode(gmailQuery, "UTF-8")
        // max is clamped, e.g. 500 becomes 100 and 0 becomes 1.
        val res = gmail(mailboxIndex, "GET", "/messages?q=$q&maxResults=${max.coerceIn(1, 100)}")
        // Gmail omits messages when nothing matches, which yields an empty list.
        val refs = res.optJSONArray("messages") ?: return emptyList()
        val own = state.mailboxes[mailboxIndex].address
        // One metadata GET per ref, so a result of 50 costs 51 requests.
        return (0 until refs.length()).mapNotNull { i ->
            val id = refs.optJSONObject(i)?.optString("id") ?: return@mapNotNull null
            val msg = gmail(mailboxIndex, "GET", "/messages/$id?format=metadata" +
                "&metadataHeaders=From&metadataHeaders=Subject")
            val headers = msg.optJSONObject("payload")?.optJSONArray("headers") ?: JSONArray()
            // Case-insensitive; the first matching header wins, and a missing header gives "".
            fun header(name: String) = (0 until headers.length())
                .mapNotNull { headers.optJSONObject(it) }
                .firstOrNull { it.optString("name").equals(name, ignoreCase = true) }?.optString("value") ?: ""
            // The date comes from internalDate, which is epoch milliseconds as a string; a missing
            // or unparseable value becomes epoch 0.
            val (fromName, fromAddress) = parseFrom(header("From"))
            Mail(
                id = appId(mailboxIndex, id),
                threadId = appId(mailboxIndex, msg.optString("threadId", id)),
                fromName = fromName, fromAddress = fromAddress,
                subject = header("Subject"), snippet = msg.optString("snippet"),
                receivedAt = Iso.format(Date(msg.optString("internalDate", "0").toLongOrNull() ?: 0)),
                mailbox = if (several) own else null,
                inInbox = run {
                    // A message without labelIds is treated as in the inbox.
                    val ls = msg.optJSONArray("labelIds")
                    ls == null || (0 until ls.length()).any { ls.optString(it) == "INBOX" }
                },
            )
        }
    }

    /** Plain-text body, best-effort; the snippet remains the fallback. */
    override fun bodyText(mail: Mail): String {
        val (mi, mid) = gmailId(mail.id)
        return try {
            // Full format is needed because metadata format carries no body parts. Whitespace
            // collapses to single spaces, the text is cut to 2000 chars, and any failure returns
            // the snippet.
            val msg = gmail(mi, "GET", "/messages/$mid?format=full")
            (plainText(msg.optJSONObject("payload")) ?: mail.snippet).replace(Regex("\\s+"), " ").take(2000)
        } catch (_: Exception) { mail.snippet }
    }

    /**
     * The thread's other messages (the last four besides [mail]), with cleaned plain text, so a
     * reply is written in context. Best-effort: "" on any failure.
     */
    override fun earlierInThread(mail: Mail): String {
        // mid is used only to exclude this mail from its own thread; the thread id is decoded
        // separately.
        val (mi, mid) = gmailId(mail.id)
        return try {
            val arr = gmail(mi, "GET", "/threads/${gmailId(mail.threadId).second}?format=full")
                .optJSONArray("messages") ?: return ""
            // All configured mailboxes count as "own", not just the one this mail belongs to.
            val own = state.mailboxes.map { it.address.lowercase() }
            val msgs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // Example: in a six-message thread where this mail is the last, messages 2 to 5
            // remain.
            val before = msgs.filter { it.optString("id") != mid }.takeLast(4)
            before.joinToString("\n") { m ->
                val from = m.optJSONObject("payload")?.optJSONArray("headers")
                    ?.let { h -> (0 until h.length())
                        .mapNotNull { h.optJSONObject(it) }
                        .firstOrNull { it.optString("name").equals("From", true) }?.optString("value") } ?: ""
                // This is a substring match on the lowercased From header, so both "Name <addr>"
                // and a bare address match.
                val isOwn = own.any { from.lowercase().contains(it) }
                // ReplyText.newPart runs after whitespace is collapsed and before the 500-char
                // cap.
                val txt = ReplyText.newPart((plainText(m.optJSONObject("payload")) ?: m.optString("snippet"))
                    .replace(Regex("\\s+"), " ")).take(500)
                "${if (isOwn) "YOU (the mailbox owner)" else from} wrote: $txt"
            }
        } catch (_: Exception) { "" }
    }

    /** The whole thread, oldest→newest, capped at the last 15 messages. */
    override fun threadText(mail: Mail): String {
        // Only the mailbox index is needed because the whole thread is fetched.
        val mi = gmailId(mail.id).first
        return try {
            val arr = gmail(mi, "GET", "/threads/${gmailId(mail.threadId).second}?format=full")
                .optJSONArray("messages") ?: return bodyText(mail)
            // Keeps the newest 15 entries; each becomes one line of the form From: "Subject" text.
            val msgs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.takeLast(15)
            msgs.joinToString("\n") { m ->
                val p = m.optJSONObject("payload")
                val headers = p?.optJSONArray("headers")
                fun h(name: String) = headers?.let { hs ->
                    (0 until hs.length()).mapNotNull { hs.optJSONObject(it) }
                        .firstOrNull { it.optString("name").equals(name, true) }?.optString("value") } ?: ""
                // Each message is cut to 600 chars, so the output is bounded at about 15 × 600
                // chars plus headers.
                val txt = (plainText(p) ?: m.optString("snippet")).replace(Regex("\\s+"), " ").take(600)
                "${h("From")}: \"${h("Subject")}\" $txt"
            }
        } catch (_: Exception) { bodyText(mail) }
    }

    /** Full-ish body (up to 6000 chars). */
    override fun longBodyText(mail: Mail): String {
        // Same path as bodyText, but the cap is 6000 chars.
        val (mi, mid) = gmailId(mail.id)
        return try {
            val msg = gmail(mi, "GET", "/messages/$mid?format=full")
            (plainText(msg.optJSONObject("payload")) ?: mail.snippet).replace(Regex("\\s+"), " ").take(6000)
        } catch (_: Exception) { mail.snippet }
    }

    // --- actions ---

    private fun labelId(index: Int, name: String): String {
        // Lowercasing the key matches the case-insensitive name lookup below.
        val key = "$index/${name.lowercase()}"
        // A failure inside getOrPut propagates and caches nothing.
        return labelIds.getOrPut(key) {
            // Lists all labels; if none matches by name, a label visible in both the label and
            // message lists is created.
            val res = gmail(index, "GET", "/labels")
            val arr = res.optJSONArray("labels") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .find { it.optString("name").equals(name, true) }?.optString("id")
                ?: gmail(index, "POST", "/labels", JSONObject()
                    .put("name", name)
                    .put("labelListVisibility", "labelShow")
                    .put("messageListVisibility", "show").toString()).getString("id")
        }
    }

    /**
     * Sends one batchModify per mailbox. It returns app ids only for groups that succeeded, so the
     * caller can tell which mails moved.
     */
    override fun moveToLabel(mails: List<Mail>, label: String, keepInInbox: Boolean): List<String> {
        val done = ArrayList<String>()
        mails.groupBy { gmailId(it.id).first }.forEach { (index, group) ->
            try {
                val body = JSONObject()
                    .put("ids", JSONArray(group.map { gmailId(it.id).second }))
                    .put("addLabelIds", JSONArray().put(labelId(index, label)))
                // Removing INBOX makes this a move rather than an added tag.
                if (!keepInInbox) body.put("removeLabelIds", JSONArray().put("INBOX"))
                gmail(index, "POST", "/messages/batchModify", body.toString())
                done.addAll(group.map { it.id })
            } catch (_: Exception) { /* leave this group untouched */ }
        }
        return done
    }

    /**
     * Unlike the readers, this lets failures propagate to the caller.
     */
    fun markRead(appId: String) {
        val (mi, id) = gmailId(appId)
        gmail(mi, "POST", "/messages/$id/modify",
            JSONObject().put("removeLabelIds", JSONArray().put("UNREAD")).toString())
    }

    fun moveToTrash(appId: String) {
        val (mi, id) = gmailId(appId)
        // The empty JSON body makes gmail() send a JSON Content-Type on this POST.
        gmail(mi, "POST", "/messages/$id/trash", "{}")
    }

    // --- watch (push) ---

    /**
     * Register a watch on a mailbox's INBOX. Gmail then publishes change notifications to
     * [topic] whenever new mail lands.
     */
    fun watchInbox(mailboxIndex: Int, topic: String) {
        // topic is a Pub/Sub topic name. INCLUDE with INBOX limits notifications to changes that
        // touch INBOX.
        gmail(
            mailboxIndex, "POST", "/watch",
            JSONObject()
                .put("topicName", topic)
                .put("labelIds", JSONArray().put("INBOX"))
                .put("labelFilterBehavior", "INCLUDE")
                .toString()
        )
    }

    /**
     * Put a plain-text message into the mailbox's own inbox, from and to its own address,
     * marked unread.
     */
    override fun deliverToOwnInbox(mailboxIndex: Int, subject: String, body: String) {
        val own = state.mailboxes[mailboxIndex].address
        // An RFC 2047 encoded-word keeps non-ASCII subjects intact in the header.
        val subj = "=?UTF-8?B?" + Base64.encodeToString(subject.toByteArray(Charsets.UTF_8), Base64.NO_WRAP) + "?="
        // Headers are joined with CRLF and a blank line separates them from the body. DEFAULT
        // Base64 wraps lines, which fits the declared base64 transfer encoding.
        val raw = listOf(
            "From: Inboxsteer <$own>", "To: $own", "Subject: $subj",
            "MIME-Version: 1.0", "Content-Type: text/plain; charset=UTF-8", "Content-Transfer-Encoding: base64",
            "", Base64.encodeToString(body.toByteArray(Charsets.UTF_8), Base64.DEFAULT),
        ).joinToString("\r\n")
        // Uses messages insert, not send, so nothing leaves the mailbox. The raw message must be
        // base64url without padding, and the INBOX and UNREAD labels make it show up as new mail.
        gmail(mailboxIndex, "POST", "/messages?internalDateSource=receivedTime",
            JSONObject().put("raw", Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                .put("labelIds", JSONArray().put("INBOX").put("UNREAD")).toString())
    }

    // --- helpers ---

    /** The first non-empty text/plain part, depth-first, decoded as UTF-8. */
    private fun plainText(part: JSONObject?): String? {
        // A null part, for example a missing payload, gives null, so callers fall back to the
        // snippet.
        part ?: return null
        val data = part.optJSONObject("body")?.optString("data")
        // A part is tested before its children; a text/plain part with empty data falls through to
        // its sub-parts.
        if (part.optString("mimeType").startsWith("text/plain") && !data.isNullOrEmpty()) {
            // Gmail body data is base64url, hence URL_SAFE.
            return String(Base64.decode(data, Base64.URL_SAFE))
        }
        val parts = part.optJSONArray("parts") ?: return null
        for (i in 0 until parts.length()) {
            plainText(parts.optJSONObject(i))?.let { return it }
        }
        return null
    }

    companion object {
        /** "Name <address>" → (name, address); bare address → (null, address). */
        fun parseFrom(value: String): Pair<String?, String> {
            val m = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$").find(value)
            return if (m != null) {
                val name = m.groupValues[1].trim()
                Pair(name.ifEmpty { null }, m.groupValues[2].trim())
            } else Pair(null, value.trim())
        }
    }
}
