/*
 * Starts the app as the launcher would, resolving the package's launch intent to its activity
 * class instead of naming one, then prints the URL the WebView last loaded. Idling the main looper
 * first lets posted work, such as a deferred page load, finish before the URL is read.
 */
package net.jalrilio.todler

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start, left out of the test run: `mvn -q test -Dtest=Launch` opens the app as the launcher does and prints the page it shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
