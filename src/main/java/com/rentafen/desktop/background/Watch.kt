/*
 * Wraps one stored watch JSON object and reads each field through a getter, so every access
 * re-parses the JSONObject and reflects any later change to it. Missing, blank or out-of-range
 * values become null, empty lists or fixed defaults instead of throwing. Derived properties such
 * as subjectText, hasKind, action and match combine several raw fields into typed values.
 */
package com.rentafen.desktop.background

import org.json.JSONObject

/** Typed read-view over a watch JSON object. */
class Watch(val json: JSONObject) {

    val id: String get() = json.optString("id")
    val enabled: Boolean get() = json.optBoolean("enabled", true)
    val notifyEach: Boolean get() = json.optBoolean("notifyEach", false)
    /**
     * A present value below 2 yields null, so 0, 1 or a non-numeric entry (read as 0) all give
     * null, while 5 stays 5.
     */
    val digestEvery: Int? get() = if (json.has("digestEvery")) json.optInt("digestEvery").takeIf { it >= 2 } else null

    val topic: String? get() = json.optString("topic").ifBlank { null }
    /**
     * Falls back to topic when its own key is missing or blank.
     */
    val topicDefinition: String? get() = json.optString("topicDefinition").ifBlank { null } ?: topic
    val from: String? get() = json.optString("from").ifBlank { null }
    /**
     * The name is lowercased before the NOTIFICATION_COLORS lookup, so differently cased names hit
     * the same entry; an unmatched name gives null.
     */
    val color: Int? get() = NOTIFICATION_COLORS[json.optString("color").lowercase()]
    /**
     * Keeps only the low 24 bits and drops alpha, so 0xFF3366CC becomes "#3366CC".
     */
    val colorHex: String? get() = color?.let { "#%06X".format(0xFFFFFF and it) }
    /**
     * An empty array gives null rather than an empty list, unlike seenIds.
     */
    val mailboxes: List<String>?
        get() = json.optJSONArray("mailboxes")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.ifEmpty { null }
        }

    val checkedUntil: String get() = json.optString("checkedUntil")
    val seenIds: List<String>
        get() = json.optJSONArray("seenIds")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
    val pendingDigest: List<Mail>
        get() = json.optJSONArray("pendingDigest")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> Mail.fromJson(o) } }
        } ?: emptyList()

    /**
     * Blank entries are dropped; a missing key gives null, but an array of only blanks gives an
     * empty list.
     */
    val names: List<String>?
        get() = json.optJSONArray("names")?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
    val fromAny: List<String>?
        get() = json.optJSONArray("fromAny")?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
    /**
     * Only the key's presence counts; its value is ignored.
     */
    val isFavourites: Boolean get() = json.has("favourites")

    val subjectText: String get() {
        val fa = fromAny
        val t = topic
        val f = from
        return when {
            // With fromAny present, the favourites wording wins over any topic.
            fa != null && isFavourites -> "emails from your favourite contacts"
            fa != null -> {
                val who = when {
                    // ["A","B","C"] yields "A, B or C"; a single entry stands alone, and an empty
                    // list gives "emails from ".
                    fa.size > 1 -> fa.dropLast(1).joinToString(", ") + " or " + fa.last()
                    else -> fa.firstOrNull().orEmpty()
                }
                "${t ?: "emails"} from $who"
            }
            t != null && f != null -> "$t from $f"
            t != null -> t
            f != null -> "emails from $f"
            else -> "new email"
        }
    }

    /**
     * Names alone do not count as a kind.
     */
    val hasKind: Boolean get() = topic != null || from != null || fromAny != null

    /** Move-to-label action parsed from the stored spec; null when no label is set. */
    val action: WatchAction?
        get() {
            val a = json.optJSONObject("action") ?: return null
            val label = a.optString("moveToLabel")
            return if (label.isBlank()) null else WatchAction(label, a.optBoolean("keepInInbox", false))
        }

    /** Report mode; falls back to "hourly" when missing or unknown. */
    val reportMode: String
        get() = json.optJSONObject("report")?.optString("mode")?.takeIf { it in setOf("off", "instant", "hourly", "batch") } ?: "hourly"
    val reportBatchSize: Int
        get() = json.optJSONObject("report")?.optInt("batchSize", 10)?.takeIf { it >= 1 } ?: 10
    val pendingReport: List<Mail>
        get() = json.optJSONArray("pendingReport")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Mail::fromJson) }
        } ?: emptyList()
    val reportSince: String?
        get() = json.optString("reportSince").ifBlank { null }

    /** Match condition: an instruction plus named documents with non-blank text; null unless both are present. */
    val match: WatchMatch?
        get() {
            val m = json.optJSONObject("match") ?: return null
            val docs = m.optJSONArray("documents")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .map { it.optString("name") to it.optString("text") }
                    .filter { it.second.isNotBlank() }
            } ?: emptyList()
            val instruction = m.optString("instruction")
            // Document names may be blank; only blank text excludes a document.
            return if (instruction.isBlank() || docs.isEmpty()) null else WatchMatch(instruction, docs)
        }
}
