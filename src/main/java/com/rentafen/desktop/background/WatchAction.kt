/*
 * Target label to move mail to, optionally keeping it in inbox.
 */
package com.rentafen.desktop.background

data class WatchAction(val label: String, val keepInInbox: Boolean)
