package com.rentafen.desktop.background

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO-8601 instants as the state stores them, e.g. "2026-12-17T09:30:00.000Z". */
object Iso {
    /** With or without millis; the zone is "Z" or an offset such as "+01:00". */
    private val PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")

    private fun formatOf(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    /** The instant [text] names, or null when it is blank or does not parse as a whole. */
    fun parse(text: String): Date? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        for (pattern in PATTERNS) {
            val position = ParsePosition(0)
            val date = formatOf(pattern).parse(trimmed, position)
            if (date != null && position.index == trimmed.length) return date
        }
        return null
    }

    /** [date] in UTC with millis, e.g. "2026-12-17T09:30:00.000Z". */
    fun format(date: Date): String = formatOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)
}
