package com.rentafen.desktop.background

/** One finished sign-in to persist: the mailbox address and its refresh token. */
data class MailboxSignIn(val address: String, val refreshToken: String)
