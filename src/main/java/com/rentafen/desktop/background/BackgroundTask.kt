package com.rentafen.desktop.background

import org.json.JSONObject
import java.util.Date

/**
 * A live view over the JSON: every property re-reads it on each access. Missing string fields read
 * as "".
 */
class BackgroundTask(val json: JSONObject) {
    val id: String get() = json.optString("id")
    val label: String get() = json.optString("label")
    val request: String get() = json.optString("request")
    val createdAt: String get() = json.optString("createdAt")
    val lastRunAt: String? get() = json.optString("lastRunAt").takeIf { it.isNotBlank() }

    /**
     * An absent array and an empty array both give null, never an empty list.
     */
    val mailboxes: List<String>? get() =
        json.optJSONArray("mailboxes")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }?.takeIf { it.isNotEmpty() }

    // ISO timestamps of the task's scheduled runs; unparsable entries are skipped.
    val runTimes: List<Date> get() {
        val arr = json.optJSONArray("runTimes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { Iso.parse(arr.optString(it)) }
    }

    /**
     * A missing plan reads as an empty object, so every plan-derived value takes its default.
     */
    private val plan: JSONObject get() = json.optJSONObject("plan") ?: JSONObject()
    val readOnly: Boolean get() = plan.optBoolean("readOnly", false)

    val searches: List<PlannedSearch> get() {
        val arr = plan.optJSONArray("searches") ?: return emptyList()
        // Entries that are not objects are dropped. The limit defaults to 25 and is clamped to
        // 1..500, so 0 becomes 1 and 9999 becomes 500.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { s ->
            // Absent offsets stay null rather than becoming 0; the topic falls back
            // from "topicDefinition" to "topic".
            PlannedSearch(
                s.optString("stepId"), s.optString("gmailQuery"),
                if (s.has("afterOffsetMs")) s.optLong("afterOffsetMs") else null,
                if (s.has("beforeOffsetMs")) s.optLong("beforeOffsetMs") else null,
                s.optString("topicDefinition").ifBlank { null } ?: s.optString("topic").ifBlank { null },
                s.optBoolean("needsReply", false),
                s.optInt("limit", 25).coerceIn(1, 500),
                s.optBoolean("count", false),
                s.optBoolean("anchored", false),
            )
        }
    }

    // Pairs of target step id and its instruction (null when blank).
    val summaries: List<Pair<String, String?>> get() {
        val arr = plan.optJSONArray("summaries") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { it.optString("targetStepId") to it.optString("instruction").ifBlank { null } }
    }

    // The stored colour name, matched case-insensitively against NOTIFICATION_COLORS.
    val color: Int? get() = NOTIFICATION_COLORS[json.optString("color").lowercase()]

    // The same colour as a #RRGGBB string.
    val colorHex: String? get() = color?.let { "#%06X".format(it and 0xFFFFFF) }

    // Read from the first summary step; null when missing or blank.
    val emailToOwner: String? get() =
        (plan.optJSONArray("summaries")?.optJSONObject(0)?.optString("emailToOwner"))?.ifBlank { null }

    // The latest run time that is not after [now], or [now] itself when none has come yet.
    fun scheduledFor(now: Date): Date =
        runTimes.filter { !it.after(now) }.maxOrNull() ?: now

    // Due when the latest passed run time is at most 12 hours old and the task
    // hasn't run (or been created) since then.
    fun isDue(now: Date): Boolean {
        val sched = runTimes.filter { !it.after(now) }.maxOrNull() ?: return false
        // 12 hours is 43,200,000 ms. A run time of 08:00 checked at 20:01 is no longer due.
        if (now.time - sched.time > TaskRunner.CATCH_UP_MS) return false
        // A blank lastRunAt falls back to createdAt. If neither parses, the task also counts as
        // due.
        val last = Iso.parse(lastRunAt ?: createdAt) ?: return true // never ran
        // A run stamped exactly at the scheduled time counts as done, because before() is strict.
        return last.before(sched)
    }
}
