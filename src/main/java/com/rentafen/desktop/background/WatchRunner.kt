package com.rentafen.desktop.background

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs each enabled watch over newly arrived inbox mail: notifies about matches, applies the
 * watch's label rule, builds digests and records how far each watch has checked.
 */
class WatchRunner(
    private val state: BackgroundState,
    private val mail: MailSource,
    private val judge: Judge,
    private val notifier: Notifier,
    private val now: () -> Date = { Date() },
    private val saveRun: (JSONObject) -> Unit,
    private val recordAudit: (ids: List<String>, subjects: List<String>, ok: Int, failed: Int, rule: String) -> Unit,
) {
    // Ids already notified about during the current run.
    private val announced = HashSet<String>()

    /** Returns how many new matching emails were found across all watches. */
    fun runAll(): Int {
        val mailboxes = state.mailboxes
        // Without a mailbox or an AI, no watch runs and no checked point advances.
        if (mailboxes.isEmpty() || state.ai == null) return 0
        var total = 0
        // Each mailbox is fetched once per run and shared between the watches.
        val existing = HashMap<Int, List<Mail>>()
        // Announced ids are remembered only within one runAll call.
        announced.clear()
        // Least recently checked first.
        for (watch in state.watches.sortedBy { it.checkedUntil }) {
            if (!watch.enabled) continue
            try {
                // When runOne throws before its digests, recordProgress is never reached, so that
                // watch's checked point and pending items stay as they were and the next run
                // re-examines the same window. A digest that throws is retried from its pending mail.
                total += runOne(watch, mailboxes, existing)
            } catch (_: Exception) {
                // One watch failing must not stop the others.
            }
        }
        return total
    }

    // A null mailbox list means the active addresses, and an empty wanted list means every
    // mailbox. If nothing matches, a watch with no mailbox list falls back to mailbox 0, while one
    // with an explicit list gets an empty scope and is skipped.
    private fun scopeOf(watch: Watch, mailboxes: List<MailboxSignIn>): List<Int> {
        val wanted = (watch.mailboxes ?: state.activeAddresses).map { it.lowercase() }
        return mailboxes.indices.filter { i ->
            wanted.isEmpty() || wanted.contains(mailboxes[i].address.lowercase())
        }.ifEmpty { if (watch.mailboxes == null) listOf(0) else emptyList() }
    }

    private fun runOne(watch: Watch, mailboxes: List<MailboxSignIn>, existing: HashMap<Int, List<Mail>>): Int {
        val at = now()
        // A watch with no parseable checked point starts at this pass, so on its first run only
        // mail from the last OVERLAP_MS counts.
        val since = Iso.parse(watch.checkedUntil) ?: at
        // Look back by the overlap so mail the server lists late is not skipped;
        // the seen ids keep it from being counted twice.
        val cutoff = since.time - OVERLAP_MS
        val scope = scopeOf(watch, mailboxes)
        if (scope.isEmpty()) return 0

        // The shared fetch reaches back to the oldest enabled watch's point, so it covers every
        // watch. Mail whose receivedAt does not parse is never cut off and sorts last.
        val seen = watch.seenIds.toHashSet()
        // Inboxsteer's own digests and sync mail are never treated as new mail.
        val arrived = scope.flatMap { i -> existing.getOrPut(i) { mail.newInboxMail(i, earliestNeeded() / 1000) } }
            .filter {
                (Iso.parse(it.receivedAt)?.time ?: Long.MAX_VALUE) >= cutoff
                    && it.id !in seen && !DIGEST_SUBJECT.containsMatchIn(it.subject)
            }
            .sortedByDescending { Iso.parse(it.receivedAt)?.time ?: Long.MIN_VALUE } // newest first

        // Sender filter first: it needs no AI call.
        // `from` is used when `fromAny` is not set.
        val senders = watch.fromAny ?: watch.from?.let { listOf(it) }
        // Senders match as case-insensitive substrings of "name address".
        val byAuthor = if (senders == null) arrived else arrived.filter { m ->
            val who = "${m.fromName ?: ""} ${m.fromAddress}".lowercase()
            senders.any { who.contains(it.lowercase()) }
        }

        // Topic gate. With anchor words, only mail whose headers or thread mention them is
        // passed to the AI, together with the thread text; without anchors the AI judges
        // the mail on its own.
        val topic = watch.topic
        val topicBrief = watch.topicDefinition
        // The AI is called only when both topic and definition are set and some mail is left.
        val inScope: List<Mail> = if (topic == null || topicBrief == null || byAuthor.isEmpty()) {
            byAuthor
        } else {
            val stored = watch.names
            // A stored but empty names list switches anchors off, so the AI judges alone. A null
            // list derives anchors from the topic.
            val anchors = if (stored != null) stored.ifEmpty { null } else TopicEvidence.anchors(topic)
            if (anchors == null) {
                val approved = judge.matching(byAuthor, topicBrief)
                byAuthor.filter { it.id in approved }
            } else {
                // Keep the thread text for the conversation-aware verdict.
                val thread = HashMap<String, String>()
                val named = byAuthor.filter { m ->
                    val headers = runCatching { mail.threadText(m) }.getOrDefault("")
                    val visible = "${m.sender} ${m.fromAddress} ${m.subject} ${m.snippet} $headers"
                    // Thread text is kept only for mail that mentions an anchor and has non-blank
                    // text, and it is cut to 1600 characters.
                    TopicEvidence.mentions(visible, anchors).also { if (it && headers.isNotBlank()) thread[m.id] = headers.take(1600) }
                }
                // No AI call is made when nothing mentions an anchor.
                val approved = if (named.isEmpty()) emptySet()
                               else judge.matchingInConversation(named, topicBrief, thread)
                named.filter { it.id in approved }
            }
        }

        // Suffix for the notification titles.
        val kindTag = when {
            watch.isFavourites -> " (favourite contact)"
            watch.hasKind -> " (${watch.subjectText})"
            else -> ""
        }
        // Mail to notify about: watches with a kind announce all of it and claim it for this
        // run; the others skip what has already been announced.
        val fresh = if (watch.hasKind) inScope else inScope.filter { it.id !in announced }

        fun line(summary: MailSummary, email: Mail): String =
            "${email.sender}: ${summary.perEmail[email.id] ?: email.subject}"

        if (fresh.isNotEmpty() && watch.notifyEach) {
            // Ids claimed here make watches without a kind, run later in this pass, skip the same
            // mail. Because watches run least-recently-checked first, which watch claims a mail
            // depends on that order.
            if (watch.hasKind) announced += fresh.map { it.id }
            // At most ten mails are summarised and saved, while the notification counts and passes
            // all fresh mail.
            val shown = fresh.take(10)
            // For replies, the earlier messages of the thread give the summary its context.
            val context = shown.filter { ReplyText.isReply(it.subject) }
                .associate { it.id to runCatching { mail.earlierInThread(it) }.getOrDefault("") }
                .filterValues { it.isNotBlank() }
            // Summaries are made from the body, not the snippet.
            val text = shown.associate { it.id to mail.bodyText(it) }
            val summary = judge.summarizeInThread(shown, text, context)
            // The id is base-36 time plus the last four characters of the watch id. For example,
            // time 1000 gives "wrs" followed by those four characters. Report and match runs add
            // "r" or "m", so ids from one pass do not collide.
            val runId = "w" + at.time.toString(36) + watch.id.takeLast(4)
            if (fresh.size == 1) {
                notifier.notify(
                    "New email from ${fresh[0].sender}$kindTag",
                    summary.perEmail[fresh[0].id] ?: fresh[0].subject, runId, listOf(fresh[0]), watch.color,
                )
            } else {
                // With five fresh mails the body lists three and adds "…and 2 more".
                val more = if (fresh.size > 3) "\n…and ${fresh.size - 3} more" else ""
                notifier.notify(
                    "${fresh.size} new emails$kindTag",
                    fresh.take(3).joinToString("\n") { line(summary, it) } + more,
                    runId, fresh, watch.color,
                )
            }
            saveRun(
                JSONObject()
                    .put("id", runId)
                    .put("taskId", "watch:${watch.id}")
                    .put("ranAt", Iso.format(at))
                    .put("label", "New-email watch")
                    .put("request", "${if (fresh.size == 1) "New email" else "${fresh.size} new emails"}$kindTag")
                    .put("searches", JSONArray().put(
                        JSONObject().put("stepId", "new").put("emails", JSONArray(shown.map { it.toJson() })),
                    ))
                    .put("summary", JSONObject()
                        .put("targetStepId", "new")
                        .put("overall", summary.overall)
                        .put("perEmail", JSONObject(summary.perEmail)))
                    .also { o -> watch.colorHex?.let { o.put("color", it) } },
            )
        }

        // Pending digest and report items carry over between passes until they go out.
        var digest = watch.pendingDigest
        var batch = watch.pendingReport
        var batchSince = watch.reportSince

        val action = watch.action
        if (action != null) {
            // Label rule: label or move the matches, record it, and report per the watch's report mode.
            // Unless the rule only labels, only mail still in the inbox is moved.
            val targets = if (action.keepInInbox) inScope else inScope.filter(Mail::inInbox)

            if (targets.isNotEmpty()) {
                // Only ids the mover reports as done count as ok; the rest of the targets are
                // counted as failed in the audit.
                val done = mail.moveToLabel(targets, action.label, keepInInbox = action.keepInInbox).toSet()
                recordAudit(
                    targets.map { it.id }, targets.map { it.subject }, done.size, targets.size - done.size,
                    "Rule for ${watch.subjectText}: ${if (action.keepInInbox) "labelled" else "moved to"} \"${action.label}\"",
                )
                // Only mail the rule actually handled goes into the report.
                val acted = targets.filter { it.id in done }

                if (acted.isNotEmpty()) {
                    // The batch is oldest first, so this pass's mail (newest first) is added
                    // reversed. At most MAX_PENDING items are kept, dropping the oldest. batchSince
                    // is set only when the first item arrives and is kept across passes, so
                    // "hourly" measures from the oldest pending item.
                    batch = (batch + acted.reversed()).takeLast(MAX_PENDING)
                    batchSince = batchSince ?: Iso.format(at)
                }
            }

            // When, and whether, this report goes out. Runs every pass - new matches or not -
            // so an hourly or batched report still lands when the interval is up, not only
            // when something happens to arrive. "Off" drops what has accumulated.
            val mode = watch.reportMode
            val sinceMs = batchSince?.let(Iso::parse)?.time
            // 3_600_000 ms is one hour. Any other mode is never due, so items accumulate up to the
            // cap.
            val reportDue = batch.isNotEmpty() && when (mode) {
                "instant" -> true
                "batch" -> batch.size >= watch.reportBatchSize
                "hourly" -> sinceMs != null && at.time - sinceMs >= 3_600_000
                else -> false
            }
            // Switching to "off" discards the items added just above, so mail moved in this pass
            // is never reported.
            if (mode == "off") { batch = emptyList(); batchSince = null }
            else if (reportDue) {
                val n = batch.size
                val verb = if (action.keepInInbox) "Labelled" else "Moved"
                val title = "$verb ${if (n == 1) "1 email" else "$n emails"} to \"${action.label}\""
                val preview = batch.takeLast(8).reversed()
                    .joinToString("\n") { "${it.sender}: ${it.subject}" }
                // With twelve pending items the preview shows eight and adds "…and 4 more".
                val more = if (n > 8) "\n…and ${n - 8} more" else ""
                // The report gets its own run id.
                val reportId = "w" + at.time.toString(36) + watch.id.takeLast(4) + "r"
                notifier.notify(title, preview + more, runId = reportId, emails = emptyList(), color = watch.color)
                // The saved run lists the whole batch, newest first, not just the preview.
                val batchEmails = batch.reversed()
                saveRun(
                    JSONObject()
                        .put("id", reportId)
                        .put("taskId", "watch:${watch.id}")
                        .put("ranAt", Iso.format(at))
                        .put("label", "New-email rule")
                        .put("request", title)
                        .put("searches", JSONArray().put(
                            JSONObject().put("stepId", "new").put("emails", JSONArray(batchEmails.map { it.toJson() })),
                        ))
                        .put("summary", JSONObject()
                            .put("targetStepId", "new")
                            .put("overall", "$title (your rule for ${watch.subjectText}).")
                            .put("perEmail", JSONObject()))
                        .also { o -> watch.colorHex?.let { o.put("color", it) } },
                )
                batch = emptyList()
                batchSince = null
            }
        }

        // The digest takes the oldest mail first, since inScope is newest first.
        val digestEvery = watch.digestEvery
        if (digestEvery != null) digest = digest + inScope.reversed()

        // Advance the checked point to when this pass started, and remember what was
        // handled so the next pass's overlap can't count it again.
        fun recordProgress() = state.recordProgress(watch.id, Iso.format(at), (watch.seenIds + arrived.map { it.id }).takeLast(MAX_SEEN), digest.takeLast(MAX_PENDING), batch.takeIf { action != null }, batchSince)

        // The notifications and the report are out: record the progress so far, with this pass's
        // mail pending for the digest, so a digest step that throws doesn't announce it again.
        recordProgress()

        // Digests. With match documents, each full batch is compared in chunks of four and only
        // the mail that fits is reported; otherwise the batch is summarised into a digest that
        // is put into the watch's first mailbox.
        val match = watch.match
        if (digestEvery != null && match != null) {
            if (digest.size >= digestEvery) {
                val batchMails = digest.take(digestEvery)
                val matchedById = HashMap<String, List<Found>>()
                // Ten mails make three compare calls (4, 4, 2). A later chunk's result replaces an
                // earlier one for the same id.
                for (chunk in batchMails.chunked(4)) {
                    val text = chunk.associate { it.id to mail.longBodyText(it) }
                    matchedById += judge.compare(chunk, text, match.documents, match.instruction)
                }

                fun line(item: Found): String =
                    "${item.what}${item.details?.let { " ($it)" } ?: ""}${item.why?.let { ": $it" } ?: ""}"

                // Only mail with at least one finding is shown, highest strength ordinal first.
                // Every shown id therefore has an entry, which the later lookups rely on.
                val shownDigest = batchMails.filter { matchedById[it.id]?.isNotEmpty() == true }
                    .sortedByDescending { mail -> matchedById[mail.id]?.maxOf { it.strength.ordinal } ?: 0 }
                if (shownDigest.isNotEmpty()) {
                    val about = if (watch.hasKind) watch.subjectText else "emails"
                    // For example, "2 of your last 8 emails fit".
                    val title = "${shownDigest.size} of your last ${batchMails.size} $about fit"
                    val runId = "w" + at.time.toString(36) + watch.id.takeLast(4) + "m"
                    val more = if (shownDigest.size > 3) "\n…and ${shownDigest.size - 3} more emails" else ""
                    notifier.notify(
                        title,
                        shownDigest.take(3).joinToString("\n") { mail ->
                            "${mail.sender}: ${matchedById[mail.id]!!.joinToString("; ") { d -> d.why ?: d.what }}"
                        } + more,
                        runId, shownDigest, watch.color,
                    )
                    // The three strongest findings across all shown mail, not per mail.
                    val best = shownDigest.flatMap { matchedById[it.id]!! }
                        .sortedByDescending { it.strength.ordinal }
                        .take(3).joinToString("; ") { it.why ?: it.what }
                    val overall = "${shownDigest.size} of ${batchMails.size} emails have something that fits. Best: $best."
                    saveRun(
                        JSONObject()
                            .put("id", runId)
                            .put("taskId", "watch:${watch.id}")
                            .put("ranAt", Iso.format(at))
                            .put("label", "New-email watch")
                            .put("request", title)
                            .put("searches", JSONArray().put(
                                JSONObject().put("stepId", "new").put("emails", JSONArray(shownDigest.map { it.toJson() })),
                            ))
                            .put("summary", JSONObject()
                                .put("targetStepId", "new")
                                .put("overall", overall)
                                .put("perEmail", JSONObject(shownDigest.associate { mail ->
                                    mail.id to matchedById[mail.id]!!.joinToString("\n") { line(it) }
                                })))
                            .also { o -> watch.colorHex?.let { o.put("color", it) } },
                    )
                }
                // The batch is consumed even when nothing in it fits. Only one batch goes out per
                // pass; a second full batch waits for the next pass.
                digest = digest.drop(digestEvery)
            }
        } else if (digestEvery != null) {
            if (digest.size >= digestEvery) {
                val batchMails = digest.take(digestEvery)
                val text = batchMails.associate { it.id to mail.bodyText(it) }
                val summary = judge.summarize(batchMails, text)
                val body = batchMails.joinToString("\n\n") { m -> line(summary, m) }
                // scope is non-empty here because an empty scope returned earlier.
                val watchOwnInbox = scope.first() // the watch's first mailbox
                val about = if (watch.hasKind) watch.subjectText else "emails"
                mail.deliverToOwnInbox(
                    watchOwnInbox,
                    "Inboxsteer digest: your last ${batchMails.size} $about",
                    "${summary.overall}\n\n$body\n\n— Put here by Inboxsteer. Nothing was sent.",
                )
                notifier.notify(
                    "Inboxsteer digest ready",
                    "A summary of your last ${batchMails.size} $about is in your inbox.",
                    null, emptyList(), watch.color,
                )
                digest = digest.drop(digestEvery)
            }
        }

        // The digests are done: record the progress again, without the mail they took.
        recordProgress()
        // This counts every in-scope match, including mail skipped as already announced and mail
        // seen before the notification filter.
        return inScope.size
    }

    /** Milliseconds: the oldest checkedUntil of the enabled watches (or now), minus the fetch overlap. */
    private fun earliestNeeded(): Long {
        // Disabled watches do not widen the fetch. If no enabled watch has a parseable point, the
        // fetch starts from now.
        val oldest = state.watches.filter { it.enabled }
            .mapNotNull { Iso.parse(it.checkedUntil)?.time }
            .minOrNull() ?: now().time
        // The result is in milliseconds; the caller divides by 1000 before fetching. OVERLAP_MS is
        // 1,800,000 ms.
        return oldest - OVERLAP_MS
    }

    companion object {
        // Cap on the pending digest and report items kept per watch.
        const val MAX_PENDING = 200

        // How far before the saved point each mailbox is re-checked.
        const val OVERLAP_MS = 30 * 60 * 1000L

        // Cap on the seen ids remembered per watch.
        const val MAX_SEEN = 500

        // Mail sent by Inboxsteer itself (digests, summaries, sync data), which must not trigger watches.
        private val DIGEST_SUBJECT = Regex(
            """^Inboxsteer (?:digest|summary):|^Inboxsteer sync data\b""",
        )
    }
}
