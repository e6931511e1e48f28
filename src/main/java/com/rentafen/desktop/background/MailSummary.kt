package com.rentafen.desktop.background

/**
 * The keys of perEmail are Mail.id values from the summarised batch.
 */
data class MailSummary(
    /** One overview for the whole batch. */
    val overall: String,
    /** Per-email summary, keyed by the message id. */
    val perEmail: Map<String, String>,
)
