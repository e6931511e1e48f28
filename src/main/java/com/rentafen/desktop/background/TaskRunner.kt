package com.rentafen.desktop.background

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs due background tasks against the signed-in mailboxes, files each run as a report and
 * notifies about it.
 */
class TaskRunner(
    private val state: BackgroundState,
    private val mail: SearchSource,
    private val judge: Judge,
    private val notifier: Notifier,
    /** Stores each finished run. */
    private val saveRun: (JSONObject) -> Unit,
    private val now: () -> Date = { Date() },
    /** Places a summary message (mailbox index, subject, body) into a mailbox; null turns this
     *  delivery off. */
    private val deliver: ((mailboxIndex: Int, subject: String, body: String) -> Unit)? = null,
) {
    companion object {
        /** Twelve hours, in milliseconds. */
        const val CATCH_UP_MS = 12 * 60 * 60 * 1000L
    }

    /** Runs every read-only task that is due and returns how many ran. */
    fun runDue(): Int {
        if (state.ai == null || state.mailboxes.isEmpty()) return 0
        var ran = 0
        for (task in state.tasks) {
            // The time is read per task, so each due check and run stamp uses that task's own
            // start time.
            val at = now()
            // A task whose run throws is neither recorded nor counted.
            if (!task.readOnly || !task.isDue(at)) continue
            // A failing task must not stop the others.
            try { run(task, at); state.recordTaskRun(task.id, Iso.format(at)); ran++ }
            catch (_: Exception) { }
        }
        return ran
    }

    /** Resolve which mailboxes a task reads (null = the active addresses). An empty list of wanted
     *  addresses means every mailbox; if none match, an unpinned task falls back to the first
     *  mailbox and a pinned one reads nothing. */
    private fun scope(task: BackgroundTask): List<Int> {
        val mailboxes = state.mailboxes
        val wanted = (task.mailboxes ?: state.activeAddresses).map { it.lowercase() }
        val pool = mailboxes.indices.filter { index ->
            wanted.isEmpty() || wanted.contains(mailboxes[index].address.lowercase())
        }
        // Index 0 exists here because runDue returns before any task runs when there are no
        // mailboxes.
        if (pool.isEmpty()) return if (task.mailboxes == null) listOf(0) else emptyList()
        return pool
    }

    private fun queryAt(search: PlannedSearch, at: Date): String {
        val parts = mutableListOf(search.gmailQuery.trim())
        // Gmail's after:/before: are epoch-SECONDS.
        search.afterOffsetMs?.let { parts.add("after:${(at.time - it) / 1000}") }
        search.beforeOffsetMs?.let { parts.add("before:${(at.time - it) / 1000}") }
        if (search.needsReply) parts.add("-from:me")
        return parts.filter { it.isNotBlank() }.joinToString(" ")
    }

    private fun run(task: BackgroundTask, at: Date) {
        val mailboxes = scope(task)
        if (mailboxes.isEmpty()) return
        val results = JSONArray()
        val pulled = HashMap<String, List<Mail>>()
        val counted = HashMap<String, Int>()
        for (search in task.searches) {
            // Anchored searches are measured from the scheduled slot, the rest from now.
            val query = queryAt(search, if (search.anchored) task.scheduledFor(at) else at)
            // A topic or reply filter removes messages after they are fetched, so mail.count
            // cannot give the right total.
            val narrows = search.topicDefinition != null || search.needsReply

            var count: Int? = null
            var mails: List<Mail>
            if (search.count && !narrows) {
                // A plain count needs no messages fetched.
                count = mailboxes.sumOf { mail.count(it, query) }
                mails = emptyList()
            } else {
                // Fetch more when the results still have to be narrowed down.
                val fetch = if (narrows) minOf(100, maxOf(search.limit * 4, 50)) else search.limit
                // Each mailbox returns up to fetch results. Merging them newest first makes the
                // later take(limit) keep the newest mail across all mailboxes.
                var found = mailboxes.flatMap { mail.search(it, query, fetch) }.sortedByDescending { it.receivedAt }
                if (search.needsReply) found = mail.unanswered(found)
                search.topicDefinition?.takeIf { found.isNotEmpty() }?.let { topic ->
                    val ids = judge.matching(found, topic)
                    found = found.filter { it.id in ids }
                }
                if (search.count) {
                    // This count covers only what was fetched, so it is at most fetch per mailbox.
                    count = found.size
                    mails = emptyList()
                } else mails = found.take(search.limit)
            }
            pulled[search.stepId] = mails
            count?.let { counted[search.stepId] = it }
            val finding = JSONObject().put("stepId", search.stepId).put("emails", JSONArray(mails.map { it.toJson() }))
            count?.let { finding.put("count", it) }
            results.put(finding)
        }

        // The id is "r", then the epoch milliseconds in base 36, then the last four characters of
        // the task id.
        val headerId = "r" + at.time.toString(36) + task.id.takeLast(4)
        val header = JSONObject().put("id", headerId).put("taskId", task.id).put("ranAt", Iso.format(at))
            .put("label", task.label).put("request", task.request).put("searches", results)

        val target = task.summaries.firstOrNull()
        // Only the first summary entry is used, and at most 25 emails. A count step has an empty
        // list, so it falls through to the plain listing.
        val picked = target?.let { pulled[it.first]?.take(25) }

        var delivered: String
        if (target != null && !picked.isNullOrEmpty()) {
            // Bodies are fetched only for the mail being summarized.
            val bodies = picked.associate { it.id to mail.bodyText(it) }
            val summary = judge.summarize(picked, bodies, target.second)
            header.put("summary", JSONObject()
                .put("targetStepId", target.first)
                .put("overall", summary.overall)
                .put("perEmail", JSONObject(summary.perEmail)))

            // The notification always goes out; placing the summary in a mailbox is optional.
            delivered = summary.overall.ifBlank { "${picked.size} emails summarized." }
            val addr = task.emailToOwner
            if (addr != null && deliver != null) {
                val mailbox = state.mailboxes.indexOfFirst { it.address.equals(addr, ignoreCase = true) }
                    .takeIf { it >= 0 } ?: mailboxes.first()
                val lines = picked.joinToString("\n\n") { m ->
                    "• ${m.sender} — ${m.subject}\n  ${summary.perEmail[m.id] ?: ""}".trimEnd()
                }
                val body = summary.overall + "\n\n" + lines + "\n\n— Put here by Inboxsteer. Nothing was sent."
                // A failed delivery is ignored. The notification still goes out, just without the
                // inbox line.
                if (runCatching { deliver(mailbox, "Inboxsteer summary: ${picked.size} email${if (picked.size == 1) "" else "s"}", body.trim()) }.isSuccess) {
                    delivered += "\nIt is in your inbox too."
                }
            }
        } else {
            // One entry per search: its count, or up to three of its emails.
            val lines = task.searches.mapNotNull { s ->
                val count = counted[s.stepId]
                val mails = pulled[s.stepId]?.takeIf { it.isNotEmpty() }
                when {
                    // Count searches store an empty mail list, so their count is shown first. A
                    // search with no count and no emails adds no line.
                    count != null -> "$count email" + if (count == 1) "" else "s"
                    mails != null -> {
                        val shown = mails.take(3).map { "${it.sender} — ${it.subject}" }
                        (shown + if (mails.size > 3) listOf("…and ${mails.size - 3} more") else emptyList())
                            .joinToString("\n")
                    }
                    else -> null
                }
            }
            delivered = lines.joinToString("\n").ifBlank { "No emails matched." }
        }

        task.colorHex?.let { header.put("color", it) }
        saveRun(header)
        notifier.notify(title = task.request.take(80), body = "$delivered\nTap to see it in Inboxsteer.",
            runId = headerId, emails = emptyList(), color = task.color)
    }
}
