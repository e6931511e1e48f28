package com.rentafen.desktop.background

/**
 * La partie **nouvelle** d'un courriel.
 *
 * Un fil de discussion, c'est le même texte enveloppé dans lui-même : la
 * réponse d'hier contient la question d'avant-hier, qui contient celle du
 * jour J.
 *
 * On coupe donc **là où le courriel cite** la version précédente ; s'il n'y a
 * pas de marqueur, on garde tout le texte.
 */
object ReplyText {

    /**
     * Without MULTILINE, ^ matches only the start of the text, so later markers need whitespace,
     * newline included, just before them.
     */
    private val QUOTED = Regex(
        listOf(
            // « On Mon, ... wrote: », bornée à 5-200 caractères.
            """(?:^|\s)On\s(?:(?!\bOn\s).){5,200}?\swrote:""",
            // Les marqueurs usuels de citation.
            """-{2,}\s*[Oo]riginal [Mm]essage\s*-{2,}""",
            """_{10,}""",
            // « From: …  Sent: » (en-tête Outlook), champ borné à 3-200 caractères.
            """(?:^|\s)From:\s.{3,200}?\sSent:\s""",
            // Une ligne citée avec « > ».
            """(?:^|\s)>\s?\S""",
        ).joinToString("|"),
    )

    /** Ce qui a été écrit dans ce message, sans ce qu'il contient des autres. */
    fun newPart(text: String): String {
        // The earliest marker in the text decides the cut, whichever pattern found it.
        val quoted = QUOTED.find(text) ?: return text.trim()
        // The whitespace matched by the marker falls after the cut, and trim drops what is left of
        // it.
        val own = text.substring(0, quoted.range.first).trim()

        // Si tout le message n'était qu'une citation, on le garde entier.
        return own.ifBlank { text.trim() }
    }

    /** Vrai si la ligne d'objet est celle d'une réponse (Re:, AW:, SV:, Antw:). */
    fun isReply(subject: String) =
        Regex("""^\s*(?:re|aw|sv|antw)\s*:""", RegexOption.IGNORE_CASE).containsMatchIn(subject)
}
