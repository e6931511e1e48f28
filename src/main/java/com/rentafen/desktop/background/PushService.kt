package com.rentafen.desktop.background

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Reçoit les push Firebase : un message « new-mail » réveille [InstantAlerts],
 * un nouveau jeton lui est signalé.
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Any other kind, or a message without one, is ignored.
        if (message.data["kind"] == "new-mail") {
            InstantAlerts.onWake(applicationContext)
        }
    }

    override fun onNewToken(token: String) {
        // The token value itself is not passed on.
        InstantAlerts.onNewToken(applicationContext)
    }
}
