/*
 * Turns Firebase Cloud Messaging data messages into notifications the user can tap. Only messages
 * whose action is LoadUrl are shown. Tapping one opens MainActivity with the message's url as an
 * extra, and MainActivity loads it only if it is an https URL on the app's host. Notifications are
 * posted to MainActivity's general channel.
 */
package net.jalrilio.todler

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val context = this;
        val action = remoteMessage.data["action"]
        if (action == "LoadUrl") {
            val url = remoteMessage.data["url"]
            val title = remoteMessage.data["title"]
            val text = remoteMessage.data["text"]
            val notifyIntent = Intent(context, MainActivity::class.java)
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            notifyIntent.putExtra("url", url);

            // The fixed request code combined with FLAG_UPDATE_CURRENT means a new message
            // replaces the extras of the earlier pending intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                99,
                notifyIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notificationBuilder =
                NotificationCompat.Builder(context, MainActivity.CHANNEL_GENERAL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id makes each new notification replace the previous one.
            notificationManager.notify(1, notificationBuilder.build())
        }
    }

    /**
     * The new token is only logged here; MainActivity reads the current token each time onCreate
     * runs.
     */
    override fun onNewToken(token: String) {
        Log.d("todlerNewToken", "token updated")
        super.onNewToken(token)
    }
}
