package com.rentafen.desktop.background

/**
 * A planned Gmail search step: the query, its optional time window as offsets, and the
 * classification and limit settings that go with it.
 */
data class PlannedSearch(
    val stepId: String,
    val gmailQuery: String,
    val afterOffsetMs: Long?,
    val beforeOffsetMs: Long?,
    val topicDefinition: String?,
    val needsReply: Boolean,
    val limit: Int,
    val count: Boolean,
    val anchored: Boolean = false,
)
