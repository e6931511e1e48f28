package com.rentafen.desktop.background

/** "What this watch matches", typed. */
data class WatchMatch(val instruction: String, val documents: List<Pair<String, String>>)
