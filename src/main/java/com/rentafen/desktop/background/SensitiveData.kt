package com.rentafen.desktop.background

/**
 * Supprime les numéros qui ne devraient pas sortir de la boîte.
 *
 * Un numéro n'est une carte que s'il passe la somme de Luhn et s'il **n'est
 * pas précédé du mot qui le désigne comme autre chose** (suivi, facture,
 * commande…) — sinon un numéro de suivi serait effacé pour rien.
 *
 * Ce n'est pas du chiffrement : la donnée reste dans le courriel, seul le
 * texte renvoyé par [remove] en est privé.
 */
object SensitiveData {

    /**
     * This fragment has only non-capturing groups, so in SIN_AFTER_WORDS the whole phrase stays
     * group 1, which the replacement keeps.
     */
    private const val SIN_WORDS =
        """(?:\bSIN\b|social\s+insurance|\bNAS\b|num[ée]ro\s+d'assurance\s+sociale)(?:\s*(?:number|no\.?|#|num[ée]ro))?\s*(?:is|:|=|-)?\s*"""

    private val IGNORE_CASE = setOf(RegexOption.IGNORE_CASE)

    // ---- Cartes : 13 à 19 chiffres, groupés ou non ----------------------

    private val CARD = Regex("""(?<![\d-])\d(?:[ -]?\d){12,18}(?![\d-])""")

    // Les mots qui, juste avant un numéro, le désignent comme autre chose
    // qu'une carte.
    private val NOT_A_CARD = Regex(
        """(tracking|order|invoice|reference|ref\.?|confirmation|booking|shipment|parcel|waybill|receipt|transaction|case|ticket)\b[^.\n]*$""",
        IGNORE_CASE,
    )

    // ---- SIN ------------------------------------------------------------

    // Écrit en toutes lettres. Suffit seul : le mot ne sert pas ailleurs.
    private val SIN_AFTER_WORDS = Regex(
        """($SIN_WORDS)(\d{3}[ -]?\d{3}[ -]?\d{3})(?!\d)""",
        IGNORE_CASE,
    )

    // Groupé « 3-3-3 » sans les mots : effacé seulement s'il passe la somme
    // de Luhn.
    private val SIN_FORMATTED = Regex("""(?<![\d-])\d{3}([ -])\d{3}\1\d{3}(?![\d-])""")

    // ---- SSN, IBAN, et le reste -----------------------------------------

    private val SSN = Regex("""(?<![\d-])\d{3}-\d{2}-\d{4}(?![\d-])""")

    // IBAN : deux lettres, deux chiffres de contrôle, puis deux à sept groupes
    // de quatre caractères (collés ou séparés d'un espace ASCII) et un reste
    // facultatif de un à trois caractères.
    private val IBAN =
        Regex("""(?<![A-Z0-9])[A-Z]{2}\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?(?![A-Z0-9])""")

    // Le vocabulaire bancaire suivi d'un numéro.
    private val ACCOUNT = Regex(
        """(\b(?:bank\s+account|account|acct|a/c|chequing|checking|savings|transit|institution|routing|branch|sort\s+code|swift|bic)""" +
            """(?:\s+(?:number|num|no\.?|\#|code))?\s*(?:is|:|=|\#|-)?\s*)((?:\d[ -]?){2,20}\d)(?!\d)""",
        IGNORE_CASE,
    )

    // « PIN is 1234 », « password: … » : le mot, le séparateur et le secret.
    private val SECRET = Regex(
        """(\b(?:password|passcode|passphrase|pin(?:\s+(?:code|number))?|security\s+answer)\s*(is|:|=)\s*)([^\s"\\,;]+)""",
        IGNORE_CASE,
    )

