// Stand-in for Firebase Messaging's FirebaseMessagingService (no push server runs here): does the push
// service's part for each start intent, handing a MESSAGING_EVENT's string extras to onMessageReceived
// and a NEW_TOKEN's "token" extra to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs the handlers inline, before onStartCommand returns; Firebase handles message intents on
     * a background thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: Bundle.EMPTY
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(
                extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()))
            "com.google.firebase.messaging.NEW_TOKEN" -> extras.getString("token")?.let { onNewToken(it) }
        }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
