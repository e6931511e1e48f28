package com.rentafen.desktop.background

/** What decides which mail fits a topic or the owner's documents, and summarises mail. */
interface Judge {
    /** The ids of [mails] that are about the topic [definition]. */
    fun matching(mails: List<Mail>, definition: String): Set<String>

    /** As [matching], with the thread text of some mails, keyed by mail id. */
    fun matchingInConversation(
        mails: List<Mail>,
        definition: String,
        conversation: Map<String, String>,
    ): Set<String>

    /** For each mail id, the items of that mail that fit [documents] for [instruction]. */
    fun compare(
        mails: List<Mail>,
        bodies: Map<String, String>,
        documents: List<Pair<String, String>>,
        instruction: String,
    ): Map<String, List<Found>>

    fun summarize(
        mails: List<Mail>,
        bodies: Map<String, String>,
        instruction: String? = null,
    ): MailSummary

    /** As [summarize], with the earlier messages of replies, keyed by mail id. */
    fun summarizeInThread(
        mails: List<Mail>,
        bodies: Map<String, String>,
        earlier: Map<String, String>,
        instruction: String? = null,
    ): MailSummary
}

/** One item of an email that fits the owner's documents, scored 0 to 10. */
data class Found(
    val what: String,
    val details: String?,
    val why: String?,
    val score: Double,
) {
    /** Weakest first, so a higher ordinal is a better fit. */
    enum class Strength { WEAK, GOOD, STRONG }

    /** Below 6 is weak, 6 is a good fit, 8 and more a strong one. */
    val strength: Strength
        get() = when {
            score >= 8.0 -> Strength.STRONG
            score >= 6.0 -> Strength.GOOD
            else -> Strength.WEAK
        }
}
