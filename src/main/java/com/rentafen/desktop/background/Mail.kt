package com.rentafen.desktop.background

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single mail as the background check reads it, convertible to and from the
 * JSON record shape used for saved batches.
 */
data class Mail(
    val id: String,
    val threadId: String,
    val fromName: String?,
    val fromAddress: String,
    val subject: String,
    val snippet: String,
    val receivedAt: String,
    val mailbox: String?,
    /** False when this mail is not in the Inbox; it then carries no INBOX label. */
    val inInbox: Boolean = true,
) {
    /** Display name for the row — the name when present, else the address. */
    val sender: String get() = fromName?.takeIf { it.isNotBlank() } ?: fromAddress

    fun toJson(): JSONObject {
        // The name key is left out when fromName is null, so fromJson reads the name back as null
        // rather than as an empty string.
        val from = JSONObject().put("address", fromAddress).apply {
            if (fromName != null) put("name", fromName)
        }
        // isUnread is always true and "to" is always empty here, and fromJson reads neither back,
        // so they don't survive a round trip.
        return JSONObject()
            .put("id", id)
            .put("threadId", threadId)
            .put("from", from)
            .put("to", JSONArray())
            .put("subject", subject)
            .put("snippet", snippet)
            .put("receivedAt", receivedAt)
            .put("isUnread", true)
            // Only mails in the Inbox carry the INBOX label.
            .put("labels", if (inInbox) JSONArray().put("INBOX") else JSONArray())
            .apply { if (mailbox != null) put("mailbox", mailbox) }
    }

    companion object {
        /** Reconstruct from a [toJson] record. */
        fun fromJson(json: JSONObject): Mail {
            // A record without a from object yields a null name and an empty address instead of
            // throwing.
            val from = json.optJSONObject("from") ?: JSONObject()
            // Missing string fields come back empty through optString; only threadId falls back,
            // to the id.
            return Mail(
                id = json.optString("id"),
                threadId = json.optString("threadId", json.optString("id")),
                fromName = if (from.has("name") && !from.isNull("name")) from.optString("name") else null,
                fromAddress = from.optString("address"),
                subject = json.optString("subject"),
                snippet = json.optString("snippet"),
                receivedAt = json.optString("receivedAt"),
                mailbox = if (json.has("mailbox")) json.optString("mailbox") else null,
                // In the Inbox when the labels include INBOX; a record without
                // labels defaults to true.
                inInbox = json.optJSONArray("labels")?.let { arr ->
                    (0 until arr.length()).any { arr.optString(it) == "INBOX" }
                } ?: true,
            )
        }
    }
}