    // Passeport, permis, carte santé, carte de résident permanent : le mot
    // puis un numéro de 5 à 24 caractères alphanumériques (tirets et espaces
    // internes admis) contenant au moins un chiffre.
    private val ID_NUMBER = Regex(
        """(\b(?:passport|driver'?s?\s+licen[cs]e|licen[cs]e\s+(?:number|no\.?|\#)|health\s+card|OHIP|permanent\s+resident\s+card|PR\s+card)""" +
            """(?:\s+(?:number|no\.?|\#))?\s*(?:is|:|=|\#|-)?\s*)""" +
            """((?=[A-Z0-9-]*\d)[A-Z0-9](?:[A-Z0-9-]| (?=[A-Z0-9-]*\d)){3,22})""",
        IGNORE_CASE,
    )

    /** Vrai si les chiffres passent la somme de Luhn (cartes et SIN). */
    fun passesLuhn(digits: String): Boolean {
        // An empty string would sum to 0 and pass, so it is rejected instead.
        if (digits.isEmpty()) return false

        var sum = 0

        for (i in digits.indices) {
            // Digits are counted from the right, and callers pass digits only. For example,
            // 79927398713 doubles 1,8,3,2,9 to 2,7,6,4,9, totals 70 and passes.
            var d = digits[digits.length - 1 - i] - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }

        return sum % 10 == 0
    }

    private fun onlyDigits(s: String) = s.filter(Char::isDigit)

    /**
     * Numbers under 8 digits show no ending, so short numbers are fully hidden.
     */
    private fun ending(digits: String) = if (digits.length >= 8) " ending ${digits.takeLast(4)}" else ""

    /** Le courriel, amputé de tout ce qui ne devrait pas en sortir. */
    fun remove(text: String): String {
        if (text.none { it.isDigit() }) return text

        var out = CARD.replace(text) { m ->
            val digits = onlyDigits(m.value)
            // This looks at up to 30 characters before the match, in the original text. NOT_A_CARD
            // needs its keyword there with no period or newline after it.
            val before = text.substring(maxOf(0, m.range.first - 30), m.range.first)
            // Seuls les numéros commençant par 2 à 6 sont pris pour des cartes.
            val firstDigit = digits.first()
            val looksLikeCard = firstDigit in '2'..'6' && passesLuhn(digits)

            if (looksLikeCard && !NOT_A_CARD.containsMatchIn(before))
                "[card number${ending(digits)} removed]"
            else
                m.value
        }

        out = IBAN.replace(out, "[IBAN removed]")
        // Worded SINs are removed whatever their Luhn sum. Only the bare 3-3-3 form left after
        // this step is checked.
        out = SIN_AFTER_WORDS.replace(out) { m -> m.groupValues[1] + "[SIN removed]" }

        out = SIN_FORMATTED.replace(out) { m ->
            if (passesLuhn(onlyDigits(m.value))) "[SIN removed]" else m.value
        }

        // Only the dashed 3-2-4 form matches, and a spaced form is left.
        out = SSN.replace(out, "[SSN removed]")

        out = ACCOUNT.replace(out) { m ->
            val words = m.groupValues[1]
            val digits = onlyDigits(m.groupValues[2])

            // Moins de quatre chiffres : gardé, sauf après institution,
            // transit ou branch.
            if (digits.length < 4 && !words.contains(Regex("institution|transit|branch", IGNORE_CASE)))
                // For example, 'account 123' stays, but 'transit 123' becomes 'transit [number
                // removed]'.
                m.value
            else
                "${words}[number${ending(digits)} removed]"
        }

        out = SECRET.replace(out) { m ->
            val words = m.groupValues[1]
            val joiner = m.groupValues[2]
            val secret = m.groupValues[3]

            // « is » suivi d'un simple mot (lettres et points) : on n'y touche pas.
            if (joiner.equals("is", ignoreCase = true) && !secret.contains(Regex("[^a-z.]", IGNORE_CASE)))
                // For example, 'password is secret' stays, while 'password is s3cret' and
                // 'password: secret' lose the secret.
                m.value
            else
                "${words}[removed]"
        }

        out = ID_NUMBER.replace(out) { m -> m.groupValues[1] + "[number removed]" }

        return out
    }
}
