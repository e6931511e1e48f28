package com.rentafen.desktop.background

/**
 * Checks a topic against the message text it was derived from: the
 * topic's own distinctive terms (capitalised words and number tokens)
 * must be found there, otherwise the topic is treated as a misreading.
 */
internal object TopicEvidence {

    /**
     * Words that are not names even when capitalised: articles, pronouns
     * and generic mail words.
     */
    private val NOT_A_NAME = (
        "i i'm i've i'd the a an my our your new re fw fwd email emails " +
            "inbox mail if when any all or and it its it's"
        ).split(" ").toSet()

    private val SPLIT = Regex("[^\\p{L}\\p{N}']+")
    /**
     * A digit followed by digits or hyphens, such as "2" or "12-4".
     */
    private val NUMBER = Regex("^\\d[\\d-]*$")

    /**
     * Drops a trailing "'s" or "s", so "Invoices" and "invoice's" both become "invoice".
     */
    private fun stem(word: String): String =
        word.lowercase().replace(Regex("(?:'s|s)$"), "")

    /**
     * The evidence terms a topic rests on, or null when it rests on
     * none. Number tokens are joined to the preceding word so "Plan 2"
     * anchors as "plan 2", not as a bare "2".
     */
    fun anchors(topic: String): List<String>? {
        val words = topic.split(SPLIT).filter { it.isNotEmpty() }
        val anchors = mutableListOf<String>()
        for ((i, word) in words.withIndex()) {
            val name = word.first().isUpperCase() &&
                word.lowercase() !in NOT_A_NAME
            if (name) {
                anchors += stem(word)
            } else if (word.matches(NUMBER) && i > 0) {
                // A number as the first word has no preceding word and yields no anchor.
                anchors += "${stem(words[i - 1])} $word"
            }
        }
        // Null rather than an empty list, so callers can tell that a topic offers nothing to
        // check.
        return anchors.distinct().ifEmpty { null }
    }

    /**
     * True when any anchor occurs in [text] at the start or after a
     * character that is neither letter nor digit, and is not followed by
     * a digit. Between an anchor's words an optional "s" and any run of
     * whitespace, '#', ':', '.' or '-' are allowed.
     */
    fun mentions(text: String, anchors: List<String>): Boolean {
        val lower = text.lowercase()
        return anchors.any { anchor ->
            val pattern = anchor.split(" ").joinToString("s?[\\s#:.-]*") {
                Regex.escape(it)
            }
            // The lookbehind class rejects "plan" inside "airplane"; the lookahead keeps "plan 2"
            // from matching "plan 20".
            Regex("(?:^|[^\\p{L}\\p{N}])$pattern(?![\\p{N}])")
                .containsMatchIn(lower)
        }
    }
}
