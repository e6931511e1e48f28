package com.rentafen.desktop.background

/** The named colors offered for notification coloring. */
val NOTIFICATION_COLORS: Map<String, Int> = linkedMapOf(
    "red" to 0xFFE53935.toInt(),
    "orange" to 0xFFFB8C00.toInt(),
    "yellow" to 0xFFFDD835.toInt(),
    "green" to 0xFF43A047.toInt(),
    "teal" to 0xFF00897B.toInt(),
    "blue" to 0xFF1E88E5.toInt(),
    "purple" to 0xFF8E24AA.toInt(),
    "pink" to 0xFFD81B60.toInt(),
    "gray" to 0xFF757575.toInt(),
)
