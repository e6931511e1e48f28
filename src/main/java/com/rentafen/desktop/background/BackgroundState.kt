package com.rentafen.desktop.background

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the background worker needs, read from the saved state JSON. It keeps how far each
 * watch has been checked and which messages it has already seen.
 */
class BackgroundState(val json: JSONObject) {
    /** An ISO date until which the app is on screen; empty when it is not. */
    val foregroundUntil: String get() = json.optString("foregroundUntil")

    /** Whether automatic background checking is switched on at all. */
    val keepRunning: Boolean get() = json.optBoolean("keepRunning", false)

    /** Whether notifications carry action buttons. */
    val notificationButtons: Boolean get() = json.optBoolean("notificationButtons", true)

    /** The Google OAuth client credentials. */
    val clientId: String get() = json.optJSONObject("google")?.optString("clientId") ?: ""
    val clientSecret: String get() = json.optJSONObject("google")?.optString("clientSecret") ?: ""

    /** The signed-in accounts, by address. */
    val mailboxes: List<MailboxSignIn> get() {
        val array = json.optJSONArray("mailboxes") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            MailboxSignIn(obj.optString("address"), obj.optString("refreshToken"))
        }
    }

    /** The service base URL and token, or null when either is unusable. */
    val service: ServiceAccess? get() {
        val obj = json.optJSONObject("service") ?: return null
        val access = ServiceAccess(obj.optString("baseUrl").trimEnd('/'), obj.optString("token"))
        return access.takeIf { it.baseUrl.startsWith("http") && it.token.isNotBlank() }
    }

    /** Every address the app is signed in with. */
    val activeAddresses: List<String> get() {
        val array = json.optJSONArray("activeAddresses") ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    /** The connected AI endpoint, or null when none is configured. */
    val ai: AiEndpoint? get() {
        val obj = json.optJSONObject("ai") ?: return null
        val headers = obj.optJSONObject("headers")
        return AiEndpoint(
            baseUrl = obj.optString("baseUrl").trimEnd('/'),
            apiKey = if (obj.has("apiKey") && !obj.isNull("apiKey")) obj.optString("apiKey") else null,
            model = obj.optString("model"),
            headers = headers?.keys()?.asSequence()?.associateWith { headers.optString(it) } ?: emptyMap(),
            certificatePem = obj.optString("certificatePem").takeIf { it.contains("BEGIN CERTIFICATE") },
            removeSensitive = obj.optBoolean("removeSensitive", false),
        )
    }

    val watches: List<Watch> get() {
        val array = json.optJSONArray("watches") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { w -> Watch(w) } }
    }

    val tasks: List<BackgroundTask> get() {
        val array = json.optJSONArray("tasks") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { t -> BackgroundTask(t) } }
    }

    /** The soonest of all the task run times still ahead of [now], or null when there are none. */
    fun nextTaskRun(now: Date): Date? =
        tasks.flatMap { it.runTimes }.filter { it.after(now) }.minOrNull()

    /** Remember that [taskId] ran at [ranAt] by stamping `lastRunAt` on the matching task. */
    fun recordTaskRun(taskId: String, ranAt: String) {
        val array = json.optJSONArray("tasks") ?: return
        for (index in 0 until array.length()) {
            val task = array.optJSONObject(index) ?: continue
            if (task.optString("id") == taskId) task.put("lastRunAt", ranAt)
        }
    }

    /** Whether the app is on screen right now. */
    fun appIsOnScreen(now: Date): Boolean {
        val until = Iso.parse(foregroundUntil) ?: return false
        return until.after(now)
    }

    /** Remember how far a watch has been checked, the ids of the messages already seen and the
     *  mail still pending, so the next pass finds only what is new. */
    fun recordProgress(
        watchId: String,
        checkedUntil: String,
        seenIds: List<String>,
        pendingDigest: List<Mail>,
        pendingReport: List<Mail>? = null,
        reportSince: String? = null,
    ) {
        val array = json.optJSONArray("watches") ?: return
        for (index in 0 until array.length()) {
            val watch = array.optJSONObject(index) ?: continue
            if (watch.optString("id") != watchId) continue
            watch.put("checkedUntil", checkedUntil)
            watch.put("seenIds", JSONArray(seenIds))
            watch.put("pendingDigest", JSONArray(pendingDigest.map { it.toJson() }))
            if (pendingReport != null) {
                watch.put("pendingReport", JSONArray(pendingReport.map { it.toJson() }))
                if (reportSince != null) watch.put("reportSince", reportSince) else watch.remove("reportSince")
            }
        }
    }

    companion object {
        fun parse(text: String): BackgroundState? = try {
            val obj = JSONObject(text)
            if (obj.optInt("version") == 1) BackgroundState(obj) else null
        } catch (e: Exception) { null }
    }
}
