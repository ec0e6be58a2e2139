/*
 * Checks the push handler by starting the service that the manifest registers for MESSAGING_EVENT,
 * so the tests follow the manifest, not a class name. Its base class turns the start intent's
 * extras into a RemoteMessage or a new token. Each test then reads posted notifications from the
 * NotificationManager shadow or log entries from ShadowLog.
 */
package net.jalrilio.todler

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Starts the service that the manifest registers for the push service's MESSAGING_EVENT, as the push service does. */
    private fun deliver(action: String, extras: Bundle) {
        // The action is MESSAGING_EVENT only for the lookup; the call below replaces it with the
        // action under test, so a NEW_TOKEN delivery still goes to the same service.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails the test if the manifest registers no service or more than one for the
        // action.
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        Robolectric.buildService(Class.forName(service.name).asSubclass(NotificationService::class.java),
            intent.setAction(action).putExtras(extras)).create().startCommand(0, 1)
    }

    /**
     * Builds a data message with action LoadUrl, the target url and the notification's title and
     * text.
     */
    private fun loadUrl(url: String) = deliver("com.google.firebase.MESSAGING_EVENT", Bundle().apply {
        putString("action", "LoadUrl"); putString("url", url)
        putString("title", "Nueva tarea"); putString("text", "Revisar informe")
    })

    @Test
    fun loadUrlMessagePostsNotificationThatOpensUrl() {
        loadUrl("https://webapp.example/tasks/7")
        val notification = notifications.single()
        assertEquals(MainActivity.CHANNEL_GENERAL_ID, notification.channelId)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertEquals("Nueva tarea", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Revisar informe", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://webapp.example/tasks/7", tap.getStringExtra("url"))
        // The tap intent must be immutable, so it cannot be filled in by whoever receives it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable)

        // A second message leaves still one notification, whose tap now opens the new URL.
        loadUrl("https://webapp.example/tasks/8")
        assertEquals("https://webapp.example/tasks/8", shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun otherActionPostsNothing() {
        // Only the LoadUrl action posts a notification; Sync posts none.
        deliver("com.google.firebase.MESSAGING_EVENT", Bundle().apply { putString("action", "Sync") })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenIsLogged() {
        // The "token" extra reaches onNewToken, which must log "token updated" at DEBUG under tag
        // todlerNewToken.
        deliver("com.google.firebase.messaging.NEW_TOKEN", Bundle().apply { putString("token", "t2") })
        assertTrue(ShadowLog.getLogsForTag("todlerNewToken").any { it.type == Log.DEBUG && it.msg == "token updated" })
    }
}
